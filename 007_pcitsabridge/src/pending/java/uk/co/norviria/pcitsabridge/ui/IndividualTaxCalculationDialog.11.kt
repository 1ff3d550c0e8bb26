package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import uk.co.norviria.pcitsabridge.data.IndividualCalculation

/** Lazy-list item wrapping the marriage allowance section in a card. */
@Composable
private fun LazyItemScope.marriageAllowanceItem(
    ma: IndividualCalculation.Calculation.MarriageAllowanceTransferredIn,
) {
    SectionCard {
        marriageAllowanceSection(ma)
    }
}

/** Lazy-list item wrapping the pension contribution reliefs section in a card. */
@Composable
private fun LazyItemScope.pensionContributionReliefsItem(
    pcr: IndividualCalculation.Calculation.PensionContributionReliefs,
) {
    SectionCard {
        pensionContributionReliefsSection(pcr)
    }
}

/** Lazy-list item wrapping the gift aid section in a card. */
@Composable
private fun LazyItemScope.giftAidItem(
    giftAid: IndividualCalculation.Calculation.GiftAid,
) {
    SectionCard {
        giftAidSection(giftAid)
    }
}

/** Lazy-list item wrapping the high income child benefit charge section in a card. */
@Composable
private fun LazyItemScope.highIncomeChildBenefitChargeItem(
    charge: IndividualCalculation.Calculation.HighIncomeChildBenefitCharge,
) {
    SectionCard {
        highIncomeChildBenefitChargeSection(charge)
    }
}

@Composable
private fun ColumnScope.pensionContributionReliefsSection(
    pcr: IndividualCalculation.Calculation.PensionContributionReliefs,
) {
    SectionHeader("Pension Contribution Reliefs")
    // Each row is added only when its field is non-null, so the table can be empty; the rows that
    // remain keep this fixed order.
    InfoTable(buildList {
        pcr.totalPensionContributionReliefs?.let { add("Total Pension Contribution Reliefs" to formatTaxCurrency(it)) }
        // A null pensionContributionDetail drops both detail rows while the total row can still
        // show.
        pcr.pensionContributionDetail?.regularPensionContributions?.let { add("Regular Pension Contributions" to formatTaxCurrency(it)) }
        pcr.pensionContributionDetail?.oneOffPensionContributionsPaid?.let { add("One-Off Pension Contributions Paid" to formatTaxCurrency(it)) }
    })
}

@Composable
private fun ColumnScope.giftAidSection(
    giftAid: IndividualCalculation.Calculation.GiftAid,
) {
    SectionHeader("Gift Aid")
    InfoTable(buildList {
        // Gross payments go through formatTaxAmount rather than formatTaxCurrency, unlike the
        // other amounts in this table.
        giftAid.grossGiftAidPayments?.let { add("Gross Gift Aid Payments" to formatTaxAmount(it)) }
        // The rate is shown as held with a percent sign appended and no scaling, so 20 displays as
        // "20%".
        giftAid.rate?.let { add("Rate" to "$it%") }
        giftAid.giftAidTax?.let { add("Gift Aid Tax" to formatTaxCurrency(it)) }
        giftAid.giftAidTaxReductions?.let { add("Gift Aid Tax Reductions" to formatTaxCurrency(it)) }
        giftAid.incomeTaxChargedAfterGiftAidTaxReductions
            ?.let { add("Income Tax After Gift Aid Reductions" to formatTaxCurrency(it)) }
        giftAid.giftAidCharge?.let { add("Gift Aid Charge" to formatTaxCurrency(it)) }
    })
}

@Composable
private fun ColumnScope.highIncomeChildBenefitChargeSection(
    charge: IndividualCalculation.Calculation.HighIncomeChildBenefitCharge,
) {
    SectionHeader("High Income Child Benefit Charge")
    InfoTable(buildList {
        charge.adjustedNetIncome?.let { add("Adjusted Net Income" to formatTaxCurrency(it)) }
        charge.amountOfChildBenefitReceived?.let { add("Child Benefit Received" to formatTaxCurrency(it)) }
        // The threshold uses formatTaxAmount while the other money rows here use
        // formatTaxCurrency.
        charge.incomeThreshold?.let { add("Income Threshold" to formatTaxAmount(it)) }
        // Taper and rate are printed as held plus "%", as in the gift aid section.
        charge.childBenefitChargeTaper?.let { add("Charge Taper" to "$it%") }
        charge.rate?.let { add("Rate" to "$it%") }
        charge.highIncomeBenefitCharge?.let { add("High Income Benefit Charge" to formatTaxCurrency(it)) }
    })
}

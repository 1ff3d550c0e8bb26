/*
 * Shows four tax calculation blocks as cards in a lazy list. Each item function wraps its matching
 * section in a SectionCard. Each section shown here gives a SectionHeader a fixed title, builds a
 * list of label and value pairs, and passes it to InfoTable. The pairs are built only from fields
 * that are not null.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import uk.co.norviria.pcitsabridge.data.IndividualCalculation

// Lazy list items and their section cards for marriage allowance transferred in,
// pension contribution reliefs, gift aid, and high income child benefit charge.

@Composable
private fun LazyItemScope.marriageAllowanceItem(
    ma: IndividualCalculation.Calculation.MarriageAllowanceTransferredIn
) {
    SectionCard { marriageAllowanceSection(ma) }
}

@Composable
private fun LazyItemScope.pensionReliefsItem(
    pcr: IndividualCalculation.Calculation.PensionContributionReliefs
) {
    SectionCard { pensionReliefsSection(pcr) }
}

@Composable
private fun ColumnScope.pensionReliefsSection(
    pcr: IndividualCalculation.Calculation.PensionContributionReliefs
) {
    SectionHeader("Pension Contribution Reliefs")
    // Rows are added only for non-null fields, in the order written, so a missing value drops its
    // row instead of showing a blank. If every field is null, InfoTable receives an empty list.
    val rows = buildList {
        pcr.totalPensionContributionReliefs?.let { add("Total Pension Contribution Reliefs" to formatTaxCurrency(it)) }
        // Both detail rows read through the safe call on pensionContributionDetail, so a null
        // detail object drops both rows while the total can still appear.
        pcr.pensionContributionDetail?.regularPensionContributions
            ?.let { add("Regular Pension Contributions" to formatTaxCurrency(it)) }
        pcr.pensionContributionDetail?.oneOffPensionContributionsPaid
            ?.let { add("One-Off Pension Contributions Paid" to formatTaxCurrency(it)) }
    }
    InfoTable(rows)
}

@Composable
private fun LazyItemScope.giftAidItem(
    ga: IndividualCalculation.Calculation.GiftAid
) {
    SectionCard { giftAidSection(ga) }
}

@Composable
private fun ColumnScope.giftAidSection(
    ga: IndividualCalculation.Calculation.GiftAid
) {
    SectionHeader("Gift Aid")
    val rows = buildList {
        // Gross payments use formatTaxAmount, while the other money rows in this section use
        // formatTaxCurrency.
        ga.grossGiftAidPayments?.let { add("Gross Gift Aid Payments" to formatTaxAmount(it)) }
        // The rate prints its stored number followed by a percent sign, so 20 becomes "20%" and
        // 0.2 becomes "0.2%".
        ga.rate?.let { add("Rate" to "$it%") }
        ga.giftAidTax?.let { add("Gift Aid Tax" to formatTaxCurrency(it)) }
        ga.giftAidTaxReductions?.let { add("Gift Aid Tax Reductions" to formatTaxCurrency(it)) }
        ga.incomeTaxChargedAfterGiftAidTaxReductions
            ?.let { add("Income Tax After Gift Aid Reductions" to formatTaxCurrency(it)) }
        ga.giftAidCharge?.let { add("Gift Aid Charge" to formatTaxCurrency(it)) }
    }
    InfoTable(rows)
}

@Composable
private fun LazyItemScope.highIncomeChildBenefitChargeItem(
    hicbc: IndividualCalculation.Calculation.HighIncomeChildBenefitCharge
) {
    SectionCard { highIncomeChildBenefitChargeSection(hicbc) }
}

@Composable
private fun ColumnScope.highIncomeChildBenefitChargeSection(
    hicbc: IndividualCalculation.Calculation.HighIncomeChildBenefitCharge
) {
    SectionHeader("High Income Child Benefit Charge")
    val rows = buildList {
        hicbc.adjustedNetIncome?.let { add("Adjusted Net Income" to formatTaxCurrency(it)) }
        hicbc.amountOfChildBenefitReceived?.let { add("Child Benefit Received" to formatTaxCurrency(it)) }
        // The threshold uses formatTaxAmount, unlike the currency rows around it.
        hicbc.incomeThreshold?.let { add("Income Threshold" to formatTaxAmount(it)) }
        // The taper and the rate, like the gift aid rate, print their raw numbers followed by a
        // percent sign.
        hicbc.childBenefitChargeTaper?.let { add("Charge Taper" to "$it%") }
        hicbc.rate?.let { add("Rate" to "$it%") }
        hicbc.highIncomeBenefitCharge?.let { add("High Income Benefit Charge" to formatTaxCurrency(it)) }
    }
    InfoTable(rows)
}

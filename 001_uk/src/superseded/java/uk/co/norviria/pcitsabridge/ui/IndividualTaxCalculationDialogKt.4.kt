/*
 * Renders four sections of the individual tax calculation dialog as Compose content. Each section
 * function runs in a ColumnScope: it emits a fixed header, gathers label/value string pairs for
 * the non-null fields in a set order, and passes the list to InfoTable. Each item function runs in
 * a LazyItemScope and wraps its section in a SectionCard. A lazy list therefore calls only the
 * item functions, while the section bodies can be placed in any column.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import uk.co.norviria.pcitsabridge.data.IndividualCalculation

// Lazy-list items and section bodies of the individual tax calculation dialog for the marriage
// allowance, pension contribution reliefs, gift aid and high income child benefit charge sections.
// Each item wraps its section in a SectionCard; each section lists only the values that are present.
@Composable
private fun LazyItemScope.marriageAllowanceItem(ma: IndividualCalculation.Calculation.MarriageAllowanceTransferredIn) {
    SectionCard {
        marriageAllowanceSection(ma)
    }
}

@Composable
private fun ColumnScope.pensionReliefsSection(pcr: IndividualCalculation.Calculation.PensionContributionReliefs) {
    SectionHeader("Pension Contribution Reliefs")

    // Rows appear in the order they are added. A null field adds no row, so when every field is
    // null the header still shows and InfoTable receives an empty list.
    val rows = buildList {
        pcr.totalPensionContributionReliefs?.let { reliefs ->
            add("Total Pension Contribution Reliefs" to formatTaxCurrency(reliefs))
        }
        // Both contribution rows read pensionContributionDetail. When it is null, neither row
        // appears, even if the total reliefs row does.
        pcr.pensionContributionDetail?.let { detail ->
            detail.regularPensionContributions?.let { amount ->
                add("Regular Pension Contributions" to formatTaxCurrency(amount))
            }
        }
        pcr.pensionContributionDetail?.let { detail ->
            detail.oneOffPensionContributionsPaid?.let { amount ->
                add("One-Off Pension Contributions Paid" to formatTaxCurrency(amount))
            }
        }
    }

    InfoTable(rows)
}

@Composable
private fun LazyItemScope.pensionReliefsItem(pcr: IndividualCalculation.Calculation.PensionContributionReliefs) {
    // pensionReliefsSection is a ColumnScope extension, so it can only be called where
    // SectionCard's content lambda provides a ColumnScope receiver.
    SectionCard {
        pensionReliefsSection(pcr)
    }
}

@Composable
private fun ColumnScope.giftAidSection(ga: IndividualCalculation.Calculation.GiftAid) {
    SectionHeader("Gift Aid")
    val rows = buildList {
        // Gross payments go through formatTaxAmount, while the other money rows in this section
        // use formatTaxCurrency.
        ga.grossGiftAidPayments?.let { add("Gross Gift Aid Payments" to formatTaxAmount(it)) }
        // Percent rows append "%" to the value's string form, so a rate of 40 reads "40%". No
        // rounding or number formatting is applied.
        ga.rate?.let { add("Rate" to "$it%") }
        ga.giftAidTax?.let { add("Gift Aid Tax" to formatTaxCurrency(it)) }
        ga.giftAidTaxReductions?.let { add("Gift Aid Tax Reductions" to formatTaxCurrency(it)) }
        ga.incomeTaxChargedAfterGiftAidTaxReductions?.let {
            add("Income Tax After Gift Aid Reductions" to formatTaxCurrency(it))
        }
        ga.giftAidCharge?.let { add("Gift Aid Charge" to formatTaxCurrency(it)) }
    }
    InfoTable(rows)
}

@Composable
private fun LazyItemScope.giftAidItem(ga: IndividualCalculation.Calculation.GiftAid) {
    SectionCard {
        giftAidSection(ga)
    }
}

@Composable
private fun ColumnScope.highIncomeChildBenefitSection(hicbc: IndividualCalculation.Calculation.HighIncomeChildBenefitCharge) {
    SectionHeader("High Income Child Benefit Charge")
    val rows = buildList {
        hicbc.adjustedNetIncome?.let {
            add("Adjusted Net Income" to formatTaxCurrency(it))
        }
        hicbc.amountOfChildBenefitReceived?.let {
            add("Child Benefit Received" to formatTaxCurrency(it))
        }
        hicbc.incomeThreshold?.let {
            // The threshold uses formatTaxAmount, unlike the other money rows in this section.
            add("Income Threshold" to formatTaxAmount(it))
        }
        hicbc.childBenefitChargeTaper?.let {
            // The taper and the rate are shown as raw percentages, in the same way as the gift aid
            // rate.
            add("Charge Taper" to "$it%")
        }
        hicbc.rate?.let {
            add("Rate" to "$it%")
        }
        hicbc.highIncomeBenefitCharge?.let {
            add("High Income Benefit Charge" to formatTaxCurrency(it))
        }
    }
    InfoTable(rows)
}

@Composable
private fun LazyItemScope.highIncomeChildBenefitItem(hicbc: IndividualCalculation.Calculation.HighIncomeChildBenefitCharge) {
    SectionCard {
        highIncomeChildBenefitSection(hicbc)
    }
}

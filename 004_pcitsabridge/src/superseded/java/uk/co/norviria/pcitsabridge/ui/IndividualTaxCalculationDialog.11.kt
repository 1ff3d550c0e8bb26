/*
 * Shows the capital gains and overall tax liability parts of an individual tax calculation as
 * cards in a lazy list. Each item puts its section content inside a SectionCard. The liability
 * section builds label and value rows for InfoTable.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import uk.co.norviria.pcitsabridge.data.IndividualCalculation

/**
 * Runs inside a lazy list item and hands the whole capital gains object to
 * CapitalGainsSectionContent.
 */
@Composable
private fun LazyItemScope.CapitalGainsItem(capitalGains: IndividualCalculation.Calculation.TaxCalculation.CapitalGainsTax) {
    SectionCard {
        CapitalGainsSectionContent(capitalGains)
    }
}

/** Composes the overall tax liability key/value rows inside a section column. */
@Composable
private fun ColumnScope.TaxLiabilitySection(tc: IndividualCalculation.Calculation.TaxCalculation) {
    SectionHeader("Overall Tax Liability")
    // The rows appear in the order they are added, and null figures are left out. If only
    // totalTaxDeducted is set, the table has two rows: the amount due and the amount deducted.
    val rows = buildList<Pair<String, String>> {
        // Added with no null check, so this is always the first row.
        add("Total Income Tax & NICs Due" to formatTaxCurrency(tc.totalIncomeTaxAndNicsDue))
        tc.totalIncomeTaxNicsCharged?.let { add("Total Income Tax & NICs Charged" to formatTaxCurrency(it)) }
        tc.totalTaxDeductedBeforeCodingOut?.let { add("Tax Deducted Before Coding Out" to formatTaxCurrency(it)) }
        tc.saUnderpaymentsCodedOut?.let { add("SA Underpayments Coded Out" to formatTaxCurrency(it)) }
        tc.totalTaxDeducted?.let { add("Total Tax Deducted" to formatTaxCurrency(it)) }
        tc.totalStudentLoansRepaymentAmount?.let { add("Student Loans Repayment" to formatTaxCurrency(it)) }
        tc.totalAnnuityPaymentsTaxCharged?.let { add("Annuity Payments Tax" to formatTaxCurrency(it)) }
        tc.totalRoyaltyPaymentsTaxCharged?.let { add("Royalty Payments Tax" to formatTaxCurrency(it)) }
        tc.totalIncomeTaxAndNicsAndCgt?.let { add("Total Income Tax, NICs & CGT" to formatTaxCurrency(it)) }
    }
    InfoTable(rows)
}

/**
 * Puts the liability section inside a card so it can be one item in the lazy list.
 */
@Composable
private fun LazyItemScope.TaxLiabilityItem(tc: IndividualCalculation.Calculation.TaxCalculation) {
    SectionCard {
        TaxLiabilitySection(tc)
    }
}

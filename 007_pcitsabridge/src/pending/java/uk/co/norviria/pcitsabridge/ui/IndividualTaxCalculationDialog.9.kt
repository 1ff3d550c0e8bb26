package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import uk.co.norviria.pcitsabridge.data.IndividualCalculation

// Composable that renders a single item in the capital gains tax section on a LazyColumn
@Composable
private fun LazyItemScope.capitalGainsItem(
    capitalGains: IndividualCalculation.Calculation.TaxCalculation.CapitalGainsTax
) {
    SectionCard {
        capitalGainsContent(capitalGains)
    }
}

// Composable that renders a single item in the overall tax liability section on a LazyColumn
@Composable
private fun LazyItemScope.taxLiabilityItem(
    tc: IndividualCalculation.Calculation.TaxCalculation
) {
    SectionCard {
        SectionHeader("Overall Tax Liability")

        // Only figures that are present are listed, apart from the total due
        val rows = buildList {
            // Add order is display order, so the total due is always the first row, even when
            // every other figure is null.
            add("Total Income Tax & NICs Due" to formatTaxCurrency(tc.totalIncomeTaxAndNicsDue))
            tc.totalIncomeTaxNicsCharged?.let { add("Total Income Tax & NICs Charged" to formatTaxCurrency(it)) }
            tc.totalTaxDeductedBeforeCodingOut?.let { add("Tax Deducted Before Coding Out" to formatTaxCurrency(it)) }
            tc.saUnderpaymentsCodedOut?.let { add("SA Underpayments Coded Out" to formatTaxCurrency(it)) }
            tc.totalTaxDeducted?.let { add("Total Tax Deducted" to formatTaxCurrency(it)) }
            tc.totalStudentLoansRepaymentAmount?.let { add("Student Loans Repayment" to formatTaxCurrency(it)) }
            tc.totalAnnuityPaymentsTaxCharged?.let { add("Annuity Payments Tax" to formatTaxCurrency(it)) }
            tc.totalRoyaltyPaymentsTaxCharged?.let { add("Royalty Payments Tax" to formatTaxCurrency(it)) }
            // The combined figure including capital gains tax is added last, so it always ends the
            // table when present.
            tc.totalIncomeTaxAndNicsAndCgt?.let { add("Total Income Tax, NICs & CGT" to formatTaxCurrency(it)) }
        }

        // Every value here has already been passed through formatTaxCurrency, so the table gets
        // formatted text, not raw amounts.
        InfoTable(rows)
    }
}

/*
 * Adds two private lazy-list entries to a tax calculation screen. One hands the capital gains data
 * to capitalGainsSection, and the other turns the overall tax calculation into label and amount
 * pairs for InfoTable. Each wraps its content in one SectionCard, so each adds exactly one list
 * entry.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.lazy.LazyListScope
import uk.co.norviria.pcitsabridge.data.IndividualCalculation

// Lazy-list items that render the capital gains and overall tax liability sections inside a SectionCard.
private fun LazyListScope.capitalGainsItem(
    capitalGainsTax: IndividualCalculation.Calculation.TaxCalculation.CapitalGainsTax
) {
    // Each call adds a single item with no key, so its place in the list comes only from the order
    // of calls in the enclosing list.
    item {
        SectionCard {
            capitalGainsSection(capitalGainsTax)
        }
    }
}

private fun LazyListScope.taxLiabilityItem(
    taxCalculation: IndividualCalculation.Calculation.TaxCalculation
) {
    item {
        SectionCard {
            SectionHeader("Overall Tax Liability")

            // Only the optional amounts that are present get a row.
            InfoTable(buildList {
                // The total due is read without a null check and always comes first; every later
                // row follows the fixed order of the checks below.
                add("Total Income Tax & NICs Due" to formatTaxCurrency(taxCalculation.totalIncomeTaxAndNicsDue))
                // A null amount skips its row, so when all optional fields are null the table
                // holds only the total due.
                taxCalculation.totalIncomeTaxNicsCharged?.let {
                    add("Total Income Tax & NICs Charged" to formatTaxCurrency(it))
                }
                taxCalculation.totalTaxDeductedBeforeCodingOut?.let {
                    add("Tax Deducted Before Coding Out" to formatTaxCurrency(it))
                }
                taxCalculation.saUnderpaymentsCodedOut?.let {
                    add("SA Underpayments Coded Out" to formatTaxCurrency(it))
                }
                taxCalculation.totalTaxDeducted?.let {
                    add("Total Tax Deducted" to formatTaxCurrency(it))
                }
                taxCalculation.totalStudentLoansRepaymentAmount?.let {
                    add("Student Loans Repayment" to formatTaxCurrency(it))
                }
                taxCalculation.totalAnnuityPaymentsTaxCharged?.let {
                    add("Annuity Payments Tax" to formatTaxCurrency(it))
                }
                taxCalculation.totalRoyaltyPaymentsTaxCharged?.let {
                    add("Royalty Payments Tax" to formatTaxCurrency(it))
                }
                taxCalculation.totalIncomeTaxAndNicsAndCgt?.let {
                    add("Total Income Tax, NICs & CGT" to formatTaxCurrency(it))
                }
            })
        }
    }
}

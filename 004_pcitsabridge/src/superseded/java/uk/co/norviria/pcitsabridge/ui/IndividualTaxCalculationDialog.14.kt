/*
 * Renders sections of an individual tax calculation in Compose, turning each calculation
 * sub-object into a header plus a label-value table. Each row is added only when its field is
 * non-null, so a missing field drops its row rather than showing a blank, and rows appear in the
 * order of the add calls. The two LazyItemScope functions wrap their content in a SectionCard,
 * while the ColumnScope function emits its header and table straight into the caller's column.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import uk.co.norviria.pcitsabridge.data.IndividualCalculation

@Composable
private fun LazyItemScope.pensionSavingsTaxChargesItem(
    pstc: IndividualCalculation.Calculation.PensionSavingsTaxCharges,
) {
    SectionCard {
        SectionHeader("Pension Savings Tax Charges")
        // When all three totals are null, InfoTable receives an empty list, but the section header
        // is still emitted.
        InfoTable(buildList {
            pstc.totalPensionCharges?.let {
                add("Total Pension Charges" to formatTaxCurrency(it))
            }
            pstc.totalTaxPaid?.let {
                add("Total Tax Paid" to formatTaxCurrency(it))
            }
            pstc.totalPensionChargesDue?.let {
                add("Total Pension Charges Due" to formatTaxCurrency(it))
            }
        })
    }
}

@Composable
private fun LazyItemScope.seafarersDeductionsItem(
    sd: IndividualCalculation.Calculation.SeafarersDeductions,
) {
    SectionCard {
        SectionHeader("Seafarers Deductions")
        InfoTable(buildList {
            sd.totalSeafarersDeduction?.let {
                add("Total Seafarers Deduction" to formatTaxCurrency(it))
            }
        })
        // Detail sub-table
        sd.seafarersDeductionDetail?.takeIf { it.isNotEmpty() }?.let { details ->
            TaxCalcSubSectionHeader("Detail")
            // Reached only for a non-null, non-empty detail list, so a null or empty list omits
            // both the Detail sub-header and this table; each row gives the ship name then the
            // formatted amount, matching the header order.
            TaxBandTable(
                headers = listOf("Ship", "Amount Deducted"),
                rows = details.map { d ->
                    listOf(
                        d.nameOfShip,
                        formatTaxCurrency(d.amountDeducted),
                    )
                },
            )
        }
    }
}

@Composable
internal fun ColumnScope.allowancesAndDeductionsSection(
    ad: IndividualCalculation.Calculation.AllowancesAndDeductions,
) {
    SectionHeader("Allowances & Deductions")
    InfoTable(buildList {
        // The first six entries are formatted through formatTaxAmount and the remaining amounts
        // through formatTaxCurrency.
        ad.personalAllowance?.let { add("Personal Allowance" to formatTaxAmount(it)) }
        ad.reducedPersonalAllowance?.let { add("Reduced Personal Allowance" to formatTaxAmount(it)) }
        ad.blindPersonsAllowance?.let { add("Blind Person's Allowance" to formatTaxAmount(it)) }
        ad.giftOfInvestmentsAndPropertyToCharity?.let { add("Gift of Investments & Property to Charity" to formatTaxAmount(it)) }
        ad.lossesAppliedToGeneralIncome?.let { add("Losses Applied to General Income" to formatTaxAmount(it)) }
        ad.cgtLossSetAgainstInYearGeneralIncome?.let { add("CGT Loss Set Against In-Year General Income" to formatTaxAmount(it)) }
        ad.qualifyingLoanInterestFromInvestments?.let { add("Qualifying Loan Interest from Investments" to formatTaxCurrency(it)) }
        ad.postCessationTradeReceipts?.let { add("Post-Cessation Trade Receipts" to formatTaxCurrency(it)) }
        ad.paymentsToTradeUnionsForDeathBenefits?.let { add("Payments to Trade Unions for Death Benefits" to formatTaxCurrency(it)) }
        ad.grossAnnuityPayments?.let { add("Gross Annuity Payments" to formatTaxCurrency(it)) }
        ad.pensionContributions?.let { add("Pension Contributions" to formatTaxCurrency(it)) }
        ad.totalPartnershipLossesBroughtForward?.let { add("Total Partnership Losses Brought Forward" to formatTaxCurrency(it)) }
        // A null transfer-out object skips both of its rows; when present, each inner field still
        // adds its row on its own.
        ad.marriageAllowanceTransferOut?.let { mato ->
            mato.personalAllowanceBeforeTransferOut?.let { add("Personal Allowance Before Transfer Out" to formatTaxCurrency(it)) }
            mato.transferredOutAmount?.let { add("Marriage Allowance Transferred Out" to formatTaxCurrency(it)) }
        }
        ad.annuityPayments?.let { ap ->
            ap.reliefClaimed?.let { add("Annuity Payments Relief Claimed" to formatTaxCurrency(it)) }
            // The rate bypasses the currency formatters and is shown as its string form with a
            // percent sign appended, so an Int rate of 20 shows as 20%.
            ap.rate?.let { add("Annuity Payments Rate" to "$it%") }
        }
    })
}

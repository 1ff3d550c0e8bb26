package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import uk.co.norviria.pcitsabridge.data.IndividualCalculation

// Sections of the individual tax calculation dialog: pension savings tax charges,
// seafarers deductions and allowances & deductions.
@Composable
private fun LazyItemScope.PensionSavingsTaxChargesItem(
    pstc: IndividualCalculation.Calculation.PensionSavingsTaxCharges,
) {
    SectionCard {
        SectionHeader("Pension Savings Tax Charges")
        InfoTable(
            buildList {
                // Rows appear in the order of these add calls, not the order of the fields in the
                // data class. If all three fields are null, InfoTable gets an empty list.
                pstc.totalPensionCharges?.let { add("Total Pension Charges" to formatTaxCurrency(it.toDouble())) }
                pstc.totalTaxPaid?.let { add("Total Tax Paid" to formatTaxCurrency(it.toDouble())) }
                pstc.totalPensionChargesDue?.let {
                    add("Total Pension Charges Due" to formatTaxCurrency(it.toDouble()))
                }
            },

            )
    }
}

@Composable
private fun LazyItemScope.SeafarersDeductionsItem(
    sd: IndividualCalculation.Calculation.SeafarersDeductions,
) {
    SectionCard {
        SectionHeader("Seafarers Deductions")
        InfoTable(
            buildList {
                sd.totalSeafarersDeduction?.let { add("Total Seafarers Deduction" to formatTaxCurrency(it.toDouble())) }
            },
        )
        // Detail table is only shown when there is at least one deduction entry
        sd.seafarersDeductionDetail?.takeIf { it.isNotEmpty() }?.let { detail ->
            TaxCalcSubSectionHeader("Detail")
            TaxBandTable(
                headers = listOf("Ship", "Amount Deducted"),
                rows = detail.map { seaDed ->
                    listOf(
                        seaDed.nameOfShip,
                        formatTaxCurrency(seaDed.amountDeducted)
                    )
                },
            )
        }
    }
}

@Composable
private fun ColumnScope.AllowancesAndDeductionsContent(
    ad: IndividualCalculation.Calculation.AllowancesAndDeductions,
) {
    SectionHeader("Allowances & Deductions")
    // Every row is optional, so the table may get anywhere from zero rows up to one row per
    // non-null field below.
    InfoTable(
        buildList {
            ad.personalAllowance?.let { add("Personal Allowance" to formatTaxAmount(it)) }
            ad.reducedPersonalAllowance?.let { add("Reduced Personal Allowance" to formatTaxAmount(it)) }
            ad.blindPersonsAllowance?.let { add("Blind Person's Allowance" to formatTaxAmount(it)) }
            ad.giftOfInvestmentsAndPropertyToCharity?.let {
                add("Gift of Investments & Property to Charity" to formatTaxAmount(it))
            }
            ad.lossesAppliedToGeneralIncome?.let {
                add("Losses Applied to General Income" to formatTaxAmount(it))
            }
            ad.cgtLossSetAgainstInYearGeneralIncome?.let {
                add("CGT Loss Set Against In-Year General Income" to formatTaxAmount(it))
            }
            ad.qualifyingLoanInterestFromInvestments?.let {
                add("Qualifying Loan Interest from Investments" to formatTaxCurrency(it.toDouble()))
            }
            ad.postCessationTradeReceipts?.let {
                add("Post-Cessation Trade Receipts" to formatTaxCurrency(it.toDouble()))
            }
            ad.paymentsToTradeUnionsForDeathBenefits?.let {
                add(
                    "Payments to Trade Unions for Death Benefits" to formatTaxCurrency(
                        it.toDouble()
                    )
                )
            }
            ad.grossAnnuityPayments?.let { add("Gross Annuity Payments" to formatTaxCurrency(it.toDouble())) }
            ad.pensionContributions?.let { add("Pension Contributions" to formatTaxCurrency(it.toDouble())) }
            ad.totalPartnershipLossesBroughtForward?.let {
                add("Total Partnership Losses Brought Forward" to formatTaxCurrency(it.toDouble()))
            }

            // The inner fields are checked one by one. A non-null transfer-out object whose two
            // inner fields are both null adds no rows.
            ad.marriageAllowanceTransferOut?.let { mato ->
                mato.personalAllowanceBeforeTransferOut?.let {
                    add("Personal Allowance Before Transfer Out" to formatTaxCurrency(it.toDouble()))
                }
                mato.transferredOutAmount?.let {
                    add("Marriage Allowance Transferred Out" to formatTaxCurrency(it.toDouble()))
                }
            }

            ad.annuityPayments?.let { ap ->
                ap.reliefClaimed?.let { add("Annuity Payments Relief Claimed" to formatTaxCurrency(it.toDouble())) }
                // The rate is not formatted as currency; its value is printed with a percent sign
                // appended, so a rate of 20 shows as "20%".
                ap.rate?.let { add("Annuity Payments Rate" to "${it}%") }
            }
        }

    )
}

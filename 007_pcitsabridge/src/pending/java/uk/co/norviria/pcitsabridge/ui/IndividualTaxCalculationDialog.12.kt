package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import uk.co.norviria.pcitsabridge.data.IndividualCalculation

@Composable
private fun LazyItemScope.PensionSavingsTaxChargesItem(
    pstc: IndividualCalculation.Calculation.PensionSavingsTaxCharges
) {
    SectionCard {
        SectionHeader("Pension Savings Tax Charges")
        val rows = buildList {
            // A row is added only when its field is non-null, so absent values are left out rather
            // than shown as zero. Rows appear in the order they are added.
            pstc.totalPensionCharges?.let  { add("Total Pension Charges"     to formatTaxCurrency(it.toDouble())) }
            pstc.totalTaxPaid?.let          { add("Total Tax Paid"             to formatTaxCurrency(it.toDouble())) }
            pstc.totalPensionChargesDue?.let { add("Total Pension Charges Due" to formatTaxCurrency(it.toDouble())) }
        }
        // If every field is null, the list is empty, but the card and its header are still drawn.
        InfoTable(rows)
    }
}

@Composable
private fun LazyItemScope.SeafarersDeductionsItem(
    sd: IndividualCalculation.Calculation.SeafarersDeductions
) {
    SectionCard {
        SectionHeader("Seafarers Deductions")
        InfoTable(buildList {
            sd.totalSeafarersDeduction?.let { add("Total Seafarers Deduction" to formatTaxCurrency(it.toDouble())) }
        })
        // An empty detail list is treated like null, so the "Detail" heading and table appear only
        // when there is at least one ship row.
        val detail = sd.seafarersDeductionDetail?.takeIf { it.isNotEmpty() }
        if (detail != null) {
            TaxCalcSubSectionHeader("Detail")
            TaxBandTable(
                headers = listOf("Ship", "Amount Deducted"),
                rows    = detail.map { d -> listOf(d.nameOfShip, formatTaxCurrency(d.amountDeducted)) }
            )
        }
    }
}

@Composable
private fun LazyItemScope.AllowancesAndDeductionsItem(
    ad: IndividualCalculation.Calculation.AllowancesAndDeductions
) {
    SectionCard {
        SectionHeader("Allowances & Deductions")
        val rows = buildList {
            ad.personalAllowance?.let                   { add("Personal Allowance"                     to formatTaxAmount(it)) }
            ad.reducedPersonalAllowance?.let            { add("Reduced Personal Allowance"             to formatTaxAmount(it)) }
            ad.blindPersonsAllowance?.let               { add("Blind Person's Allowance"               to formatTaxAmount(it)) }
            ad.giftOfInvestmentsAndPropertyToCharity?.let { add("Gift of Investments & Property to Charity" to formatTaxAmount(it)) }
            ad.lossesAppliedToGeneralIncome?.let        { add("Losses Applied to General Income"       to formatTaxAmount(it)) }
            ad.cgtLossSetAgainstInYearGeneralIncome?.let { add("CGT Loss Set Against In-Year General Income" to formatTaxAmount(it)) }
            ad.qualifyingLoanInterestFromInvestments?.let { add("Qualifying Loan Interest from Investments" to formatTaxCurrency(it.toDouble())) }
            ad.postCessationTradeReceipts?.let          { add("Post-Cessation Trade Receipts"          to formatTaxCurrency(it.toDouble())) }
            ad.paymentsToTradeUnionsForDeathBenefits?.let { add("Payments to Trade Unions for Death Benefits" to formatTaxCurrency(it.toDouble())) }
            ad.grossAnnuityPayments?.let                { add("Gross Annuity Payments"                 to formatTaxCurrency(it.toDouble())) }
            ad.pensionContributions?.let                { add("Pension Contributions"                  to formatTaxCurrency(it.toDouble())) }
            ad.totalPartnershipLossesBroughtForward?.let { add("Total Partnership Losses Brought Forward" to formatTaxCurrency(it.toDouble())) }
            // Each sub-field is checked on its own, so a present object with both values null adds
            // no rows.
            ad.marriageAllowanceTransferOut?.let {
                it.personalAllowanceBeforeTransferOut?.let { pa -> add("Personal Allowance Before Transfer Out" to formatTaxCurrency(pa.toDouble())) }
                it.transferredOutAmount?.let               { ta -> add("Marriage Allowance Transferred Out"    to formatTaxCurrency(ta.toDouble())) }
            }
            ad.annuityPayments?.let {
                it.reliefClaimed?.let { rc -> add("Annuity Payments Relief Claimed" to formatTaxCurrency(rc.toDouble())) }
                // The rate is shown as a raw number with a percent sign, not as currency, so 20
                // shows as "20%" and 0.2 as "0.2%".
                it.rate?.let          { r  -> add("Annuity Payments Rate"           to "$r%") }
            }
        }
        InfoTable(rows)
    }
}

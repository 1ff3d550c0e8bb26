/*
 * Renders parts of an individual tax calculation as Compose sections for foreign property income
 * and an end-of-year estimate. The item functions run in a lazy list and wrap section content in
 * SectionCard. The content functions run inside that card's column, collect label and value pairs
 * from non-null fields and pass them to InfoTable. The estimate section can also add a table of
 * income sources under its main table.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import uk.co.norviria.pcitsabridge.data.IndividualCalculation.Calculation.EndOfYearEstimate
import uk.co.norviria.pcitsabridge.data.IndividualCalculation.Calculation.ForeignPropertyIncome
import uk.co.norviria.pcitsabridge.data.IndividualCalculation.Inputs.IncomeSources.NonBusinessIncomeSource

/**
 * Passes the zero-based list position through to the content function, which uses it to number the
 * section header.
 */
@Composable private fun LazyItemScope.nonBusinessIncomeSourceItem(src: NonBusinessIncomeSource, index: Int) {
    SectionCard { nonBusinessIncomeSourceSectionContent(src, index) }
}

@Composable private fun LazyItemScope.foreignPropertyIncomeItem(fpi: ForeignPropertyIncome, index: Int) {
    SectionCard { foreignPropertyIncomeSectionContent(fpi, index) }
}

@Composable private fun ColumnScope.foreignPropertyIncomeSectionContent(fpi: ForeignPropertyIncome, index: Int) {
    // The header shows the position one-based, so index 0 appears as "[1]" after the country code.
    SectionHeader("Foreign Property Income \u2014 ${fpi.countryCode} [${index + 1}]")
    // The list keeps the order of the add calls. Type and country are always rows; each nullable
    // amount is a row only when it is non-null, so missing values are left out rather than shown
    // blank.
    val items = buildList {
        add("Type" to fpi.incomeSourceType)
        add("Country" to fpi.countryCode)
        fpi.totalIncome?.let { add("Total Income" to formatTaxCurrency(it)) }
        fpi.totalExpenses?.let { add("Total Expenses" to formatTaxCurrency(it)) }
        fpi.netProfit?.let { add("Net Profit" to formatTaxCurrency(it)) }
        fpi.netLoss?.let { add("Net Loss" to formatTaxCurrency(it)) }
        fpi.totalAdditions?.let { add("Total Additions" to formatTaxCurrency(it)) }
        fpi.totalDeductions?.let { add("Total Deductions" to formatTaxCurrency(it)) }
        fpi.adjustedProfit?.let { add("Adjusted Profit" to formatTaxCurrency(it)) }
        fpi.adjustedLoss?.let { add("Adjusted Loss" to formatTaxCurrency(it)) }
        fpi.foreignTaxPaid?.let { add("Foreign Tax Paid" to formatTaxCurrency(it)) }
        fpi.taxableProfit?.let { add("Taxable Profit" to formatTaxCurrency(it)) }
        fpi.adjustedIncomeTaxLoss?.let { add("Adjusted Income Tax Loss" to formatTaxCurrency(it)) }
    }
    InfoTable(items)
}

@Composable private fun ColumnScope.endOfYearEstimateSectionContent(eoy: EndOfYearEstimate) {
    SectionHeader("End of Year Estimate")
    val items = buildList {
        // The first three totals go through formatTaxAmount, while every later value goes through
        // formatTaxCurrency.
        eoy.totalEstimatedIncome?.let { add("Total Estimated Income" to formatTaxAmount(it)) }
        eoy.totalAllowancesAndDeductions?.let { add("Total Allowances & Deductions" to formatTaxAmount(it)) }
        eoy.totalTaxableIncome?.let { add("Total Taxable Income" to formatTaxAmount(it)) }
        eoy.incomeTaxAmount?.let { add("Income Tax Amount" to formatTaxCurrency(it)) }
        eoy.nic2?.let { add("NIC 2" to formatTaxCurrency(it)) }
        eoy.nic4?.let { add("NIC 4" to formatTaxCurrency(it)) }
        eoy.totalNicAmount?.let { add("Total NIC Amount" to formatTaxCurrency(it)) }
        eoy.totalTaxDeductedBeforeCodingOut?.let { add("Tax Deducted Before Coding Out" to formatTaxCurrency(it)) }
        eoy.saUnderpaymentsCodedOut?.let { add("SA Underpayments Coded Out" to formatTaxCurrency(it)) }
        eoy.totalStudentLoansRepaymentAmount?.let { add("Student Loans Repayment" to formatTaxCurrency(it)) }
        eoy.totalAnnuityPaymentsTaxCharged?.let { add("Annuity Payments Tax" to formatTaxCurrency(it)) }
        eoy.totalRoyaltyPaymentsTaxCharged?.let { add("Royalty Payments Tax" to formatTaxCurrency(it)) }
        eoy.totalTaxDeducted?.let { add("Total Tax Deducted" to formatTaxCurrency(it)) }
        eoy.incomeTaxNicAmount?.let { add("Income Tax & NIC Amount" to formatTaxCurrency(it)) }
        eoy.cgtAmount?.let { add("CGT Amount" to formatTaxCurrency(it)) }
        eoy.incomeTaxNicAndCgtAmount?.let { add("Income Tax, NIC & CGT Amount" to formatTaxCurrency(it)) }
    }
    // This table holds only the estimate's own non-null figures; the income sources follow as a
    // separate table.
    InfoTable(items)

    // The income sources table is only shown when there is at least one source
    eoy.incomeSource?.takeIf { it.isNotEmpty() }?.let { sources ->
        TaxCalcSubSectionHeader("Income Sources")
        // Each source becomes one row whose three cells match the headers in order. A null source
        // name shows an em dash, and taxable income is always formatted.
        TaxBandTable(
            headers = listOf("Type", "Name", "Taxable Income"),
            rows = sources.map { src ->
                listOf(
                    src.incomeSourceType,
                    src.incomeSourceName ?: "\u2014",
                    formatTaxAmount(src.taxableIncome)
                )
            }
        )
    }
}

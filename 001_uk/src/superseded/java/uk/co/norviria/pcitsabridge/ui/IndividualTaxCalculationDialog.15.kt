/*
 * Composable sections render parts of an individual tax calculation as cards in a lazy list. Each
 * item function wraps a section in a SectionCard, and each section draws a SectionHeader and then
 * an InfoTable of label/value pairs. Optional fields add a row only when they are non-null. Dates
 * go through PeriodUtil, and amounts go through formatTaxCurrency or formatTaxAmount.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import uk.co.norviria.pcitsabridge.data.IndividualCalculation
import uk.co.norviria.util.PeriodUtil

@Composable
private fun LazyItemScope.loansItem(loans: List<Loan.Response.EwL>) {
    SectionCard {
        loansSectionBody(loans)
    }
}

@Composable
private fun ColumnScope.businessIncomeSourceSection(src: IndividualCalculation.Inputs.IncomeSources.BusinessIncomeSource, index: Int) {
    // A null or blank name falls back to the type, so a name of "  " makes the header show
    // incomeSourceType instead.
    val name = src.incomeSourceName?.takeIf { it.isNotBlank() } ?: src.incomeSourceType
    // The index is zero-based, so the first source in the list is labelled [1].
    SectionHeader("Business Income Sources — $name [${index + 1}]")
    // buildList keeps insertion order, so the rows appear in the order they are added. A null
    // optional field adds no row at all.
    InfoTable(buildList {
        add("Type" to src.incomeSourceType)
        src.incomeSourceName?.let { add("Name" to it) }
        add("Source" to src.source)
        // The start and end dates are passed without null checks, so both are required for this
        // row.
        add("Accounting Period" to PeriodUtil.period(src.accountingPeriodStartDate, src.accountingPeriodEndDate))
        add("Latest Period End" to PeriodUtil.date(src.latestPeriodEndDate))
        src.commencementDate?.let { add("Commencement Date" to PeriodUtil.date(it)) }
        src.cessationDate?.let { add("Cessation Date" to PeriodUtil.date(it)) }
    })
}

@Composable
private fun LazyItemScope.businessIncomeSourceItem(src: IndividualCalculation.Inputs.IncomeSources.BusinessIncomeSource, index: Int) {
    SectionCard {
        businessIncomeSourceSection(src, index)
    }
}

@Composable
private fun ColumnScope.businessProfitAndLossSection(bpl: IndividualCalculation.Calculation.BusinessProfitAndLoss, index: Int) {
    val name = bpl.incomeSourceName?.takeIf { it.isNotBlank() } ?: bpl.incomeSourceType
    SectionHeader("Business Profit & Loss — $name [${index + 1}]")
    InfoTable(buildList {
        add("Type" to bpl.incomeSourceType)
        bpl.totalIncome?.let { add("Total Income" to formatTaxCurrency(it)) }
        bpl.totalExpenses?.let { add("Total Expenses" to formatTaxCurrency(it)) }
        bpl.netProfit?.let { add("Net Profit" to formatTaxCurrency(it)) }
        bpl.netLoss?.let { add("Net Loss" to formatTaxCurrency(it)) }
        bpl.adjustedProfit?.let { add("Adjusted Profit" to formatTaxCurrency(it)) }
        bpl.adjustedLoss?.let { add("Adjusted Loss" to formatTaxCurrency(it)) }
        // From this row onward, taxable and loss-relief figures use formatTaxAmount, while the
        // income, expense and profit/loss rows above use formatTaxCurrency.
        bpl.taxableProfit?.let { add("Taxable Profit" to formatTaxAmount(it)) }
        bpl.adjustedIncomeTaxLoss?.let { add("Adjusted Income Tax Loss" to formatTaxAmount(it)) }
        bpl.totalBroughtForwardIncomeTaxLosses?.let { add("Total Brought Forward Losses" to formatTaxAmount(it)) }
        bpl.broughtForwardIncomeTaxLossesUsed?.let { add("Brought Forward Losses Used" to formatTaxAmount(it)) }
        bpl.taxableProfitAfterIncomeTaxLossesDeduction?.let { add("Taxable Profit After Loss Deductions" to formatTaxAmount(it)) }
    })
}

@Composable
private fun LazyItemScope.businessProfitAndLossItem(bpl: IndividualCalculation.Calculation.BusinessProfitAndLoss, index: Int) {
    SectionCard {
        businessProfitAndLossSection(bpl, index)
    }
}

@Composable
private fun ColumnScope.nonBusinessIncomeSourceSection(src: IndividualCalculation.Inputs.IncomeSources.NonBusinessIncomeSource, index: Int) {
    val name = src.incomeSourceName?.takeIf { it.isNotBlank() } ?: src.incomeSourceType
    SectionHeader("Non-Business Income Sources — $name [${index + 1}]")
    InfoTable(buildList {
        add("Type" to src.incomeSourceType)
        src.incomeSourceName?.let { add("Name" to it) }
        add("Source" to src.source)
        add("Start Date" to PeriodUtil.date(src.startDate))
        // Start Date always gets a row, but End Date is added only when endDate is non-null.
        src.endDate?.let { add("End Date" to PeriodUtil.date(it)) }
    })
}

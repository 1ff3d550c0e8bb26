/*
 * Builds the composable cards for the business and non-business income sources and for business
 * profit and loss in the individual tax calculation dialog. Each card body runs in a ColumnScope
 * and shows a SectionHeader followed by an InfoTable of label and value pairs. A matching
 * LazyItemScope function wraps each body in a SectionCard so it can be a lazy list item. Optional
 * fields add a row only when they are non-null, so tables differ in length.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import uk.co.norviria.pcitsabridge.data.IndividualCalculation
import uk.co.norviria.util.PeriodUtil

// Composable sections that list loans and the business and non-business income sources,
// with their profit and loss figures, for the individual tax calculation dialog.
@Composable
private fun LazyItemScope.loansItem(items: List<*>) =
    SectionCard { loansCardContent(items) }

// ── Business Income Sources ───────────────────────────────────────────────────

@Composable
private fun ColumnScope.businessIncomeSourceCard(
    src: IndividualCalculation.Inputs.IncomeSources.BusinessIncomeSource,
    index: Int,
) {
    // A null or blank name falls back to the type. The header shows index + 1, so index 0 appears
    // as [1].
    val displayName = src.incomeSourceName?.takeIf { it.isNotBlank() } ?: src.incomeSourceType
    SectionHeader("Business Income Sources — $displayName [${index + 1}]")
    InfoTable(buildList {
        add("Type" to src.incomeSourceType)
        // A blank but non-null name still gets its own row, even though the header shows the type
        // instead.
        src.incomeSourceName?.let { add("Name" to it) }
        add("Source" to src.source)
        // The two period dates are joined into one row by PeriodUtil.period.
        add("Accounting Period" to PeriodUtil.period(src.accountingPeriodStartDate, src.accountingPeriodEndDate))
        add("Latest Period End" to PeriodUtil.date(src.latestPeriodEndDate))
        // Commencement and cessation rows are left out when their dates are null.
        src.commencementDate?.let { add("Commencement Date" to PeriodUtil.date(it)) }
        src.cessationDate?.let { add("Cessation Date" to PeriodUtil.date(it)) }
    })
}

/**
 * Wraps the card body in a SectionCard for use as a lazy list item.
 */
@Composable
private fun LazyItemScope.businessIncomeSourceItem(
    src: IndividualCalculation.Inputs.IncomeSources.BusinessIncomeSource,
    index: Int,
) = SectionCard { businessIncomeSourceCard(src, index) }

// ── Business Profit & Loss ────────────────────────────────────────────────────

@Composable
private fun ColumnScope.businessProfitAndLossCard(
    bpl: IndividualCalculation.Calculation.BusinessProfitAndLoss,
    index: Int,
) {
    val displayName = bpl.incomeSourceName?.takeIf { it.isNotBlank() } ?: bpl.incomeSourceType
    SectionHeader("Business Profit & Loss — $displayName [${index + 1}]")
    InfoTable(buildList {
        add("Type" to bpl.incomeSourceType)
        // Every figure is optional and keeps this fixed order, so any mix of profit and loss rows
        // can appear.
        bpl.totalIncome?.let { add("Total Income" to formatTaxCurrency(it)) }
        bpl.totalExpenses?.let { add("Total Expenses" to formatTaxCurrency(it)) }
        bpl.netProfit?.let { add("Net Profit" to formatTaxCurrency(it)) }
        bpl.netLoss?.let { add("Net Loss" to formatTaxCurrency(it)) }
        bpl.adjustedProfit?.let { add("Adjusted Profit" to formatTaxCurrency(it)) }
        bpl.adjustedLoss?.let { add("Adjusted Loss" to formatTaxCurrency(it)) }
        // From this row on, figures go through formatTaxAmount instead of formatTaxCurrency.
        bpl.taxableProfit?.let { add("Taxable Profit" to formatTaxAmount(it)) }
        bpl.adjustedIncomeTaxLoss?.let { add("Adjusted Income Tax Loss" to formatTaxAmount(it)) }
        bpl.totalBroughtForwardIncomeTaxLosses?.let { add("Total Brought Forward Losses" to formatTaxAmount(it)) }
        bpl.broughtForwardIncomeTaxLossesUsed?.let { add("Brought Forward Losses Used" to formatTaxAmount(it)) }
        bpl.taxableProfitAfterIncomeTaxLossesDeduction?.let { add("Taxable Profit After Loss Deductions" to formatTaxAmount(it)) }
    })
}

/**
 * Same SectionCard wrapping as the income source item.
 */
@Composable
private fun LazyItemScope.businessProfitAndLossItem(
    bpl: IndividualCalculation.Calculation.BusinessProfitAndLoss,
    index: Int,
) = SectionCard { businessProfitAndLossCard(bpl, index) }

// ── Non-Business Income Sources ───────────────────────────────────────────────

@Composable
private fun ColumnScope.nonBusinessIncomeSourceCard(
    src: IndividualCalculation.Inputs.IncomeSources.NonBusinessIncomeSource,
    index: Int,
) {
    val displayName = src.incomeSourceName?.takeIf { it.isNotBlank() } ?: src.incomeSourceType
    SectionHeader("Non-Business Income Sources — $displayName [${index + 1}]")
    InfoTable(buildList {
        add("Type" to src.incomeSourceType)
        src.incomeSourceName?.let { add("Name" to it) }
        add("Source" to src.source)
        // The start date is always shown, while the end date row appears only when it is set.
        add("Start Date" to PeriodUtil.date(src.startDate))
        src.endDate?.let { add("End Date" to PeriodUtil.date(it)) }
    })
}

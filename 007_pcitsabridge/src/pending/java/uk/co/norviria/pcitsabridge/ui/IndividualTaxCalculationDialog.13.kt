package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import uk.co.norviria.pcitsabridge.data.IndividualCalculation
import uk.co.norviria.util.PeriodUtil

// ── Loans ──────────────────────────────────────────────────────────────────────

@Composable
private fun LazyItemScope.loansItem(
    loans: List<IndividualCalculation.Fact.Items.Accounts.Loan>
) {
    SectionCard {
        loansSectionBody(loans)
    }
}

// ── Business income sources ────────────────────────────────────────────────────

@Composable
private fun LazyItemScope.businessIncomeSourceItem(
    src: IndividualCalculation.Inputs.IncomeSources.BusinessIncomeSource,
    index: Int
) {
    SectionCard {
        // The section body runs inside SectionCard's column. This wrapper gives each lazy-list
        // item its own card.
        businessIncomeSourceSection(src, index)
    }
}

@Composable
private fun ColumnScope.businessIncomeSourceSection(
    src: IndividualCalculation.Inputs.IncomeSources.BusinessIncomeSource,
    index: Int
) {
    // A blank name falls back to the type, so the header never shows an empty label. A null name
    // gets the same fallback.
    val name = src.incomeSourceName?.takeIf { it.isNotBlank() } ?: src.incomeSourceType
    // The index is zero-based, so the first source is shown as [1].
    SectionHeader("Business Income Sources — $name [${index + 1}]")
    // The rows appear in the order they are added. Optional fields are left out only when null, so
    // the table length varies per source.
    val rows = buildList {
        add("Type" to src.incomeSourceType)
        // Only a null name is skipped. A blank name still gets a "Name" row, even though the
        // header used the type.
        src.incomeSourceName?.let { add("Name" to it) }
        add("Source" to src.source)
        add("Accounting Period" to PeriodUtil.period(src.accountingPeriodStartDate, src.accountingPeriodEndDate))
        add("Latest Period End" to PeriodUtil.date(src.latestPeriodEndDate))
        src.commencementDate?.let { add("Commencement Date" to PeriodUtil.date(it)) }
        src.cessationDate?.let    { add("Cessation Date"    to PeriodUtil.date(it)) }
    }
    InfoTable(rows)
}

// ── Business profit and loss (per income source) ───────────────────────────────

@Composable
private fun LazyItemScope.businessProfitLossItem(
    bpl: IndividualCalculation.Calculation.BusinessProfitAndLoss,
    index: Int
) {
    SectionCard {
        businessProfitLossSection(bpl, index)
    }
}

@Composable
private fun ColumnScope.businessProfitLossSection(
    bpl: IndividualCalculation.Calculation.BusinessProfitAndLoss,
    index: Int
) {
    val name = bpl.incomeSourceName?.takeIf { it.isNotBlank() } ?: bpl.incomeSourceType
    SectionHeader("Business Profit & Loss — $name [${index + 1}]")
    val rows = buildList {
        add("Type" to bpl.incomeSourceType)
        bpl.totalIncome?.let { add("Total Income" to formatTaxCurrency(it)) }
        bpl.totalExpenses?.let { add("Total Expenses" to formatTaxCurrency(it)) }
        // Net profit and net loss are checked separately, so both rows appear if both are
        // non-null.
        bpl.netProfit?.let { add("Net Profit" to formatTaxCurrency(it)) }
        bpl.netLoss?.let { add("Net Loss" to formatTaxCurrency(it)) }
        bpl.adjustedProfit?.let { add("Adjusted Profit" to formatTaxCurrency(it)) }
        bpl.adjustedLoss?.let { add("Adjusted Loss" to formatTaxCurrency(it)) }
        // Fields from here on use formatTaxAmount, not formatTaxCurrency.
        bpl.taxableProfit?.let { add("Taxable Profit" to formatTaxAmount(it)) }
        bpl.adjustedIncomeTaxLoss?.let { add("Adjusted Income Tax Loss" to formatTaxAmount(it)) }
        bpl.totalBroughtForwardIncomeTaxLosses?.let { add("Total Brought Forward Losses" to formatTaxAmount(it)) }
        bpl.broughtForwardIncomeTaxLossesUsed?.let { add("Brought Forward Losses Used" to formatTaxAmount(it)) }
        bpl.taxableProfitAfterIncomeTaxLossesDeduction?.let {
            add("Taxable Profit After Loss Deductions" to formatTaxAmount(it))
        }
    }
    InfoTable(rows)
}

// ── Non-business income sources ────────────────────────────────────────────────

@Composable
private fun LazyItemScope.nonBusinessIncomeSourceItem(
    src: IndividualCalculation.Inputs.IncomeSources.NonBusinessIncomeSource,
    index: Int
) {
    SectionCard {
        nonBusinessIncomeSourceSection(src, index)
    }
}

@Composable
private fun ColumnScope.nonBusinessIncomeSourceSection(
    src: IndividualCalculation.Inputs.IncomeSources.NonBusinessIncomeSource,
    index: Int
) {
    val name = src.incomeSourceName?.takeIf { it.isNotBlank() } ?: src.incomeSourceType
    // As above, the header label falls back to the type when the name is null or blank.
    SectionHeader("Non-Business Income Sources — $name [${index + 1}]")
    val rows = buildList {
        add("Type" to src.incomeSourceType)
        src.incomeSourceName?.let { add("Name" to it) }
        add("Source" to src.source)
        add("Start Date" to PeriodUtil.date(src.startDate))
        src.endDate?.let { add("End Date" to PeriodUtil.date(it)) }
    }
    InfoTable(rows)
}

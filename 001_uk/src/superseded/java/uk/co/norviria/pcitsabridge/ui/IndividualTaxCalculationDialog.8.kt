/*
 * Renders three tax calculation sections (share schemes income, transition profit and royalty
 * payments) as cards in a lazy list. Each LazyListScope extension adds one list item that wraps a
 * SectionCard, passing no print control, around its ColumnScope content composable. That
 * composable builds label/value rows from the fields that are not null and shows them in a table.
 * Optional detail lists appear under a sub-header only when they hold entries.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import uk.co.norviria.pcitsabridge.data.IndividualCalculation

// This file holds part of the top-level functions of the individual tax calculation dialog.
// Here are the composables that render the share schemes income, transition profit and
// royalty payments sections. The rest of the file is declared elsewhere and includes:
//   SectionCard(printControl: PrintControl?, content: @Composable ColumnScope.() -> Unit)
//   TaxCalcSubSectionHeader(title: String)
//   TaxBandTable(headers: List<String>, rows: List<List<String>>)
//   formatTaxAmount(value: Int): String
//   formatTaxCurrency(value: Double): String

@Composable
private fun ColumnScope.ShareSchemesIncomeCardContent(
    ssi: IndividualCalculation.Calculation.ShareSchemesIncome,
) {
    SectionHeader("Share Schemes Income")
    // Only non-null fields become rows, so a missing total leaves InfoTable with an empty list.
    val rows = buildList {
        ssi.totalIncome?.let { add("Total Income" to formatTaxCurrency(it)) }
    }
    InfoTable(rows)

    // A null detail list and an empty one are treated alike: neither the sub-header nor the table
    // is drawn.
    ssi.shareSchemeDetail?.takeIf { it.isNotEmpty() }?.let { detail ->
        TaxCalcSubSectionHeader("Share Scheme Details")
        val headers = listOf("Type", "Employer", "Taxable Amount")
        // One row per scheme, in list order; a missing employer name shows as a dash, so each row
        // keeps the three cells the headers expect.
        val dataRows = detail.map { s ->
            listOf(s.type, s.employerName ?: "—", formatTaxCurrency(s.taxableAmount))
        }
        TaxBandTable(headers, dataRows)
    }
}

/**
 * Not composable itself; it only registers a lazy item, which composes the card when the list
 * shows it.
 */
private fun LazyListScope.ShareSchemesIncomeItem(ssi: IndividualCalculation.Calculation.ShareSchemesIncome) {
    item { SectionCard(null) { ShareSchemesIncomeCardContent(ssi) } }
}

@Composable
private fun ColumnScope.TransitionProfitCardContent(
    tp: IndividualCalculation.Calculation.TransitionProfit,
) {
    SectionHeader("Transition Profit")
    val rows = buildList {
        tp.totalTaxableTransitionProfit?.let { add("Total Taxable Transition Profit" to formatTaxAmount(it)) }
    }
    InfoTable(rows)

    tp.transitionProfitDetail?.takeIf { it.isNotEmpty() }?.let { detail ->
        TaxCalcSubSectionHeader("Detail")
        // With three entries, i runs 0 to 2 and lastIndex is 2, so dividers follow entries 0 and
        // 1.
        detail.forEachIndexed { i, d ->
            val itemRows = buildList {
                d.incomeSourceName?.let { add("Income Source" to it) }
                // Added unconditionally, so every detail entry shows at least this row.
                add("Transition Profit Amount" to formatTaxCurrency(d.transitionProfitAmount))
                d.transitionProfitAccelerationAmount?.let { add("Acceleration Amount" to formatTaxCurrency(it)) }
                d.totalTransitionProfit?.let { add("Total Transition Profit" to formatTaxAmount(it)) }
                d.broughtForwardIncomeTaxLossesUsed?.let { add("Brought Forward Losses Used" to formatTaxAmount(it)) }
                d.transitionProfitsAfterIncomeTaxLossDeductions?.let { add("Profit After Loss Deductions" to formatTaxAmount(it)) }
            }
            InfoTable(itemRows)
            // Separator between detail entries, not after the last one
            if (i < detail.lastIndex) HorizontalDivider(thickness = 0.5.dp, color = Color.LightGray)
        }
    }
}

private fun LazyListScope.TransitionProfitItem(tp: IndividualCalculation.Calculation.TransitionProfit) {
    item { SectionCard(null) { TransitionProfitCardContent(tp) } }
}

@Composable
private fun ColumnScope.RoyaltyPaymentsCardContent(
    rp: IndividualCalculation.Calculation.RoyaltyPayments,
) {
    SectionHeader("Royalty Payments")
    val rows = buildList {
        rp.royaltyPaymentsAmount?.let { add("Royalty Payments Amount" to formatTaxAmount(it)) }
        rp.grossRoyaltyPayments?.let { add("Gross Royalty Payments" to formatTaxAmount(it)) }
        // Shows the value's string form followed by a percent sign, with no currency formatting.
        rp.rate?.let { add("Rate" to "$it%") }
    }
    InfoTable(rows)
}

private fun LazyListScope.RoyaltyPaymentsItem(rp: IndividualCalculation.Calculation.RoyaltyPayments) {
    item { SectionCard(null) { RoyaltyPaymentsCardContent(rp) } }
}

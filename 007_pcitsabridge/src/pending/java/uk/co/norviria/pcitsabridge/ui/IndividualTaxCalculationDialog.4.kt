package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import uk.co.norviria.pcitsabridge.data.IndividualCalculation

@Composable
private fun LazyItemScope.messagesItem(msgs: IndividualCalculation.Messages) {
    SectionCard {
        SectionHeader("Messages")
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // A null list adds no rows. Errors are drawn first, then warnings, then info, each in
            // its own theme colour.
            msgs.errors?.forEach { msg ->
                TaxCalcMessageRow("Error", msg.text, MaterialTheme.colorScheme.error)
            }
            msgs.warnings?.forEach { msg ->
                TaxCalcMessageRow("Warning", msg.text, MaterialTheme.colorScheme.tertiary)
            }
            msgs.info?.forEach { msg ->
                TaxCalcMessageRow("Info", msg.text, MaterialTheme.colorScheme.primary)
            }
        }
    }
}

@Composable
private fun LazyItemScope.incomeSummaryItem(totals: IndividualCalculation.Calculation.IncomeSummaryTotals) {
    SectionCard {
        SectionHeader("Income Summary Totals")
        // Only non-null totals become rows, so a missing figure is left out rather than shown as
        // zero. If every total is null, the header stands over an empty table.
        InfoTable(buildList<Pair<String, String>> {
            totals.totalSelfEmploymentProfit?.let { add("Self-Employment Profit" to formatTaxAmount(it)) }
            totals.totalPropertyProfit?.let { add("Property Profit" to formatTaxAmount(it)) }
            totals.totalUKOtherPropertyProfit?.let { add("UK Other Property Profit" to formatTaxAmount(it)) }
            totals.totalForeignPropertyProfit?.let { add("Foreign Property Profit" to formatTaxAmount(it)) }
            totals.totalEmploymentIncome?.let { add("Employment Income" to formatTaxAmount(it)) }
        })
    }
}

/**
 * This draws no SectionCard of its own. It writes into the caller's column.
 */
@Composable
private fun ColumnScope.dividendsSection(d: IndividualCalculation.Calculation.DividendsIncome) {
    SectionHeader("Dividends Income")
    // Null amounts are skipped here too.
    InfoTable(buildList<Pair<String, String>> {
        d.totalChargeableDividends?.let { add("Total Chargeable Dividends" to formatTaxAmount(it)) }
        d.totalUkDividends?.let { add("Total UK Dividends" to formatTaxAmount(it)) }
        d.chargeableForeignDividends?.let { add("Chargeable Foreign Dividends" to formatTaxAmount(it)) }
    })
}

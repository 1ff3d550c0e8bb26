/*
 * Renders parts of an individual tax calculation as composable items inside a lazy list: a
 * messages section, income summary totals and dividends income. Each wraps its content in a
 * SectionCard with a SectionHeader. The two totals sections turn their nullable fields into label
 * and value pairs, format the amounts with formatTaxAmount and pass the pairs to InfoTable. The
 * functions share no state and need no call order.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import uk.co.norviria.pcitsabridge.data.IndividualCalculation

@Composable
/** Messages section — error, warning and info lists from the calculation. */
private fun LazyItemScope.MessagesItem(msgs: IndividualCalculation.Messages) {
    SectionCard {
        SectionHeader("Messages")
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Any null list is skipped, and rows always appear grouped as errors, then warnings,
            // then info, whatever the source order.
            msgs.errors?.forEach {
                TaxCalcMessageRow(type = "Error", text = it.text, color = Color(0xFFCC0000))
            }
            msgs.warnings?.forEach {
                TaxCalcMessageRow(type = "Warning", text = it.text, color = Color(0xFFCC6600))
            }
            msgs.info?.forEach {
                TaxCalcMessageRow(type = "Info", text = it.text, color = Color(0xFF0055CC))
            }
        }
    }
}

@Composable
fun LazyItemScope.IncomeSummaryItem(totals: IndividualCalculation.Calculation.IncomeSummaryTotals) {
    SectionCard {
        SectionHeader("Income Summary Totals")
        // Null totals add no row, so the list can be empty; if only property profit and employment
        // income are set, it holds those two rows in that order.
        val rows = buildList<Pair<String, String>> {
            totals.totalSelfEmploymentProfit?.let { add("Self-Employment Profit" to formatTaxAmount(it)) }
            totals.totalPropertyProfit?.let { add("Property Profit" to formatTaxAmount(it)) }
            totals.totalUKOtherPropertyProfit?.let { add("UK Other Property Profit" to formatTaxAmount(it)) }
            totals.totalForeignPropertyProfit?.let { add("Foreign Property Profit" to formatTaxAmount(it)) }
            totals.totalEmploymentIncome?.let { add("Employment Income" to formatTaxAmount(it)) }
        }
        InfoTable(rows)
    }
}

@Composable
fun LazyItemScope.DividendsItem(d: IndividualCalculation.Calculation.DividendsIncome) {
    SectionCard {
        SectionHeader("Dividends Income")
        // Rows follow the add order, and null fields are left out, as in the income summary.
        val rows = buildList<Pair<String, String>> {
            d.totalChargeableDividends?.let { add("Total Chargeable Dividends" to formatTaxAmount(it)) }
            d.totalUkDividends?.let { add("Total UK Dividends" to formatTaxAmount(it)) }
            d.chargeableForeignDividends?.let { add("Chargeable Foreign Dividends" to formatTaxAmount(it)) }
        }
        InfoTable(rows)
    }
}

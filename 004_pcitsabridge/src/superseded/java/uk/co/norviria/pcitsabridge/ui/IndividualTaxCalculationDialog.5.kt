/*
 * Three LazyListScope extensions each append a single list item: a SectionCard holding a header
 * and an InfoTable of label-value pairs, built with buildList from the nullable fields of one part
 * of the calculation. Rows appear in the order of the let calls, so present rows keep a fixed
 * order whatever is missing. The savings section also appends per-source tables below its totals,
 * inside the same card. Summary rows format values with formatTaxAmount, while per-source cells
 * use formatTaxCurrency.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.lazy.LazyListScope
import uk.co.norviria.pcitsabridge.data.IndividualCalculation

// List items of the tax calculation dialog for the income summary, dividends and
// savings and gains sections. Missing values are left out of the summary tables and
// shown as a dash in the detail tables.

private fun LazyListScope.IncomeSummarySection(totals: IndividualCalculation.Calculation.IncomeSummaryTotals) {
    item { SectionCard {
        SectionHeader("Income Summary Totals")
        InfoTable(buildList {
            // When every field is null, buildList yields an empty list and InfoTable receives no
            // rows, while the header is still shown.
            totals.totalSelfEmploymentProfit?.let { add("Self-Employment Profit" to formatTaxAmount(it)) }
            totals.totalPropertyProfit?.let { add("Property Profit" to formatTaxAmount(it)) }
            totals.totalUKOtherPropertyProfit?.let { add("UK Other Property Profit" to formatTaxAmount(it)) }
            totals.totalForeignPropertyProfit?.let { add("Foreign Property Profit" to formatTaxAmount(it)) }
            totals.totalEmploymentIncome?.let { add("Employment Income" to formatTaxAmount(it)) }
        })
    } }
}

private fun LazyListScope.DividendsSection(d: IndividualCalculation.Calculation.DividendsIncome) {
    item { SectionCard {
        SectionHeader("Dividends Income")
        InfoTable(buildList {
            d.totalChargeableDividends?.let { add("Total Chargeable Dividends" to formatTaxAmount(it)) }
            d.totalUkDividends?.let { add("Total UK Dividends" to formatTaxAmount(it)) }
            d.chargeableForeignDividends?.let { add("Chargeable Foreign Dividends" to formatTaxAmount(it)) }
        })
    } }
}

private fun LazyListScope.SavingsAndGainsSection(sgi: IndividualCalculation.Calculation.SavingsAndGainsIncome) {
    item { SectionCard {
        SectionHeader("Savings & Gains Income")
        InfoTable(buildList {
            sgi.totalChargeableSavingsAndGains?.let { add("Total Chargeable Savings & Gains" to formatTaxAmount(it)) }
            sgi.totalUkSavingsAndGains?.let { add("Total UK Savings & Gains" to formatTaxAmount(it)) }
            sgi.chargeableForeignSavingsAndGains?.let { add("Chargeable Foreign Savings & Gains" to formatTaxAmount(it)) }
        })

        // takeIf turns an empty list into null, so a null or empty list skips both the sub-header
        // and the table. A list of two sources gives a table of two rows.
        sgi.ukSavingsAndGainsIncome?.takeIf { it.isNotEmpty() }?.let { items ->
            TaxCalcSubSectionHeader("UK Savings & Gains")
            // Each inner row list must line up with the five headers in order: type, name, gross,
            // net and tax deducted.
            TaxBandTable(
                listOf("Type", "Name", "Gross", "Net", "Tax Deducted"),
                items.map { s ->
                    listOf(
                        s.incomeSourceType,
                        s.incomeSourceName ?: "—",
                        s.grossIncome?.let { formatTaxCurrency(it) } ?: "—",
                        s.netIncome?.let { formatTaxCurrency(it) } ?: "—",
                        s.taxDeducted?.let { formatTaxCurrency(it) } ?: "—",
                    )
                },
            )
        }

        // This follows the UK table, but the second column is the country code. The type and
        // country code are placed unchanged, with no dash fallback.
        sgi.foreignSavingsAndGainsIncome?.takeIf { it.isNotEmpty() }?.let { items ->
            TaxCalcSubSectionHeader("Foreign Savings & Gains")
            TaxBandTable(
                listOf("Type", "Country", "Gross", "Net", "Tax Deducted"),
                items.map { s ->
                    listOf(
                        s.incomeSourceType,
                        s.countryCode,
                        s.grossIncome?.let { formatTaxCurrency(it) } ?: "—",
                        s.netIncome?.let { formatTaxCurrency(it) } ?: "—",
                        s.taxDeducted?.let { formatTaxCurrency(it) } ?: "—",
                    )
                },
            )
        }
    } }
}

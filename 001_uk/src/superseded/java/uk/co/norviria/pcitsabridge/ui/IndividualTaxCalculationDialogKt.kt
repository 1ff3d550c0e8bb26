/*
 * Builds two private composable blocks for a lazy list item, one for savings-and-gains income and
 * one for chargeable-event-gains income of an individual tax calculation. Each block places a card
 * whose summary table holds only the totals that are present. The savings block can add a UK table
 * and a foreign table, one row per income source.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import uk.co.norviria.pcitsabridge.data.IndividualCalculation

// Savings-and-gains and chargeable-event-gains blocks of the individual tax
// calculation dialog, each shown as a card of summary rows and per-source tables.
@Composable
private fun LazyItemScope.savingsAndGainsItem(sgi: IndividualCalculation.Calculation.SavingsAndGainsIncome) {
    SectionCard {
        SectionHeader("Savings & Gains Income")
        // buildList adds a label/value pair only for a non-null total, so an absent figure leaves
        // no blank row; if all three totals are null, InfoTable receives an empty list.
        InfoTable(buildList {
            sgi.totalChargeableSavingsAndGains?.let { add("Total Chargeable Savings & Gains" to formatTaxAmount(it)) }
            sgi.totalUkSavingsAndGains?.let { add("Total UK Savings & Gains" to formatTaxAmount(it)) }
            sgi.chargeableForeignSavingsAndGains?.let { add("Chargeable Foreign Savings & Gains" to formatTaxAmount(it)) }
        })
        // takeIf treats an empty list like null, so the sub-header and table appear only when
        // there is at least one UK source.
        sgi.ukSavingsAndGainsIncome?.takeIf { it.isNotEmpty() }?.let { sources ->
            TaxCalcSubSectionHeader("UK Savings & Gains")
            TaxBandTable(
                headers = listOf("Type", "Name", "Gross", "Net", "Tax Deducted"),
                rows = sources.map { s ->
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
        // The foreign table uses the same empty-or-null guard, but its second column shows
        // countryCode with no dash fallback.
        sgi.foreignSavingsAndGainsIncome?.takeIf { it.isNotEmpty() }?.let { sources ->
            TaxCalcSubSectionHeader("Foreign Savings & Gains")
            TaxBandTable(
                headers = listOf("Type", "Country", "Gross", "Net", "Tax Deducted"),
                rows = sources.map { s ->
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
    }
}

@Composable
private fun LazyItemScope.chargeableEventGainsItem(cegi: IndividualCalculation.Calculation.ChargeableEventGainsIncome) {
    SectionCard {
        SectionHeader("Chargeable Event Gains Income")
        // Between zero and five total rows are shown; this block has no per-source table.
        InfoTable(buildList {
            cegi.totalOfAllGains?.let { add("Total of All Gains" to formatTaxAmount(it)) }
            cegi.totalGainsWithTaxPaid?.let { add("Total Gains with Tax Paid" to formatTaxAmount(it)) }
            cegi.totalGainsWithNoTaxPaidAndVoidedIsa?.let { add("Total Gains (No Tax Paid / Voided ISA)" to formatTaxAmount(it)) }
            cegi.totalForeignGainsOnLifePoliciesTaxPaid?.let { add("Foreign Gains on Life Policies (Tax Paid)" to formatTaxAmount(it)) }
            cegi.totalForeignGainsOnLifePoliciesNoTaxPaid?.let { add("Foreign Gains on Life Policies (No Tax Paid)" to formatTaxAmount(it)) }
        })
    }
}

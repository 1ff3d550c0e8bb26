/*
 * Renders three tax-calculation sections as cards inside a lazy list item: share schemes income,
 * transition profit and royalty payments. Each one checks the nullable fields of its calculation
 * object and turns only the present values into label/value pairs for InfoTable. Two of the
 * sections then add a detail block that appears only when their detail list holds at least one
 * entry.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import uk.co.norviria.pcitsabridge.data.IndividualCalculation

@Composable
private fun LazyItemScope.shareSchemesIncomeSection(
    ssi: IndividualCalculation.Calculation.ShareSchemesIncome
) {
    SectionCard {
        SectionHeader("Share Schemes Income")
        // Only non-null fields become rows, so a null totalIncome leaves InfoTable with an empty
        // list.
        buildList {
            ssi.totalIncome?.let { add("Total Income" to formatTaxCurrency(it)) }
        }.let { InfoTable(it) }

        // takeIf treats an empty detail list like null, so neither the sub-header nor an empty
        // table is drawn.
        ssi.shareSchemeDetail?.takeIf { it.isNotEmpty() }?.let { details ->
            TaxCalcSubSectionHeader("Share Scheme Details")
            val headers = listOf("Type", "Employer", "Taxable Amount")
            // Cells follow the header order, and a missing employer name shows as an em dash
            // instead of a blank cell.
            val detailRows = details.map { d ->
                listOf(d.type, d.employerName ?: "\u2014", formatTaxCurrency(d.taxableAmount))
            }
            TaxBandTable(headers, detailRows)
        }
    }
}

@Composable
private fun LazyItemScope.transitionProfitSection(
    tp: IndividualCalculation.Calculation.TransitionProfit
) {
    SectionCard {
        SectionHeader("Transition Profit")
        buildList {
            tp.totalTaxableTransitionProfit?.let { add("Total Taxable Transition Profit" to formatTaxAmount(it)) }
        }.let { InfoTable(it) }

        tp.transitionProfitDetail?.takeIf { it.isNotEmpty() }?.let { details ->
            TaxCalcSubSectionHeader("Detail")
            // Each entry gets its own InfoTable, and transitionProfitAmount is always added, so
            // each table has at least one row.
            details.forEachIndexed { index, d ->
                buildList {
                    d.incomeSourceName?.let { add("Income Source" to it) }
                    add("Transition Profit Amount" to formatTaxCurrency(d.transitionProfitAmount))
                    d.transitionProfitAccelerationAmount?.let { add("Acceleration Amount" to formatTaxCurrency(it)) }
                    d.totalTransitionProfit?.let { add("Total Transition Profit" to formatTaxAmount(it)) }
                    d.broughtForwardIncomeTaxLossesUsed?.let { add("Brought Forward Losses Used" to formatTaxAmount(it)) }
                    d.transitionProfitsAfterIncomeTaxLossDeductions?.let { add("Profit After Loss Deductions" to formatTaxAmount(it)) }
                }.let { InfoTable(it) }
                // Separator between detail entries, not after the last one
                if (index < details.lastIndex) HorizontalDivider(thickness = 0.5.dp, color = Color.LightGray)
            }
        }
    }
}

@Composable
private fun LazyItemScope.royaltyPaymentsSection(
    rp: IndividualCalculation.Calculation.RoyaltyPayments
) {
    SectionCard {
        SectionHeader("Royalty Payments")
        buildList {
            rp.royaltyPaymentsAmount?.let { add("Royalty Payments Amount" to formatTaxAmount(it)) }
            rp.grossRoyaltyPayments?.let { add("Gross Royalty Payments" to formatTaxAmount(it)) }
            rp.rate?.let { add("Rate" to "$it%") }
        }.let { InfoTable(it) }
    }
}

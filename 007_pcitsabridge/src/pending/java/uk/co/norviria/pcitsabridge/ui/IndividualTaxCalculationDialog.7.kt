package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import uk.co.norviria.pcitsabridge.data.IndividualCalculation

// Sections of the individual tax calculation dialog for share schemes income,
// transition profit and royalty payments, each built from a list of labelled
// rows and optional detail tables.

@Composable
private fun ColumnScope.shareSchemesIncomeContent(ssi: IndividualCalculation.Calculation.ShareSchemesIncome) {
    SectionHeader("Share Schemes Income")

    // Only fields that are present become rows. When every field is null, InfoTable still receives
    // an empty list.
    val infoRows = buildList {
        ssi.totalIncome?.let { add("Total Income" to formatTaxCurrency(it)) }
    }
    InfoTable(infoRows)

    // A null or empty list skips the header and table together, so no empty table is drawn.
    ssi.shareSchemeDetail?.takeIf { it.isNotEmpty() }?.let { detail ->
        TaxCalcSubSectionHeader("Share Scheme Details")
        val headers = listOf("Type", "Employer", "Taxable Amount")
        val rows = detail.map { d ->
            listOf(
                d.type,
                d.employerName ?: "—",
                formatTaxCurrency(d.taxableAmount)
            )
        }
        TaxBandTable(headers, rows)
    }
}

private fun LazyListScope.shareSchemesIncomeItem(ssi: IndividualCalculation.Calculation.ShareSchemesIncome) {
    // Each section is a single lazy-list item, so its card is laid out as one unit.
    item { SectionCard { shareSchemesIncomeContent(ssi) } }
}

@Composable
private fun ColumnScope.transitionProfitContent(tp: IndividualCalculation.Calculation.TransitionProfit) {
    SectionHeader("Transition Profit")

    val infoRows = buildList {
        tp.totalTaxableTransitionProfit?.let { add("Total Taxable Transition Profit" to formatTaxAmount(it)) }
    }
    InfoTable(infoRows)

    // A null or empty list skips the whole block, so no "Detail" heading is shown without entries
    // under it.
    tp.transitionProfitDetail?.takeIf { it.isNotEmpty() }?.let { details ->
        TaxCalcSubSectionHeader("Detail")
        details.forEachIndexed { index, d ->
            val detailRows = buildList {
                d.incomeSourceName?.let { add("Income Source" to it) }
                add("Transition Profit Amount" to formatTaxCurrency(d.transitionProfitAmount))
                d.transitionProfitAccelerationAmount?.let { add("Acceleration Amount" to formatTaxCurrency(it)) }
                d.totalTransitionProfit?.let { add("Total Transition Profit" to formatTaxAmount(it)) }
                d.broughtForwardIncomeTaxLossesUsed?.let { add("Brought Forward Losses Used" to formatTaxAmount(it)) }
                d.transitionProfitsAfterIncomeTaxLossDeductions?.let { add("Profit After Loss Deductions" to formatTaxAmount(it)) }
            }
            InfoTable(detailRows)
            // The divider goes only between entries, never after the last one, so the card does
            // not end with a rule.
            if (index < details.lastIndex) {
                HorizontalDivider(
                    color = MaterialTheme.colorScheme.outlineVariant,
                    thickness = 0.5.dp
                )
            }
        }
    }
}

private fun LazyListScope.transitionProfitItem(tp: IndividualCalculation.Calculation.TransitionProfit) {
    item { SectionCard { transitionProfitContent(tp) } }
}

@Composable
private fun ColumnScope.royaltyPaymentsContent(rp: IndividualCalculation.Calculation.RoyaltyPayments) {
    SectionHeader("Royalty Payments")

    val infoRows = buildList {
        rp.royaltyPaymentsAmount?.let { add("Royalty Payments Amount" to formatTaxAmount(it)) }
        rp.grossRoyaltyPayments?.let { add("Gross Royalty Payments" to formatTaxAmount(it)) }
        // The rate is shown exactly as stored, with "%" added after it. For example, 20 reads as
        // "20%".
        rp.rate?.let { add("Rate" to "${it}%") }
    }
    InfoTable(infoRows)
}

private fun LazyListScope.royaltyPaymentsItem(rp: IndividualCalculation.Calculation.RoyaltyPayments) {
    item { SectionCard { royaltyPaymentsContent(rp) } }
}

/*
 * Composables for one individual tax calculation, each drawing a section as a SectionCard with a
 * SectionHeader inside a lazy list item. The three input sections map each input record to a row
 * of strings in header order and pass headers and rows to TaxBandTable. The summary collects label
 * and value pairs from the calculation metadata and renders them with InfoTable.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import uk.co.norviria.pcitsabridge.data.IndividualCalculation
import uk.co.norviria.util.PeriodUtil

// ── Section Composables ───────────────────────────────────────────────────────

@Composable
internal fun LazyItemScope.allowancesSection(
    list: List<IndividualCalculation.Inputs.AllowancesReliefsAndDeductionsInput>
) {
    SectionCard {
        SectionHeader("Allowances, Reliefs & Deductions (Inputs)")
        val headers = listOf("Type", "Source", "Submitted")
        // Cells follow the order of headers, and a null submission timestamp is shown as a dash.
        val rows = list.map { a -> listOf(a.type, a.source, a.submittedTimestamp ?: "—") }
        TaxBandTable(headers, rows)
    }
}

@Composable
internal fun LazyItemScope.pensionSection(
    list: List<IndividualCalculation.Inputs.PensionContributionAndChargeInput>
) {
    SectionCard {
        SectionHeader("Pension Contribution & Charges (Inputs)")
        val headers = listOf("Type", "Source", "Submitted")
        val rows = list.map { p -> listOf(p.type, p.source, p.submissionTimestamp ?: "—") }
        TaxBandTable(headers, rows)
    }
}

@Composable
internal fun LazyItemScope.otherSection(
    list: List<IndividualCalculation.Inputs.OtherInput>
) {
    SectionCard {
        SectionHeader("Other Inputs")
        val headers = listOf("Type", "Submitted On")
        // Two columns only, so each row holds just the type and the submitted value.
        val rows = list.map { o -> listOf(o.type, o.submittedOn ?: "—") }
        TaxBandTable(headers, rows)
    }
}

@Composable
internal fun LazyItemScope.summarySection(meta: IndividualCalculation.Metadata) {
    SectionCard {
        SectionHeader("Calculation Summary")
        // Values may be null here, and each null goes to InfoTable unchanged.
        val pairs = mutableListOf<Pair<String, String?>>()
        pairs.add("Calculation ID" to meta.calculationId)
        pairs.add("Tax Year" to meta.taxYear)
        pairs.add("Type" to meta.calculationType)
        pairs.add("Reason" to meta.calculationReason)
        pairs.add("Requested By" to meta.requestedBy)
        pairs.add("Period" to PeriodUtil.period(meta.periodFrom, meta.periodTo))

        // A timestamp adds a row only when present, always in the order Calculated, Finalised,
        // Confirmed.
        meta.calculationTimestamp?.let { pairs.add("Calculated" to PeriodUtil.datetime(it)) }
        meta.finalisationTimestamp?.let { pairs.add("Finalised" to PeriodUtil.datetime(it)) }
        meta.confirmationTimestamp?.let { pairs.add("Confirmed" to PeriodUtil.datetime(it)) }

        InfoTable(pairs)
    }
}

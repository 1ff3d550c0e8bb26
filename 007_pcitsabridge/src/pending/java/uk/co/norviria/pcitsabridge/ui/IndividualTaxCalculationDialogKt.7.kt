package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.lazy.LazyListScope
import uk.co.norviria.pcitsabridge.data.IndividualCalculation
import uk.co.norviria.util.PeriodUtil

// ========== Allowances & Reliefs ==========
private fun LazyListScope.allowancesSection(
    allowances: List<IndividualCalculation.Inputs.AllowancesReliefsAndDeductionsInput>,
) {
    // The card is one lazy item, so an empty list still shows the header with an empty table
    // rather than hiding the section.
    item {
        SectionCard {
            SectionHeader("Allowances, Reliefs & Deductions (Inputs)")
            TaxBandTable(
                headers = listOf("Type", "Source", "Submitted"),
                rows = allowances.map {
                    // A missing timestamp shows as a dash so each row keeps three cells to match
                    // the three headers.
                    listOf(it.type, it.source, it.submittedTimestamp ?: "—")
                }
            )
        }
    }
}

// ========== Pension ==========
private fun LazyListScope.pensionSection(pensions: List<IndividualCalculation.Inputs.PensionContributionAndChargeInput>) {
    item {
        SectionCard {
            SectionHeader("Pension Contribution & Charges (Inputs)")
            TaxBandTable(
                headers = listOf("Type", "Source", "Submitted"),
                rows = pensions.map { listOf(it.type, it.source, it.submissionTimestamp ?: "—") }
            )
        }
    }
}

// ========== Other Inputs ==========
private fun LazyListScope.otherInputsSection(others: List<IndividualCalculation.Inputs.OtherInput>) {
    item {
        SectionCard {
            SectionHeader("Other Inputs")
            // Rows here carry two cells to match the two headers.
            TaxBandTable(
                headers = listOf("Type", "Submitted On"),
                rows = others.map { listOf(it.type, it.submittedOn ?: "—") }
            )
        }
    }
}

// ========== Calculation Summary (meta) ==========
private fun LazyListScope.calculationSummarySection(meta: IndividualCalculation.Metadata) {
    item {
        SectionCard {
            SectionHeader("Calculation Summary")
            // Rows keep insertion order, so the fixed fields always come first, then any
            // timestamps in calculated, finalised, confirmed order.
            InfoTable(buildList {
                add("Calculation ID" to meta.calculationId)
                add("Tax Year" to meta.taxYear)
                add("Type" to meta.calculationType)
                add("Reason" to meta.calculationReason)
                add("Requested By" to meta.requestedBy)
                add("Period" to PeriodUtil.period(meta.periodFrom, meta.periodTo))
                // Timestamps are only listed when present
                meta.calculationTimestamp?.let { add("Calculated" to PeriodUtil.datetime(it)) }
                meta.finalisationTimestamp?.let { add("Finalised" to PeriodUtil.datetime(it)) }
                meta.confirmationTimestamp?.let { add("Confirmed" to PeriodUtil.datetime(it)) }
            })
        }
    }
}

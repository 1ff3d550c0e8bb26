/*
 * Adds read-only sections of an individual tax calculation to a dialog. Three builders each
 * register one lazy-list item: a card with a header and a table whose rows are mapped from an
 * input list, and a dash fills any missing timestamp. A composable fills an info table with
 * label-value pairs from calculation metadata. An extension gives a student loan plan its display
 * label.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import uk.co.norviria.pcitsabridge.data.IndividualCalculation
import uk.co.norviria.util.PeriodUtil

// List item with a card tabulating the allowances, reliefs and deductions inputs.
private fun allowancesInputsItem(
    scope: LazyListScope,
    inputs: List<IndividualCalculation.Inputs.AllowancesReliefsAndDeductionsInput>,
) = scope.item {
    SectionCard {
        SectionHeader("Allowances, Reliefs & Deductions (Inputs)")

        // Each row lists its values in this header order, so a new column needs a matching entry
        // in the row mapping below.
        val headers = listOf("Type", "Source", "Submitted")
        // The item is registered even when inputs is empty, which gives a card whose table has
        // headers and no rows.
        val rows = inputs.map { a ->
            listOf(
                a.type,
                a.source,
                a.submittedTimestamp ?: "—"
            )
        }
        TaxBandTable(headers = headers, rows = rows)
    }
}

// List item with a card tabulating the pension contribution and charge inputs.
private fun pensionInputsItem(
    scope: LazyListScope,
    inputs: List<IndividualCalculation.Inputs.PensionContributionAndChargeInput>,
) = scope.item {
    SectionCard {
        SectionHeader("Pension Contribution & Charges (Inputs)")

        val headers = listOf("Type", "Source", "Submitted")
        val rows = inputs.map { p ->
            listOf(
                p.type,
                p.source,
                p.submissionTimestamp ?: "—"
            )
        }
        TaxBandTable(headers = headers, rows = rows)
    }
}

// List item with a card tabulating the remaining inputs.
private fun otherInputsItem(
    scope: LazyListScope,
    inputs: List<IndividualCalculation.Inputs.OtherInput>,
) = scope.item {
    SectionCard {
        SectionHeader("Other Inputs")

        val headers = listOf("Type", "Submitted On")
        val rows = inputs.map { o ->
            listOf(
                o.type,
                o.submittedOn ?: "—"
            )
        }
        TaxBandTable(headers = headers, rows = rows)
    }
}

@Composable
private fun ColumnScope.calculationSummary(meta: IndividualCalculation.Metadata) {
    SectionHeader("Calculation Summary")
    // Six rows are always added, and each timestamp row is added only when its value is set; with
    // only a calculation timestamp, the table has seven rows.
    val rows = buildList {
        add("Calculation ID" to meta.calculationId)
        add("Tax Year" to meta.taxYear)
        add("Type" to meta.calculationType)
        add("Reason" to meta.calculationReason)
        add("Requested By" to meta.requestedBy)
        add("Period" to PeriodUtil.period(meta.periodFrom, meta.periodTo))
        meta.calculationTimestamp?.let { add("Calculated" to PeriodUtil.datetime(it)) }
        meta.finalisationTimestamp?.let { add("Finalised" to PeriodUtil.datetime(it)) }
        meta.confirmationTimestamp?.let { add("Confirmed" to PeriodUtil.datetime(it)) }
    }
    InfoTable(rows)
}

/**
 * The label is the plan type as it stands.
 */
private fun IndividualCalculation.Inputs.PersonalInformation.StudentLoanPlan.label(): CharSequence =
    planType

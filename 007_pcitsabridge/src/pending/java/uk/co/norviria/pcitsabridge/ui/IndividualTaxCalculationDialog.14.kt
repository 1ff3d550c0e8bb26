package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import uk.co.norviria.pcitsabridge.data.IndividualCalculation
import uk.co.norviria.util.PeriodUtil

// Lazy list items and their section contents for the end of year estimate, previous
// calculation, annual adjustments and construction industry scheme.
private fun LazyListScope.endOfYearEstimateItem(
    eoy: IndividualCalculation.Calculation.EndOfYearEstimate
) {
    item {
        SectionCard {
            endOfYearEstimateSection(eoy)
        }
    }
}

@Composable
private fun ColumnScope.previousCalculationSection(
    pc: IndividualCalculation.Calculation.PreviousCalculation
) {
    SectionHeader("Previous Calculation")
    // Only fields that are non-null become rows. If every field is null, the header still shows
    // above an empty table.
    val rows = buildList {
        pc.calculationId?.let { add("Calculation ID" to it) }
        pc.calculationTimestamp?.let { add("Calculated" to PeriodUtil.datetime(it)) }
        pc.totalIncomeTaxAndNicsDue?.let { add("Total Income Tax & NICs Due" to formatTaxCurrency(it)) }
        pc.cgtTaxDue?.let { add("CGT Tax Due" to formatTaxCurrency(it)) }
        pc.totalIncomeTaxAndNicsAndCgtDue?.let { add("Total Income Tax, NICs & CGT Due" to formatTaxCurrency(it)) }
        pc.incomeTaxNicDueThisPeriod?.let { add("Income Tax & NIC Due This Period" to formatTaxCurrency(it)) }
        pc.cgtDueThisPeriod?.let { add("CGT Due This Period" to formatTaxCurrency(it)) }
        pc.totalIncomeTaxAndNicsAndCgtDueThisPeriod?.let { add("Total Due This Period" to formatTaxCurrency(it)) }
    }
    InfoTable(rows)
}

private fun LazyListScope.previousCalculationItem(
    pc: IndividualCalculation.Calculation.PreviousCalculation
) {
    item {
        SectionCard {
            previousCalculationSection(pc)
        }
    }
}

@Composable
private fun ColumnScope.annualAdjustmentsSection(
    adjustments: List<IndividualCalculation.Inputs.AnnualAdjustment>
) {
    SectionHeader("Annual Adjustments")
    // A missing BSAS ID shows as a dash, so every row keeps four cells and stays aligned with the
    // headers.
    TaxBandTable(
        headers = listOf("Type", "Received", "Applied", "BSAS ID"),
        rows = adjustments.map { a ->
            listOf(
                a.incomeSourceType,
                PeriodUtil.datetime(a.receivedDateTime),
                if (a.applied) "Yes" else "No",
                a.bsasId ?: "—",
            )
        }
    )
}

private fun LazyListScope.annualAdjustmentsItem(
    adjustments: List<IndividualCalculation.Inputs.AnnualAdjustment>
) {
    item {
        SectionCard {
            annualAdjustmentsSection(adjustments)
        }
    }
}

// ---------------------------------------------------------------------------
// CIS contractors
// ---------------------------------------------------------------------------

@Composable
private fun ColumnScope.contractorsSection(
    contractors: List<IndividualCalculation.Inputs.CisContractor>
) {
    SectionHeader("Construction Industry Scheme")
    contractors.forEachIndexed { idx, c ->
        val label = c.contractorName ?: c.employerRef
        // When the contractor name is null, the employer reference is used as the heading instead.
        TaxCalcSubSectionHeader(label)
        InfoTable(buildList {
            add("Employer Ref" to c.employerRef)
            c.contractorName?.let { add("Contractor Name" to it) }
        })
        // The period table is left out when a contractor has no period data, so only its reference
        // rows show.
        c.periodData.takeIf { it.isNotEmpty() }?.let { periods ->
            TaxBandTable(
                headers = listOf("Period", "Source", "Deduction"),
                rows = periods.map { p ->
                    listOf(
                        PeriodUtil.period(p.deductionFromDate, p.deductionToDate),
                        p.source,
                        formatTaxCurrency(p.deductionAmount),
                    )
                }
            )
        }
        // Draws a divider only between contractors, never after the last one, so the card doesn't
        // end on a stray rule. An empty list draws nothing here.
        if (idx < contractors.lastIndex)
            HorizontalDivider(thickness = 0.5.dp, color = MaterialTheme.colorScheme.outlineVariant)
    }
}

private fun LazyListScope.contractorsItem(
    contractors: List<IndividualCalculation.Inputs.CisContractor>
) {
    // The whole section is one lazy item, so the list composes and scrolls it as a single unit.
    item {
        SectionCard {
            contractorsSection(contractors)
        }
    }
}

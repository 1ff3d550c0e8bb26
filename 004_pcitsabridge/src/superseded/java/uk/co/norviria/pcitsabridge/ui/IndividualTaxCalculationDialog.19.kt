/*
 * Each function adds exactly one lazy item that wraps its content in a SectionCard, so a caller
 * controls which sections appear by calling or skipping these functions. Single values become
 * label and value pairs for InfoTable, and lists become rows of strings for TaxBandTable. Currency
 * goes through formatTaxCurrency and dates go through PeriodUtil before they are shown.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import uk.co.norviria.pcitsabridge.data.IndividualCalculation.Calculation.EndOfYearEstimate
import uk.co.norviria.pcitsabridge.data.IndividualCalculation.Calculation.PreviousCalculation
import uk.co.norviria.pcitsabridge.data.IndividualCalculation.Inputs.AnnualAdjustment
import uk.co.norviria.pcitsabridge.data.IndividualCalculation.Inputs.CisContractor
import uk.co.norviria.util.PeriodUtil

// Lazy items and section bodies for the end-of-year estimate, previous calculation,
// annual adjustments and construction industry scheme sections of the dialog.
private fun LazyListScope.endOfYearEstimateItem(eoy: EndOfYearEstimate) {
    // The card's layout comes from endOfYearEstimateSection, so this function only places that
    // body in the list.
    item { SectionCard { endOfYearEstimateSection(eoy) } }
}

// ── Previous calculation ──

private fun LazyListScope.previousCalculationItem(pc: PreviousCalculation) {
    item { SectionCard {
        SectionHeader("Previous Calculation")
        // listOfNotNull drops each field that is null, so a previous calculation with only an ID
        // shows a one-row table. The order of the pairs here is the order of the rows.
        InfoTable(listOfNotNull(
            pc.calculationId?.let { "Calculation ID" to it },
            pc.calculationTimestamp?.let { "Calculated" to PeriodUtil.datetime(it) },
            pc.totalIncomeTaxAndNicsDue?.let { "Total Income Tax & NICs Due" to formatTaxCurrency(it) },
            pc.cgtTaxDue?.let { "CGT Tax Due" to formatTaxCurrency(it) },
            pc.totalIncomeTaxAndNicsAndCgtDue?.let { "Total Income Tax, NICs & CGT Due" to formatTaxCurrency(it) },
            pc.incomeTaxNicDueThisPeriod?.let { "Income Tax & NIC Due This Period" to formatTaxCurrency(it) },
            pc.cgtDueThisPeriod?.let { "CGT Due This Period" to formatTaxCurrency(it) },
            pc.totalIncomeTaxAndNicsAndCgtDueThisPeriod?.let { "Total Due This Period" to formatTaxCurrency(it) }
        ))
    } }
}

// ── Annual adjustments ──

private fun LazyListScope.annualAdjustmentsItem(adjustments: List<AnnualAdjustment>) {
    item { SectionCard {
        SectionHeader("Annual Adjustments")
        // Each adjustment becomes one row of four strings that lines up with the four headers. The
        // applied flag shows as Yes or No, and a missing BSAS ID shows a dash.
        TaxBandTable(
            headers = listOf("Type", "Received", "Applied", "BSAS ID"),
            rows = adjustments.map { aa ->
                listOf(aa.incomeSourceType, PeriodUtil.datetime(aa.receivedDateTime),
                    if (aa.applied) "Yes" else "No", aa.bsasId ?: "—")
            }
        )
    } }
}

// ── Construction Industry Scheme ──

private fun LazyListScope.constructionIndustryItem(contractors: List<CisContractor>) {
    item { SectionCard {
        SectionHeader("Construction Industry Scheme")
        // Each contractor is headed by its name, or by its employer reference when the name is
        // null.
        contractors.forEachIndexed { idx, cis ->
            TaxCalcSubSectionHeader(cis.contractorName ?: cis.employerRef)
            InfoTable(listOfNotNull(
                "Employer Ref" to cis.employerRef,
                cis.contractorName?.let { "Contractor Name" to it }
            ))
            // The period table is skipped when a contractor has no period data, so no headers are
            // drawn without rows.
            cis.periodData.takeIf { it.isNotEmpty() }?.let { periods ->
                TaxBandTable(
                    headers = listOf("Period", "Source", "Deduction"),
                    rows = periods.map { pd ->
                        listOf(PeriodUtil.period(pd.deductionFromDate, pd.deductionToDate),
                            pd.source, formatTaxCurrency(pd.deductionAmount))
                    }
                )
            }
            // Dividers appear only between contractors. With three contractors, lastIndex is 2, so
            // a divider follows indexes 0 and 1 but not 2.
            if (idx < contractors.lastIndex) HorizontalDivider(thickness = 0.5.dp, color = Color.LightGray)
        }
    } }
}

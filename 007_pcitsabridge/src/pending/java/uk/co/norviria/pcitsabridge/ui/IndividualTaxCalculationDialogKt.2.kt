package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import uk.co.norviria.pcitsabridge.data.IndividualCalculation
import uk.co.norviria.util.PeriodUtil

// ── Item composables ──────────────────────────────────────────────────────────

@Composable
private fun LazyItemScope.stateBenefitsIncomeItem(sbi: IndividualCalculation.Calculation.StateBenefitsIncome) {
    SectionCard {
        SectionHeader("State Benefits Income")
        // Null fields are left out rather than shown blank; if all three are null the table gets
        // an empty list.
        val rows = buildList {
            sbi.totalStateBenefitsIncome?.let { add("Total State Benefits Income" to formatTaxCurrency(it)) }
            sbi.totalStateBenefitsTaxPaid?.let { add("Total State Benefits Tax Paid" to formatTaxCurrency(it)) }
            sbi.totalStateBenefitsIncomeExcStatePensionLumpSum?.let { add("State Benefits Income (excl. State Pension Lump Sum)" to formatTaxCurrency(it)) }
        }
        InfoTable(rows)
    }
}

@Composable
private fun LazyItemScope.employmentAndPensionsIncomeItem(epi: IndividualCalculation.Calculation.EmploymentAndPensionsIncome) {
    SectionCard {
        SectionHeader("Employment & Pensions Income")
        val summaryRows = buildList {
            epi.totalPayeEmploymentAndLumpSumIncome?.let { add("Total PAYE Employment & Lump Sum Income" to formatTaxCurrency(it)) }
            epi.totalOccupationalPensionIncome?.let { add("Total Occupational Pension Income" to formatTaxCurrency(it)) }
            epi.totalBenefitsInKind?.let { add("Total Benefits in Kind" to formatTaxCurrency(it)) }
            epi.tipsIncome?.let { add("Tips Income" to formatTaxCurrency(it)) }
        }
        InfoTable(summaryRows)

        // An empty detail list counts as absent, so the "Employment Details" header never shows
        // with no tables under it.
        val details = epi.employmentAndPensionsIncomeDetail?.takeIf { it.isNotEmpty() }
        if (details != null) {
            TaxCalcSubSectionHeader("Employment Details")
            // Each employment gets its own table in list order, with the index used only to place
            // dividers.
            details.forEachIndexed { idx, d ->
                val dRows = buildList {
                    d.employerName?.let { add("Employer" to it) }
                    d.employerRef?.let { add("Employer Ref" to it) }
                    // Yes/No appears only when the flag is present; a null flag drops the row
                    // instead of reading as "No".
                    d.occupationalPension?.let { add("Occupational Pension" to (if (it) "Yes" else "No")) }
                    d.source?.let { add("Source" to it) }
                    d.startDate?.let { add("Start Date" to PeriodUtil.date(it)) }
                    d.dateEmploymentEnded?.let { add("End Date" to PeriodUtil.date(it)) }
                    d.taxablePayToDate?.let { add("Taxable Pay to Date" to formatTaxCurrency(it)) }
                    d.totalTaxToDate?.let { add("Total Tax to Date" to formatTaxCurrency(it)) }
                    d.offPayrollWorker?.let { add("Off-Payroll Worker" to (if (it) "Yes" else "No")) }
                    d.disguisedRemuneration?.let { add("Disguised Remuneration" to (if (it) "Yes" else "No")) }
                }
                InfoTable(dRows)
                // Separator between employments, not after the last one
                if (idx < details.lastIndex) {
                    HorizontalDivider(thickness = 0.5.dp, color = MaterialTheme.colorScheme.outlineVariant)
                }
            }
        }
    }
}

@Composable
private fun LazyItemScope.partnerIncomeItem(value: Double) {
    SectionCard {
        SectionHeader("Partner Income")
        InfoTable(listOf("Total Partner Income" to formatTaxCurrency(value)))
    }
}

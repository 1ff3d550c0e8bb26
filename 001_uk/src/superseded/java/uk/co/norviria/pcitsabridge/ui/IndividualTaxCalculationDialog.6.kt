/*
 * Renders three income sections of an individual tax calculation as labelled tables: state
 * benefits, employment and pensions, and partner income. Each ColumnScope section writes a header
 * and then builds a list of label-to-text pairs for InfoTable. A row is added only when its field
 * is non-null, so a missing figure produces no row rather than an empty one. Each LazyItemScope
 * wrapper places its section inside a SectionCard, so the section can sit as one item in a lazy
 * list. Amounts are formatted with formatTaxCurrency, and dates with PeriodUtil.date.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import uk.co.norviria.pcitsabridge.data.IndividualCalculation
import uk.co.norviria.util.PeriodUtil

@Composable
private fun ColumnScope.StateBenefitsIncomeSection(sbi: IndividualCalculation.Calculation.StateBenefitsIncome) {
    SectionHeader("State Benefits Income")
    // If every field is null, the built list is empty, so InfoTable receives no rows while the
    // header above it still shows.
    InfoTable(buildList {
        sbi.totalStateBenefitsIncome?.let { add("Total State Benefits Income" to formatTaxCurrency(it)) }
        sbi.totalStateBenefitsTaxPaid?.let { add("Total State Benefits Tax Paid" to formatTaxCurrency(it)) }
        sbi.totalStateBenefitsIncomeExcStatePensionLumpSum?.let { add("State Benefits Income (excl. State Pension Lump Sum)" to formatTaxCurrency(it)) }
    })
}

@Composable
private fun LazyItemScope.StateBenefitsIncomeItem(sbi: IndividualCalculation.Calculation.StateBenefitsIncome) {
    SectionCard {
        StateBenefitsIncomeSection(sbi)
    }
}

@Composable
private fun ColumnScope.EmploymentAndPensionsSection(epi: IndividualCalculation.Calculation.EmploymentAndPensionsIncome) {
    SectionHeader("Employment & Pensions Income")
    InfoTable(buildList {
        epi.totalPayeEmploymentAndLumpSumIncome?.let { add("Total PAYE Employment & Lump Sum Income" to formatTaxCurrency(it)) }
        epi.totalOccupationalPensionIncome?.let { add("Total Occupational Pension Income" to formatTaxCurrency(it)) }
        epi.totalBenefitsInKind?.let { add("Total Benefits in Kind" to formatTaxCurrency(it)) }
        epi.tipsIncome?.let { add("Tips Income" to formatTaxCurrency(it)) }
    })
    // The sub-header and the per-employment tables appear only when the detail list exists and
    // holds at least one entry, so an empty list is handled the same as null.
    epi.employmentAndPensionsIncomeDetail?.takeIf { it.isNotEmpty() }?.let { details ->
        TaxCalcSubSectionHeader("Employment Details")
        details.forEachIndexed { idx, d ->
            InfoTable(buildList {
                d.employerName?.let { add("Employer" to it) }
                d.employerRef?.let { add("Employer Ref" to it) }
                // Boolean flags are shown as Yes or No, and a null flag leaves the row out instead
                // of implying No.
                d.occupationalPension?.let { add("Occupational Pension" to if (it) "Yes" else "No") }
                d.source?.let { add("Source" to it) }
                d.startDate?.let { add("Start Date" to PeriodUtil.date(it)) }
                d.dateEmploymentEnded?.let { add("End Date" to PeriodUtil.date(it)) }
                d.taxablePayToDate?.let { add("Taxable Pay to Date" to formatTaxCurrency(it)) }
                d.totalTaxToDate?.let { add("Total Tax to Date" to formatTaxCurrency(it)) }
                d.offPayrollWorker?.let { add("Off-Payroll Worker" to if (it) "Yes" else "No") }
                d.disguisedRemuneration?.let { add("Disguised Remuneration" to if (it) "Yes" else "No") }
            })
            // Separate consecutive employments, but not after the last one
            if (idx < details.lastIndex) HorizontalDivider(thickness = 0.5.dp, color = Color.LightGray)
        }
    }
}

@Composable
private fun LazyItemScope.EmploymentAndPensionsItem(epi: IndividualCalculation.Calculation.EmploymentAndPensionsIncome) {
    SectionCard {
        EmploymentAndPensionsSection(epi)
    }
}

@Composable
private fun ColumnScope.PartnerIncomeSection(v: Double) {
    SectionHeader("Partner Income")
    InfoTable(listOf("Total Partner Income" to formatTaxCurrency(v)))
}

@Composable
private fun LazyItemScope.PartnerIncomeItem(v: Double) {
    SectionCard {
        PartnerIncomeSection(v)
    }
}

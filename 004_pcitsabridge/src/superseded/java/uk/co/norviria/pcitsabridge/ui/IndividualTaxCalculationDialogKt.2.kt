/*
 * Renders two sections of an individual tax calculation as cards for lazy list items: employment
 * and pensions income, and partner income. Each card holds a header and InfoTable rows of
 * label/value pairs, with currency shown via formatTaxCurrency and dates via PeriodUtil.date. Both
 * functions are private extensions on LazyItemScope, so only this file can call them, from inside
 * a lazy list item.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import uk.co.norviria.pcitsabridge.data.IndividualCalculation
import uk.co.norviria.util.PeriodUtil

// Card with the employment and pensions income totals, followed by one table per employment.
@Composable
private fun LazyItemScope.employmentAndPensionsItem(
    epi: IndividualCalculation.Calculation.EmploymentAndPensionsIncome,
) {
    SectionCard {
        SectionHeader("Employment & Pensions Income")

        // A total becomes a row only when it is non-null, so the table can be empty. The order of
        // the adds sets the row order.
        val fields = buildList {
            epi.totalPayeEmploymentAndLumpSumIncome?.let { add("Total PAYE Employment & Lump Sum Income" to formatTaxCurrency(it)) }
            epi.totalOccupationalPensionIncome?.let { add("Total Occupational Pension Income" to formatTaxCurrency(it)) }
            epi.totalBenefitsInKind?.let { add("Total Benefits in Kind" to formatTaxCurrency(it)) }
            epi.tipsIncome?.let { add("Tips Income" to formatTaxCurrency(it)) }
        }
        InfoTable(fields)

        // A null or empty detail list shows no "Employment Details" heading and no per-employment
        // tables.
        epi.employmentAndPensionsIncomeDetail
            ?.takeIf { it.isNotEmpty() }
            ?.also { details ->
                TaxCalcSubSectionHeader("Employment Details")
                details.forEachIndexed { index, detail ->
                    val detailFields = buildList {
                        detail.employerName?.let { add("Employer" to it) }
                        detail.employerRef?.let { add("Employer Ref" to it) }
                        // Boolean flags render as Yes or No. A null flag is left out rather than
                        // shown as No.
                        detail.occupationalPension?.let { add("Occupational Pension" to if (it) "Yes" else "No") }
                        detail.source?.let { add("Source" to it) }
                        detail.startDate?.let { add("Start Date" to PeriodUtil.date(it)) }
                        detail.dateEmploymentEnded?.let { add("End Date" to PeriodUtil.date(it)) }
                        detail.taxablePayToDate?.let { add("Taxable Pay to Date" to formatTaxCurrency(it)) }
                        detail.totalTaxToDate?.let { add("Total Tax to Date" to formatTaxCurrency(it)) }
                        detail.offPayrollWorker?.let { add("Off-Payroll Worker" to if (it) "Yes" else "No") }
                        detail.disguisedRemuneration?.let { add("Disguised Remuneration" to if (it) "Yes" else "No") }
                    }
                    InfoTable(detailFields)
                    // Divider between employments, not after the last one
                    if (index < details.lastIndex) {
                        HorizontalDivider(thickness = 0.5.dp, color = Color.LightGray)
                    }
                }
            }
    }
}

@Composable
private fun LazyItemScope.partnerIncomeItem(totalPartnerIncome: Double) {
    SectionCard {
        SectionHeader("Partner Income")
        // Partner income always gives exactly one row, since the parameter is a non-null Double.
        InfoTable(listOf(("Total Partner Income" to formatTaxCurrency(totalPartnerIncome))))
    }
}

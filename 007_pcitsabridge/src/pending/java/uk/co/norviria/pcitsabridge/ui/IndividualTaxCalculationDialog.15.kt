package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.lazy.LazyListScope
import uk.co.norviria.pcitsabridge.data.IndividualCalculation
import uk.co.norviria.util.PeriodUtil

// Lazy-list items of IndividualTaxCalculationDialog: the personal information
// section and the metadata-driven section cards.
private fun LazyListScope.personalInformationItem(personal: IndividualCalculation.Inputs.PersonalInformation) {
    item {
        SectionCard {
            SectionHeader("Personal Information")
            // Rows display in insertion order.
            val personalRows = buildList {
                add("Identifier" to personal.identifier)
                add("Tax Regime" to personal.taxRegime)
                // Optional fields add a row only when non-null, so missing data leaves no blank
                // row.
                personal.dateOfBirth?.let            { add("Date of Birth"                  to PeriodUtil.date(it)) }
                personal.statePensionAgeDate?.let    { add("State Pension Age Date"          to PeriodUtil.date(it)) }
                personal.itsaStatus?.let             { add("ITSA Status"                     to it) }
                personal.uniqueTaxpayerReference?.let{ add("UTR"                             to it) }
                personal.marriageAllowance?.let      { add("Marriage Allowance"              to it) }
                personal.class2VoluntaryContributions?.let {
                    // False still adds a row showing "No"; only null omits it.
                    add("Class 2 Voluntary Contributions" to if (it) "Yes" else "No")
                }
                // An empty plan list is skipped like null, so the row only appears when there is
                // at least one plan; labels are joined with ", ".
                personal.studentLoanPlan?.takeIf { it.isNotEmpty() }?.let { plans ->
                    add("Student Loan Plan(s)" to plans.joinToString(", ") { studentLoanPlanLabel(it) })
                }
            }
            InfoTable(personalRows)
        }
    }
}

private fun LazyListScope.metadataItem(meta: IndividualCalculation.Metadata)  { item { SectionCard { metadataSectionContent(meta, this) } } }
private fun LazyListScope.secondItem(meta: IndividualCalculation.Metadata)    { item { SectionCard { secondSectionContent(meta, this) } } }
private fun LazyListScope.thirdItem(meta: IndividualCalculation.Metadata)     { item { SectionCard { thirdSectionContent(meta, this) } } }

/*
 * Two LazyListScope extensions each add one card item to a lazy list: one holds an
 * IndividualCalculation metadata block, the other a label-value table of personal information.
 * Identifier and tax regime always appear, while optional fields get rows only when present, in a
 * fixed order, before the rows go to InfoTable.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.lazy.LazyListScope
import uk.co.norviria.pcitsabridge.data.IndividualCalculation
import uk.co.norviria.util.PeriodUtil

private fun LazyListScope.metadataSection(meta: IndividualCalculation.Metadata) {
    item {
        SectionCard {
            MetadataSectionContent(meta)
        }
    }
}

private fun LazyListScope.personalInformationSection(personal: IndividualCalculation.Inputs.PersonalInformation) {
    item {
        SectionCard {
            SectionHeader("Personal Information")
            val rows = mutableListOf<Pair<String, String>>()
            rows.add("Identifier" to personal.identifier)
            rows.add("Tax Regime" to personal.taxRegime)
            // A null optional field adds no row, so the table's length varies with the data.
            personal.dateOfBirth?.let { date ->
                rows.add("Date of Birth" to PeriodUtil.date(date))
            }
            personal.statePensionAgeDate?.let { date ->
                rows.add("State Pension Age Date" to PeriodUtil.date(date))
            }
            personal.itsaStatus?.let { status ->
                rows.add("ITSA Status" to status)
            }
            personal.uniqueTaxpayerReference?.let { utr ->
                rows.add("UTR" to utr)
            }
            personal.marriageAllowance?.let { ma ->
                rows.add("Marriage Allowance" to ma)
            }
            // The boolean is shown as Yes or No.
            personal.class2VoluntaryContributions?.let { vc ->
                rows.add("Class 2 Voluntary Contributions" to if (vc) "Yes" else "No")
            }
            // An empty list counts as absent, so there is never a blank row. Two plans with types
            // A and B show as "A, B".
            personal.studentLoanPlan?.takeIf { it.isNotEmpty() }?.let { plans ->
                rows.add("Student Loan Plan(s)" to plans.joinToString(", ") { it.type })
            }
            InfoTable(rows)
        }
    }
}

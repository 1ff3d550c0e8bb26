/*
 * Renders sections of an individual tax calculation as cards for a lazy list. Each item function
 * wraps its matching content function in a SectionCard and passes on the card's column receiver.
 * The personal-information content turns the inputs into label/value pairs and hands them to
 * InfoTable.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import uk.co.norviria.pcitsabridge.data.IndividualCalculation
import uk.co.norviria.util.PeriodUtil

@Composable
private fun metadataItem(meta: IndividualCalculation.Metadata, scope: LazyItemScope) {
    SectionCard {
        // `this` is the SectionCard lambda's receiver, which the content functions take as a
        // ColumnScope.
        metadataContent(meta, this)
    }
}

@Composable
private fun summaryItem(meta: IndividualCalculation.Metadata, scope: LazyItemScope) {
    SectionCard {
        summaryContent(meta, this)
    }
}

@Composable
private fun detailsItem(meta: IndividualCalculation.Metadata, scope: LazyItemScope) {
    SectionCard {
        detailsContent(meta, this)
    }
}

@Composable
private fun personalInformationItem(personal: IndividualCalculation.Inputs.PersonalInformation, scope: LazyItemScope) {
    SectionCard {
        personalInformationContent(personal, this)
    }
}

// Optional values only get a row when they are present.
@Composable
private fun personalInformationContent(personal: IndividualCalculation.Inputs.PersonalInformation, scope: ColumnScope) {
    SectionHeader("Personal Information")
    // The list keeps insertion order, so Identifier and Tax Regime always lead and any optional
    // rows follow in this fixed sequence.
    val rows = buildList {
        add("Identifier" to personal.identifier)
        add("Tax Regime" to personal.taxRegime)
        personal.dateOfBirth?.let { add("Date of Birth" to PeriodUtil.date(it)) }
        personal.statePensionAgeDate?.let { add("State Pension Age Date" to PeriodUtil.date(it)) }
        personal.itsaStatus?.let { add("ITSA Status" to it) }
        personal.uniqueTaxpayerReference?.let { add("UTR" to it) }
        personal.marriageAllowance?.let { add("Marriage Allowance" to it) }
        // A null flag adds no row, while false still shows "No".
        personal.class2VoluntaryContributions?.let { add("Class 2 Voluntary Contributions" to (if (it) "Yes" else "No")) }
        // takeIf treats an empty list like null, so neither adds a row; two plans join as "x, y"
        // after formatStudentLoanPlan.
        personal.studentLoanPlan?.takeIf { it.isNotEmpty() }?.let { plans ->
            add("Student Loan Plan(s)" to plans.joinToString(separator = ", ", transform = ::formatStudentLoanPlan))
        }
    }
    InfoTable(rows)
}

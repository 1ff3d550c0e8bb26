/*
 * Renders three parts of an individual tax calculation as read-only tables. Each function turns
 * one data object into label and value pairs, adds a row only when that field is non-null, and
 * passes the list to InfoTable in the order the rows were added. Tax deducted at source and coded
 * out underpayments each get their own SectionCard and are LazyItemScope extensions, so they serve
 * as items of a lazy list. Student loans instead write straight into an enclosing column with no
 * card of its own, showing one sub-table per plan.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import uk.co.norviria.pcitsabridge.data.IndividualCalculation

@Composable
private fun LazyItemScope.taxDeductedAtSourceItem(tds: IndividualCalculation.Calculation.TaxDeductedAtSource) {
    SectionCard {
        SectionHeader("Tax Deducted at Source")
        // The rows keep this fixed order. A null field drops its row rather than showing a blank,
        // so an object whose fields are all null still shows the header, with an empty list passed
        // to InfoTable.
        val rows = buildList {
            tds.bbsi?.let { add("Bank & Building Society Interest" to formatTaxCurrency(it)) }
            tds.ukLandAndProperty?.let { add("UK Land & Property" to formatTaxCurrency(it)) }
            tds.cis?.let { add("CIS" to formatTaxCurrency(it)) }
            tds.securities?.let { add("Securities" to formatTaxCurrency(it)) }
            tds.voidedIsa?.let { add("Voided ISA" to formatTaxCurrency(it)) }
            tds.payeEmployments?.let { add("PAYE Employments" to formatTaxCurrency(it)) }
            tds.occupationalPensions?.let { add("Occupational Pensions" to formatTaxCurrency(it)) }
            tds.stateBenefits?.let { add("State Benefits" to formatTaxCurrency(it)) }
            tds.specialWithholdingTaxOrUkTaxPaid?.let { add("Special Withholding Tax / UK Tax Paid" to formatTaxCurrency(it)) }
            tds.inYearAdjustmentCodedInLaterTaxYear?.let { add("In-Year Adjustment Coded in Later Tax Year" to formatTaxCurrency(it)) }
            tds.taxTakenOffTradingIncome?.let { add("Tax Taken Off Trading Income" to formatTaxCurrency(it)) }
            tds.taxTakenOffPartnerIncome?.let { add("Tax Taken Off Partner Income" to formatTaxCurrency(it)) }
        }
        InfoTable(rows)
    }
}

@Composable
private fun LazyItemScope.codedOutUnderpaymentsItem(cou: IndividualCalculation.Calculation.CodedOutUnderpayments) {
    SectionCard {
        SectionHeader("Coded Out Underpayments")
        // The same null-skipping pattern as above applies here; the totals are shown as given and
        // nothing is summed here.
        val rows = buildList {
            cou.totalPayeUnderpayments?.let { add("Total PAYE Underpayments" to formatTaxCurrency(it)) }
            cou.totalSelfAssessmentUnderpayments?.let { add("Total SA Underpayments" to formatTaxCurrency(it)) }
            cou.totalCollectedSelfAssessmentUnderpayments?.let { add("Total Collected SA Underpayments" to formatTaxCurrency(it)) }
            cou.totalUncollectedSelfAssessmentUnderpayments?.let { add("Total Uncollected SA Underpayments" to formatTaxCurrency(it)) }
        }
        InfoTable(rows)
    }
}

@Composable
private fun ColumnScope.studentLoansSection(loans: List<IndividualCalculation.Calculation.StudentLoan>) {
    // The header is written even when loans is empty, and then nothing follows it.
    SectionHeader("Student Loans")
    // idx is used only for the divider check. With three plans, lastIndex is 2, so dividers follow
    // plans 0 and 1.
    loans.forEachIndexed { idx, loan ->
        TaxCalcSubSectionHeader("Plan ${loan.planType}")
        val rows = buildList {
            loan.studentLoanTotalIncomeAmount?.let { add("Total Income Amount" to formatTaxCurrency(it)) }
            loan.studentLoanChargeableIncomeAmount?.let { add("Chargeable Income Amount" to formatTaxCurrency(it)) }
            loan.studentLoanRepaymentAmount?.let { add("Repayment Amount" to formatTaxCurrency(it)) }
            loan.studentLoanDeductionsFromEmployment?.let { add("Deductions from Employment" to formatTaxCurrency(it)) }
            loan.studentLoanRepaymentAmountNetOfDeductions?.let { add("Repayment Net of Deductions" to formatTaxCurrency(it)) }
            // The threshold uses formatTaxAmount rather than formatTaxCurrency, unlike the other
            // money rows here.
            loan.studentLoanApportionedIncomeThreshold?.let { add("Apportioned Income Threshold" to formatTaxAmount(it)) }
            // The rate is shown as its raw value with a percent sign appended, and no rounding or
            // scaling is done here.
            loan.studentLoanRate?.let { add("Rate" to "$it%") }
            loan.payeIncomeForStudentLoan?.let { add("PAYE Income for Student Loan" to formatTaxCurrency(it)) }
            loan.nonPayeIncomeForStudentLoan?.let { add("Non-PAYE Income for Student Loan" to formatTaxCurrency(it)) }
        }
        InfoTable(rows)
        // Separate plans with a divider, but not after the last one
        if (idx < loans.lastIndex) {
            HorizontalDivider(thickness = 0.5.dp, color = Color.LightGray)
        }
    }
}

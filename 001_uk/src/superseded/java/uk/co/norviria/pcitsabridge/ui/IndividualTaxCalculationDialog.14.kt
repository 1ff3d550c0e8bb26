/*
 * Renders three sections of an individual tax calculation as items in a lazy list. Each function
 * adds one item: a card with a header and a two-column table of label and formatted value. Rows
 * come from the section's nullable fields in a fixed order, and null fields are skipped rather
 * than shown as blanks. The student loan section puts every plan in that one card, each with its
 * own sub-header and table.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import uk.co.norviria.pcitsabridge.data.IndividualCalculation

/**
 * Twelve optional amounts are checked in a fixed order, and each one present becomes a row. If
 * every field is null, InfoTable still gets called, with an empty list.
 */
private fun LazyListScope.taxDeductedAtSourceSection(tds: IndividualCalculation.Calculation.TaxDeductedAtSource) {
    item {
        SectionCard {
            SectionHeader("Tax Deducted at Source")
            // The list is local to the composable lambda, so it is rebuilt on each recomposition
            // instead of being kept between calls.
            val rows = mutableListOf<Pair<String, String>>()
            tds.bbsi?.let { rows.add("Bank & Building Society Interest" to formatTaxCurrency(it)) }
            tds.ukLandAndProperty?.let { rows.add("UK Land & Property" to formatTaxCurrency(it)) }
            tds.cis?.let { rows.add("CIS" to formatTaxCurrency(it)) }
            tds.securities?.let { rows.add("Securities" to formatTaxCurrency(it)) }
            tds.voidedIsa?.let { rows.add("Voided ISA" to formatTaxCurrency(it)) }
            tds.payeEmployments?.let { rows.add("PAYE Employments" to formatTaxCurrency(it)) }
            tds.occupationalPensions?.let { rows.add("Occupational Pensions" to formatTaxCurrency(it)) }
            tds.stateBenefits?.let { rows.add("State Benefits" to formatTaxCurrency(it)) }
            tds.specialWithholdingTaxOrUkTaxPaid?.let { rows.add("Special Withholding Tax / UK Tax Paid" to formatTaxCurrency(it)) }
            tds.inYearAdjustmentCodedInLaterTaxYear?.let { rows.add("In-Year Adjustment Coded in Later Tax Year" to formatTaxCurrency(it)) }
            tds.taxTakenOffTradingIncome?.let { rows.add("Tax Taken Off Trading Income" to formatTaxCurrency(it)) }
            tds.taxTakenOffPartnerIncome?.let { rows.add("Tax Taken Off Partner Income" to formatTaxCurrency(it)) }
            InfoTable(rows)
        }
    }
}

/**
 * Follows the same pattern for the four underpayment totals, so only the totals that are present
 * appear.
 */
private fun LazyListScope.codedOutUnderpaymentsSection(cou: IndividualCalculation.Calculation.CodedOutUnderpayments) {
    item {
        SectionCard {
            SectionHeader("Coded Out Underpayments")
            val rows = mutableListOf<Pair<String, String>>()
            cou.totalPayeUnderpayments?.let { rows.add("Total PAYE Underpayments" to formatTaxCurrency(it)) }
            cou.totalSelfAssessmentUnderpayments?.let { rows.add("Total SA Underpayments" to formatTaxCurrency(it)) }
            cou.totalCollectedSelfAssessmentUnderpayments?.let { rows.add("Total Collected SA Underpayments" to formatTaxCurrency(it)) }
            cou.totalUncollectedSelfAssessmentUnderpayments?.let { rows.add("Total Uncollected SA Underpayments" to formatTaxCurrency(it)) }
            InfoTable(rows)
        }
    }
}

/**
 * All plans share one lazy item, not one item each. An empty list gives a card with only the
 * header.
 */
private fun LazyListScope.studentLoansSection(loans: List<IndividualCalculation.Calculation.StudentLoan>) {
    item {
        SectionCard {
            SectionHeader("Student Loans")
            loans.forEachIndexed { index, loan ->
                TaxCalcSubSectionHeader("Plan ${loan.planType}")
                val rows = mutableListOf<Pair<String, String>>()
                loan.studentLoanTotalIncomeAmount?.let { rows.add("Total Income Amount" to formatTaxCurrency(it)) }
                loan.studentLoanChargeableIncomeAmount?.let { rows.add("Chargeable Income Amount" to formatTaxCurrency(it)) }
                loan.studentLoanRepaymentAmount?.let { rows.add("Repayment Amount" to formatTaxCurrency(it)) }
                loan.studentLoanDeductionsFromEmployment?.let { rows.add("Deductions from Employment" to formatTaxCurrency(it)) }
                loan.studentLoanRepaymentAmountNetOfDeductions?.let { rows.add("Repayment Net of Deductions" to formatTaxCurrency(it)) }
                // Unlike the rows around it, the threshold goes through formatTaxAmount rather
                // than formatTaxCurrency.
                loan.studentLoanApportionedIncomeThreshold?.let { rows.add("Apportioned Income Threshold" to formatTaxAmount(it)) }
                // No formatter is used here: the value's own string form is followed by a percent
                // sign.
                loan.studentLoanRate?.let { rows.add("Rate" to "$it%") }
                loan.payeIncomeForStudentLoan?.let { rows.add("PAYE Income for Student Loan" to formatTaxCurrency(it)) }
                loan.nonPayeIncomeForStudentLoan?.let { rows.add("Non-PAYE Income for Student Loan" to formatTaxCurrency(it)) }
                InfoTable(rows)
                // Divider between plans, not after the last one
                if (index < loans.lastIndex) {
                    HorizontalDivider(thickness = 0.5.dp, color = Color.LightGray)
                }
            }
        }
    }
}

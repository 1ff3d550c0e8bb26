package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import uk.co.norviria.pcitsabridge.data.IndividualCalculation

@Composable
private fun LazyItemScope.TaxDeductedAtSourceItem(
    taxDeductedAtSource: IndividualCalculation.Calculation.TaxDeductedAtSource
) {
    // The card and header are always drawn, even when every amount is null and the row list is
    // empty.
    SectionCard {
        SectionHeader("Tax Deducted at Source")

        // Only amounts that are present get a row
        val rows = buildList {
            // Row order here is the display order, and a zero amount still gets a row because only
            // null is skipped.
            taxDeductedAtSource.bbsi?.let { add("Bank & Building Society Interest" to formatTaxCurrency(it)) }
            taxDeductedAtSource.ukLandAndProperty?.let { add("UK Land & Property" to formatTaxCurrency(it)) }
            taxDeductedAtSource.cis?.let { add("CIS" to formatTaxCurrency(it)) }
            taxDeductedAtSource.securities?.let { add("Securities" to formatTaxCurrency(it)) }
            taxDeductedAtSource.voidedIsa?.let { add("Voided ISA" to formatTaxCurrency(it)) }
            taxDeductedAtSource.payeEmployments?.let { add("PAYE Employments" to formatTaxCurrency(it)) }
            taxDeductedAtSource.occupationalPensions?.let { add("Occupational Pensions" to formatTaxCurrency(it)) }
            taxDeductedAtSource.stateBenefits?.let { add("State Benefits" to formatTaxCurrency(it)) }
            taxDeductedAtSource.specialWithholdingTaxOrUkTaxPaid?.let {
                add("Special Withholding Tax / UK Tax Paid" to formatTaxCurrency(it))
            }
            taxDeductedAtSource.inYearAdjustmentCodedInLaterTaxYear?.let {
                add("In-Year Adjustment Coded in Later Tax Year" to formatTaxCurrency(it))
            }
            taxDeductedAtSource.taxTakenOffTradingIncome?.let {
                add("Tax Taken Off Trading Income" to formatTaxCurrency(it))
            }
            taxDeductedAtSource.taxTakenOffPartnerIncome?.let {
                add("Tax Taken Off Partner Income" to formatTaxCurrency(it))
            }
        }
        InfoTable(rows)

    }
}

@Composable
private fun LazyItemScope.CodedOutUnderpaymentsItem(
    codedOutUnderpayments: IndividualCalculation.Calculation.CodedOutUnderpayments
) {
    // The card and header are always drawn, even when all four totals are null.
    SectionCard {
        SectionHeader("Coded Out Underpayments")
        // Only non-null totals become rows, in the order listed.
        val rows = buildList {
            codedOutUnderpayments.totalPayeUnderpayments?.let { add("Total PAYE Underpayments" to formatTaxCurrency(it)) }
            codedOutUnderpayments.totalSelfAssessmentUnderpayments?.let {
                add(
                    "Total SA Underpayments" to formatTaxCurrency(
                        it
                    )
                )
            }
            codedOutUnderpayments.totalCollectedSelfAssessmentUnderpayments?.let {
                add("Total Collected SA Underpayments" to formatTaxCurrency(it))
            }
            codedOutUnderpayments.totalUncollectedSelfAssessmentUnderpayments?.let {
                add("Total Uncollected SA Underpayments" to formatTaxCurrency(it))
            }
        }
        InfoTable(rows)
    }
}

/**
 * Unlike the other sections, this is not wrapped in a SectionCard, so the caller's column supplies
 * the container.
 */
@Composable
private fun ColumnScope.StudentLoansSection(
    loans: List<IndividualCalculation.Calculation.StudentLoan>
) {
    // The header is drawn even when the list is empty, in which case no plan rows or dividers
    // follow.
    SectionHeader("Student Loans")
    // Plans are shown in list order, each with its own sub-header and table.
    loans.forEachIndexed { idx, loan ->
        TaxCalcSubSectionHeader("Plan ${loan.planType}")
        val rows = buildList {
            loan.studentLoanTotalIncomeAmount?.let { add("Total Income Amount" to formatTaxCurrency(it)) }
            loan.studentLoanChargeableIncomeAmount?.let { add("Chargeable Income Amount" to formatTaxCurrency(it)) }
            loan.studentLoanRepaymentAmount?.let { add("Repayment Amount" to formatTaxCurrency(it)) }
            loan.studentLoanDeductionsFromEmployment?.let { add("Deductions from Employment" to formatTaxCurrency(it)) }
            loan.studentLoanRepaymentAmountNetOfDeductions?.let {
                add("Repayment Net of Deductions" to formatTaxCurrency(it))
            }
            loan.studentLoanApportionedIncomeThreshold?.let {
                add("Apportioned Income Threshold" to formatTaxAmount(it))
            }
            // The rate is printed as stored with a percent sign appended and no scaling, so a
            // value of 9 shows as "9%".
            loan.studentLoanRate?.let { add("Rate" to "$it%") }
            loan.payeIncomeForStudentLoan?.let { add("PAYE Income for Student Loan" to formatTaxCurrency(it)) }
            loan.nonPayeIncomeForStudentLoan?.let { add("Non-PAYE Income for Student Loan" to formatTaxCurrency(it)) }
        }
        InfoTable(rows)
        // Divider between plans, not after the last one
        if (idx < loans.lastIndex) {
            HorizontalDivider(thickness = 0.5.dp, color = MaterialTheme.colorScheme.outlineVariant)
        }
    }
}

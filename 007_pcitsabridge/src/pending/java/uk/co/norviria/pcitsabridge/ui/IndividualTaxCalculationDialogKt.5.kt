package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import uk.co.norviria.pcitsabridge.data.IndividualCalculation.Calculation

/*
 * Composable list items of the tax calculation dialog for allowances and deductions, employment
 * expenses, foreign tax and notional tax, each wrapping its content in a section card.
 */

@Composable
internal fun LazyItemScope.AllowancesAndDeductionsItem(allowancesAndDeductions: Calculation.AllowancesAndDeductions) = SectionCard {
    AllowancesAndDeductionsContent(allowancesAndDeductions)
}

@Composable
internal fun LazyItemScope.EmploymentExpensesItem(employmentExpenses: Calculation.EmploymentExpenses) = SectionCard {
        SectionHeader("Employment Expenses")
        // A null field adds no row, so only amounts present in the calculation are listed, in the
        // order of these calls with the total first.
        val rows = buildList {
            employmentExpenses.totalEmploymentExpenses?.let { add("Total Employment Expenses" to formatTaxCurrency(it)) }
            // A missing detail block drops every breakdown row but keeps the total row when it is
            // present.
            employmentExpenses.employmentExpensesDetail?.let { detail ->
                detail.businessTravelCosts?.let { add("Business Travel Costs" to formatTaxCurrency(it)) }
                detail.jobExpenses?.let { add("Job Expenses" to formatTaxCurrency(it)) }
                detail.flatRateJobExpenses?.let { add("Flat Rate Job Expenses" to formatTaxCurrency(it)) }
                detail.professionalSubscriptions?.let { add("Professional Subscriptions" to formatTaxCurrency(it)) }
                detail.hotelAndMealExpenses?.let { add("Hotel & Meal Expenses" to formatTaxCurrency(it)) }
                detail.otherAndCapitalAllowances?.let { add("Other & Capital Allowances" to formatTaxCurrency(it)) }
                detail.vehicleExpenses?.let { add("Vehicle Expenses" to formatTaxCurrency(it)) }
                detail.mileageAllowanceRelief?.let { add("Mileage Allowance Relief" to formatTaxCurrency(it)) }
            }
        }
        // When every field is null, rows is empty and the card still shows its header.
        InfoTable(rows)
}

/**
 * This item always shows exactly one row because its amount is non-null.
 */
@Composable
private fun LazyItemScope.ForeignTaxItem(amount: Double) = SectionCard {
    SectionHeader("Foreign Tax for FTCR Not Claimed")
    InfoTable(listOf("Foreign Tax on Foreign Employment" to formatTaxCurrency(amount)))
}

@Composable
private fun LazyItemScope.NotionalTaxItem(amount: Double) = SectionCard {
    SectionHeader("Notional Tax")
    InfoTable(listOf("Chargeable Gains" to formatTaxCurrency(amount)))
}

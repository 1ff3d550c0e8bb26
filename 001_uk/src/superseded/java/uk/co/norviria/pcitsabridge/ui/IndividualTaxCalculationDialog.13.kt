/*
 * Renders parts of an individual tax calculation as cards in a lazy list. Each item function wraps
 * its matching ColumnScope section in a SectionCard. Each section draws a SectionHeader and then
 * an InfoTable of label and currency pairs, with every amount formatted by formatTaxCurrency as a
 * Double.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import uk.co.norviria.pcitsabridge.data.IndividualCalculation

// Lazy items and sections of the individual tax calculation dialog for
// allowances and deductions, employment expenses, foreign tax and notional tax.

@Composable
private fun LazyItemScope.allowancesAndDeductionsItem(ad: IndividualCalculation.Calculation.AllowancesAndDeductions) {
    SectionCard { allowancesAndDeductionsSection(ad) }
}

@Composable
private fun LazyItemScope.employmentExpensesItem(ee: IndividualCalculation.Calculation.EmploymentExpenses) {
    SectionCard { employmentExpensesSection(ee) }
}

@Composable
private fun ColumnScope.employmentExpensesSection(
    ee: IndividualCalculation.Calculation.EmploymentExpenses
) {
    SectionHeader("Employment Expenses")
    // Rows are added only for non-null fields, so the table shows just the figures present: the
    // total first, then the detail fields in the order below.
    val items = mutableListOf<Pair<String, String>>()
    ee.totalEmploymentExpenses?.let { items.add("Total Employment Expenses" to formatTaxCurrency(it.toDouble())) }
    // A null detail block adds no detail rows. For example, a total of 500 with only jobExpenses
    // 120 gives two rows, Total Employment Expenses then Job Expenses.
    ee.employmentExpensesDetail?.let { d ->
        d.businessTravelCosts?.let { items.add("Business Travel Costs" to formatTaxCurrency(it.toDouble())) }
        d.jobExpenses?.let { items.add("Job Expenses" to formatTaxCurrency(it.toDouble())) }
        d.flatRateJobExpenses?.let { items.add("Flat Rate Job Expenses" to formatTaxCurrency(it.toDouble())) }
        d.professionalSubscriptions?.let { items.add("Professional Subscriptions" to formatTaxCurrency(it.toDouble())) }
        d.hotelAndMealExpenses?.let { items.add("Hotel & Meal Expenses" to formatTaxCurrency(it.toDouble())) }
        d.otherAndCapitalAllowances?.let { items.add("Other & Capital Allowances" to formatTaxCurrency(it.toDouble())) }
        d.vehicleExpenses?.let { items.add("Vehicle Expenses" to formatTaxCurrency(it.toDouble())) }
        d.mileageAllowanceRelief?.let { items.add("Mileage Allowance Relief" to formatTaxCurrency(it.toDouble())) }
    }
    // If every field is null the list is empty, but the header still renders.
    InfoTable(items)
}

@Composable
private fun LazyItemScope.foreignTaxItem(v: Double) {
    SectionCard { foreignTaxSection(v) }
}

@Composable
private fun ColumnScope.foreignTaxSection(
    v: Double
) {
    SectionHeader("Foreign Tax for FTCR Not Claimed")
    // A single fixed row; the caller passes a non-null amount, so nothing here handles null.
    InfoTable(listOf("Foreign Tax on Foreign Employment" to formatTaxCurrency(v)))
}

@Composable
private fun LazyItemScope.notionalTaxItem(v: Double) {
    SectionCard { notionalTaxSection(v) }
}

@Composable
private fun ColumnScope.notionalTaxSection(
    v: Double
) {
    SectionHeader("Notional Tax")
    // The notional tax amount appears under the Chargeable Gains label.
    InfoTable(listOf("Chargeable Gains" to formatTaxCurrency(v)))
}

/*
 * Composables that show parts of an individual tax calculation as cards. Each Item function wraps
 * its matching Section function in a SectionCard. Each section draws a SectionHeader followed by
 * an InfoTable of label and formatted-amount pairs. The employment expenses section builds its
 * rows from nullable fields, while the foreign tax and notional tax sections always show exactly
 * one row for the amount passed in.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.runtime.Composable
import uk.co.norviria.pcitsabridge.data.IndividualCalculation

@Composable
private fun allowancesAndDeductionsItem(
    ad: IndividualCalculation.Calculation.AllowancesAndDeductions
) = SectionCard { allowancesAndDeductionsSection(ad) }

@Composable
private fun employmentExpensesSection(
    ee: IndividualCalculation.Calculation.EmploymentExpenses
) {
    SectionHeader("Employment Expenses")
    // Only non-null fields become rows, and the order of the add calls is the display order. If
    // every field is null, the header still appears above an empty table.
    val items = buildList {
        ee.totalEmploymentExpenses?.let { add("Total Employment Expenses" to formatTaxCurrency(it)) }
        // Detail rows come after the total and are all skipped when the detail object is null.
        ee.employmentExpensesDetail?.let { d ->
            d.businessTravelCosts?.let { add("Business Travel Costs" to formatTaxCurrency(it)) }
            d.jobExpenses?.let { add("Job Expenses" to formatTaxCurrency(it)) }
            d.flatRateJobExpenses?.let { add("Flat Rate Job Expenses" to formatTaxCurrency(it)) }
            d.professionalSubscriptions?.let { add("Professional Subscriptions" to formatTaxCurrency(it)) }
            d.hotelAndMealExpenses?.let { add("Hotel & Meal Expenses" to formatTaxCurrency(it)) }
            d.otherAndCapitalAllowances?.let { add("Other & Capital Allowances" to formatTaxCurrency(it)) }
            d.vehicleExpenses?.let { add("Vehicle Expenses" to formatTaxCurrency(it)) }
            d.mileageAllowanceRelief?.let { add("Mileage Allowance Relief" to formatTaxCurrency(it)) }
        }
    }
    InfoTable(items)
}

@Composable
private fun employmentExpensesItem(
    ee: IndividualCalculation.Calculation.EmploymentExpenses
) = SectionCard { employmentExpensesSection(ee) }

@Composable
private fun foreignTaxSection(
    amount: Double
) {
    SectionHeader("Foreign Tax for FTCR Not Claimed")
    InfoTable(listOf("Foreign Tax on Foreign Employment" to formatTaxCurrency(amount)))
}

@Composable
private fun foreignTaxItem(
    amount: Double
) = SectionCard { foreignTaxSection(amount) }

@Composable
private fun notionalTaxSection(
    amount: Double
) {
    SectionHeader("Notional Tax")
    InfoTable(listOf("Chargeable Gains" to formatTaxCurrency(amount)))
}

@Composable
private fun notionalTaxItem(
    amount: Double
) = SectionCard { notionalTaxSection(amount) }

package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import uk.co.norviria.pcitsabridge.data.IndividualCalculation
import uk.co.norviria.pcitsabridge.data.IndividualCalculation.Calculation.TaxCalculation.IncomeTax.IncomeTaxComponent

// Income tax summary table; optional figures are listed only when present.
@Composable
private fun ColumnScope.incomeTaxDetails(incomeTax: IndividualCalculation.Calculation.TaxCalculation.IncomeTax) {
    SectionHeader("Income Tax")
    InfoTable(buildList {
        // The first three rows are income figures and go through formatTaxAmount; the tax rows
        // from here on use formatTaxCurrency.
        add("Total Income Received" to formatTaxAmount(incomeTax.totalIncomeReceivedFromAllSources))
        add("Total Allowances & Deductions" to formatTaxAmount(incomeTax.totalAllowancesAndDeductions))
        add("Total Taxable Income" to formatTaxAmount(incomeTax.totalTaxableIncome))
        add("Income Tax Charged" to formatTaxCurrency(incomeTax.incomeTaxCharged))
        // Optional rows keep this fixed order, and a null figure adds no row, so the table can
        // shrink to the four rows above.
        incomeTax.incomeTaxChargedOnTransitionProfits?.let { add("Income Tax on Transition Profits" to formatTaxCurrency(it)) }
        incomeTax.totalReliefs?.let { add("Total Reliefs" to formatTaxCurrency(it)) }
        incomeTax.marriageAllowanceRelief?.let { add("Marriage Allowance Relief" to formatTaxCurrency(it)) }
        incomeTax.incomeTaxDueAfterReliefs?.let { add("Income Tax After Reliefs" to formatTaxCurrency(it)) }
        incomeTax.incomeTaxDueAfterGiftAid?.let { add("Income Tax After Gift Aid" to formatTaxCurrency(it)) }
        incomeTax.giftAidTaxChargeWhereBasicRateDiffers?.let { add("Gift Aid Tax Charge (Basic Rate Difference)" to formatTaxCurrency(it)) }
        incomeTax.highIncomeBenefitCharge?.let { add("High Income Child Benefit Charge" to formatTaxCurrency(it)) }
        incomeTax.totalPensionSavingsTaxCharges?.let { add("Pension Savings Tax Charges" to formatTaxCurrency(it)) }
        incomeTax.statePensionLumpSumCharges?.let { add("State Pension Lump Sum Charges" to formatTaxCurrency(it)) }
        incomeTax.payeUnderpaymentsCodedOut?.let { add("PAYE Underpayments Coded Out" to formatTaxCurrency(it)) }
        // Added last, so when present the total due is always the bottom row.
        incomeTax.totalIncomeTaxDue?.let { add("Total Income Tax Due" to formatTaxCurrency(it)) }
    })
}

@Composable
private fun ColumnScope.payPensionsSection(component: IncomeTaxComponent) {
    IncomeTaxComponentSection("Pay, Pensions & Profit", component)
}

private fun LazyListScope.payPensionsItem(component: IncomeTaxComponent) {
    // Each component is a single item, so its card scrolls as one unit.
    item {
        SectionCard {
            payPensionsSection(component)
        }
    }
}

@Composable
private fun ColumnScope.savingsGainsSection(component: IncomeTaxComponent) {
    IncomeTaxComponentSection(title = "Savings & Gains", component = component)
}

private fun LazyListScope.savingsGainsItem(component: IncomeTaxComponent) {
    item {
        SectionCard {
            savingsGainsSection(component)
        }
    }
}

@Composable
private fun ColumnScope.dividendsSection(component: IncomeTaxComponent) {
    IncomeTaxComponentSection(title = "Dividends", component = component)
}

private fun LazyListScope.dividendsItem(component: IncomeTaxComponent) {
    item {
        SectionCard {
            dividendsSection(component)
        }
    }
}

@Composable
private fun ColumnScope.lumpSumsSection(component: IncomeTaxComponent) {
    IncomeTaxComponentSection(title = "Lump Sums", component = component)
}

private fun LazyListScope.lumpSumsItem(component: IncomeTaxComponent) {
    item {
        SectionCard {
            lumpSumsSection(component)
        }
    }
}

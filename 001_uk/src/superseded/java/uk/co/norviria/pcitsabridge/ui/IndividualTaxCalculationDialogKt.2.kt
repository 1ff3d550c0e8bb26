/*
 * Renders the income tax part of an individual calculation. One composable lays out the headline
 * income tax figures as label and value rows inside a column. Four lazy-list builders each wrap
 * one income tax component in a card under a fixed heading. The breakdown needs a ColumnScope
 * receiver, while the builders extend LazyListScope, so they are called from a lazy list's content
 * block.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import uk.co.norviria.pcitsabridge.data.IndividualCalculation

// Income tax summary table; the optional figures are listed only when present.
@Composable
private fun ColumnScope.IncomeTaxBreakdown(incomeTax: IndividualCalculation.Calculation.TaxCalculation.IncomeTax) {
    SectionHeader("Income Tax")

    // Rows appear in the order they are added. The first four are always present; each later one
    // is skipped when null. For example, with only totalReliefs and totalIncomeTaxDue set, the
    // table has six rows.
    InfoTable(buildList<Pair<String, String>> {
        // The three income totals go through formatTaxAmount, while every charge from Income Tax
        // Charged onward uses formatTaxCurrency.
        add("Total Income Received"  to formatTaxAmount(incomeTax.totalIncomeReceivedFromAllSources))
        add("Total Allowances & Deductions" to formatTaxAmount(incomeTax.totalAllowancesAndDeductions))
        add("Total Taxable Income" to formatTaxAmount(incomeTax.totalTaxableIncome))
        add("Income Tax Charged" to formatTaxCurrency(incomeTax.incomeTaxCharged))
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
        incomeTax.totalIncomeTaxDue?.let { add("Total Income Tax Due" to formatTaxCurrency(it)) }
    })
}

/**
 * This builder is not itself composable. It calls item, whose lambda holds the composable content,
 * so each call adds exactly one entry to the list.
 */
private fun LazyListScope.PayPensionsAndProfitItem(component: IndividualCalculation.Calculation.TaxCalculation.IncomeTax.IncomeTaxComponent) {
    item {
        SectionCard {
            IncomeTaxComponentSection("Pay, Pensions & Profit", component)
        }
    }
}

private fun LazyListScope.SavingsAndGainsItem(component: IndividualCalculation.Calculation.TaxCalculation.IncomeTax.IncomeTaxComponent) {
    item {
        SectionCard {
            IncomeTaxComponentSection("Savings & Gains", component)
        }
    }
}

private fun LazyListScope.DividendsItem(component: IndividualCalculation.Calculation.TaxCalculation.IncomeTax.IncomeTaxComponent) {
    item {
        SectionCard {
            IncomeTaxComponentSection("Dividends", component)
        }
    }
}

/**
 * Like the other three builders, this one differs only in the heading passed to
 * IncomeTaxComponentSection.
 */
private fun LazyListScope.LumpSumsItem(component: IndividualCalculation.Calculation.TaxCalculation.IncomeTax.IncomeTaxComponent) {
    item {
        SectionCard {
            IncomeTaxComponentSection("Lump Sums", component)
        }
    }
}

/*
 * Renders the income tax part of an individual calculation as Compose UI. IncomeTaxSection turns
 * an IncomeTax record into label and value pairs and hands them to InfoTable under a header. Each
 * of the four income bands has two functions. The ColumnScope Content function passes the band's
 * title and component to IncomeTaxComponentSection. The LazyItemScope Item function wraps that
 * content in SectionCard so it can be placed in a lazy list.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import uk.co.norviria.pcitsabridge.data.IndividualCalculation

// Income tax summary; optional figures are only listed when present.
@Composable
private fun ColumnScope.IncomeTaxSection(
    incomeTax: IndividualCalculation.Calculation.TaxCalculation.IncomeTax
) {
    SectionHeader("Income Tax")
    InfoTable(
        buildList {
            // These four rows are always added, in this order. The three income totals use
            // formatTaxAmount while every tax charge uses formatTaxCurrency, so new rows should
            // follow the same split.
            add("Total Income Received" to formatTaxAmount(incomeTax.totalIncomeReceivedFromAllSources))
            add("Total Allowances & Deductions" to formatTaxAmount(incomeTax.totalAllowancesAndDeductions))
            add("Total Taxable Income" to formatTaxAmount(incomeTax.totalTaxableIncome))
            add("Income Tax Charged" to formatTaxCurrency(incomeTax.incomeTaxCharged))

            // Rows appear in the order of the add calls, and a null figure adds nothing, so the
            // table shrinks rather than showing gaps. For example, if only totalReliefs and
            // totalIncomeTaxDue are set, the table has six rows.
            incomeTax.incomeTaxChargedOnTransitionProfits?.let {
                add("Income Tax on Transition Profits" to formatTaxCurrency(it))
            }

            incomeTax.totalReliefs?.let {
                add("Total Reliefs" to formatTaxCurrency(it))
            }

            incomeTax.marriageAllowanceRelief?.let {
                add("Marriage Allowance Relief" to formatTaxCurrency(it))
            }

            incomeTax.incomeTaxDueAfterReliefs?.let {
                add("Income Tax After Reliefs" to formatTaxCurrency(it))
            }

            incomeTax.incomeTaxDueAfterGiftAid?.let {
                add("Income Tax After Gift Aid" to formatTaxCurrency(it))
            }

            incomeTax.giftAidTaxChargeWhereBasicRateDiffers?.let {
                add("Gift Aid Tax Charge (Basic Rate Difference)" to formatTaxCurrency(it))
            }

            incomeTax.highIncomeBenefitCharge?.let {
                add("High Income Child Benefit Charge" to formatTaxCurrency(it))
            }

            incomeTax.totalPensionSavingsTaxCharges?.let {
                add("Pension Savings Tax Charges" to formatTaxCurrency(it))
            }

            incomeTax.statePensionLumpSumCharges?.let {
                add("State Pension Lump Sum Charges" to formatTaxCurrency(it))
            }

            incomeTax.payeUnderpaymentsCodedOut?.let {
                add("PAYE Underpayments Coded Out" to formatTaxCurrency(it))
            }

            // The total due is added last but is still optional, so when it is null the table ends
            // on whichever optional row came before it.
            incomeTax.totalIncomeTaxDue?.let {
                add("Total Income Tax Due" to formatTaxCurrency(it))
            }
        }
    )
}

@Composable
private fun ColumnScope.PayPensionsAndProfitContent(
    component: IndividualCalculation.Calculation.TaxCalculation.IncomeTax.IncomeTaxComponent
) {
    // The title is the only difference between the four bands, because they all render through the
    // same IncomeTaxComponentSection.
    IncomeTaxComponentSection("Pay, Pensions & Profit", component)
}

@Composable
private fun LazyItemScope.PayPensionsAndProfitItem(
    component: IndividualCalculation.Calculation.TaxCalculation.IncomeTax.IncomeTaxComponent
) {
    // SectionCard's content lambda must give a ColumnScope receiver, since the Content function is
    // a ColumnScope extension.
    SectionCard {
        PayPensionsAndProfitContent(component)
    }
}

@Composable
private fun ColumnScope.SavingsAndGainsContent(
    component: IndividualCalculation.Calculation.TaxCalculation.IncomeTax.IncomeTaxComponent
) {
    // Same delegation as the pay band; only the heading differs.
    IncomeTaxComponentSection("Savings & Gains", component)
}

@Composable
private fun LazyItemScope.SavingsAndGainsItem(
    component: IndividualCalculation.Calculation.TaxCalculation.IncomeTax.IncomeTaxComponent
) {
    SectionCard {
        SavingsAndGainsContent(component)
    }
}

@Composable
private fun ColumnScope.DividendsContent(
    component: IndividualCalculation.Calculation.TaxCalculation.IncomeTax.IncomeTaxComponent
) {
    // Dividends reuse the shared component layout with their own title.
    IncomeTaxComponentSection("Dividends", component)
}

@Composable
private fun LazyItemScope.DividendsItem(
    component: IndividualCalculation.Calculation.TaxCalculation.IncomeTax.IncomeTaxComponent
) {
    SectionCard {
        DividendsContent(component)
    }
}

@Composable
private fun ColumnScope.LumpSumsContent(
    component: IndividualCalculation.Calculation.TaxCalculation.IncomeTax.IncomeTaxComponent
) {
    // Lump sums follow the same pattern, and LumpSumsItem wraps this content in a card.
    IncomeTaxComponentSection("Lump Sums", component)
}

@Composable
private fun LazyItemScope.LumpSumsItem(
    component: IndividualCalculation.Calculation.TaxCalculation.IncomeTax.IncomeTaxComponent
) {
    SectionCard {
        LumpSumsContent(component)
    }
}

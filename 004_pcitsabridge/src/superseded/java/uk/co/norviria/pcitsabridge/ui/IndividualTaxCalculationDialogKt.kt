/*
 * Adds one lazy-list item per income section, each wrapping its body in a SectionCard. The
 * chargeable-event and state-benefit bodies draw a SectionHeader, then pass InfoTable a list of
 * label and value pairs. A pair is added only for a non-null field, so rows keep the order they
 * are written in and an absent value leaves no row. The item functions call the composable bodies
 * from inside item's content lambda, where composition takes place.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import uk.co.norviria.pcitsabridge.data.IndividualCalculation

// Lazy-list items of the IndividualTaxCalculationDialog for savings and gains income,
// chargeable event gains income and state benefits income, with the section bodies
// for the last two.

private fun LazyListScope.sgiSectionItem(
    sgi: IndividualCalculation.Calculation.SavingsAndGainsIncome,
) = item {
    SectionCard { sgiSectionContent(sgi) }
}

private fun LazyListScope.cegiSectionItem(
    cegi: IndividualCalculation.Calculation.ChargeableEventGainsIncome,
) = item {
    SectionCard { cegiSectionContent(cegi) }
}

@Composable
private fun ColumnScope.cegiSectionContent(
    cegi: IndividualCalculation.Calculation.ChargeableEventGainsIncome,
) {
    SectionHeader("Chargeable Event Gains Income")
    // Rows are rebuilt on each recomposition. If every field is null the list is empty, yet the
    // header still shows and InfoTable still receives the empty list.
    val rows = buildList {
        cegi.totalOfAllGains?.let        { add(Pair("Total of All Gains",                formatTaxAmount(it))) }
        cegi.totalGainsWithTaxPaid?.let  { add(Pair("Total Gains with Tax Paid",         formatTaxAmount(it))) }
        cegi.totalGainsWithNoTaxPaidAndVoidedIsa?.let {
            add(Pair("Total Gains (No Tax Paid / Voided ISA)", formatTaxAmount(it)))
        }
        cegi.totalForeignGainsOnLifePoliciesTaxPaid?.let {
            add(Pair("Foreign Gains on Life Policies (Tax Paid)", formatTaxAmount(it)))
        }
        cegi.totalForeignGainsOnLifePoliciesNoTaxPaid?.let {
            add(Pair("Foreign Gains on Life Policies (No Tax Paid)", formatTaxAmount(it)))
        }
    }
    InfoTable(rows)
}

private fun LazyListScope.sbiSectionItem(
    sbi: IndividualCalculation.Calculation.StateBenefitsIncome,
) = item {
    SectionCard { sbiSectionContent(sbi) }
}

@Composable
private fun ColumnScope.sbiSectionContent(
    sbi: IndividualCalculation.Calculation.StateBenefitsIncome,
) {
    SectionHeader("State Benefits Income")
    // Same null-skipping pattern as the chargeable-event rows, but the values go through
    // formatTaxCurrency rather than formatTaxAmount.
    val rows = buildList {
        sbi.totalStateBenefitsIncome?.let {
            add(Pair("Total State Benefits Income", formatTaxCurrency(it)))
        }
        sbi.totalStateBenefitsTaxPaid?.let {
            add(Pair("Total State Benefits Tax Paid", formatTaxCurrency(it)))
        }
        sbi.totalStateBenefitsIncomeExcStatePensionLumpSum?.let {
            add(Pair("State Benefits Income (excl. State Pension Lump Sum)", formatTaxCurrency(it)))
        }
    }
    InfoTable(rows)
}

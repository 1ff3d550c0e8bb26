/*
 * Builds the gains on life policies, National Insurance and Class 4 bands sections of the
 * individual tax calculation dialog as column content, and wraps each in a SectionCard for use as
 * a lazy list item. The NIC section turns optional fields into label/value pairs for InfoTable.
 * The bands section turns each band into one four-cell row for TaxBandTable.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import uk.co.norviria.pcitsabridge.data.IndividualCalculation

// Income tax gains and National Insurance contribution sections of the individual tax
// calculation dialog, including the Class 4 bands table.

@Composable
private fun ColumnScope.gainsOnLifePoliciesContent(comp: IndividualCalculation.Calculation.TaxCalculation.IncomeTax.IncomeTaxComponent) {

    // Reuses the generic income tax component layout under a fixed title.
    IncomeTaxComponentSection("Gains on Life Policies", comp)
}

@Composable
private fun ColumnScope.nicsContent(n: IndividualCalculation.Calculation.TaxCalculation.Nics) {
    SectionHeader("National Insurance Contributions")
    // Rows keep insertion order and each optional field adds a row only when non-null, so a null
    // class2Nics or class4Nics drops its whole group; if everything is null InfoTable gets an
    // empty list.
    val rows = buildList {
        n.class2Nics?.let { c2 ->
            add("Class 2 — Under Small Profit Threshold" to if (c2.underSmallProfitThreshold) "Yes" else "No")
            c2.underLowerProfitThreshold?.let {
                add("Class 2 — Under Lower Profit Threshold" to if (it) "Yes" else "No")
            }
            c2.weeklyRate?.let { add("Class 2 Weekly Rate" to formatTaxCurrency(it)) }
            c2.weeks?.let { add("Class 2 Weeks" to it.toString()) }
            c2.amount?.let { add("Class 2 Amount" to formatTaxCurrency(it)) }
        }
        n.class4Nics?.let { c4 ->
            c4.totalIncomeLiableToClass4Charge?.let {
                add("Income Liable to Class 4" to formatTaxAmount(it))
            }
            c4.totalIncomeChargeableToClass4?.let {
                add("Income Chargeable to Class 4" to formatTaxAmount(it))
            }
            // Class 4 total is always listed once class4Nics is present, even when both income
            // figures are absent.
            add("Class 4 Total Amount" to formatTaxCurrency(c4.totalAmount))
        }
        // Total NIC is shown independently of whether either class block exists.
        n.totalNic?.let { add("Total NIC" to formatTaxCurrency(it)) }
    }
    InfoTable(rows)
}

@Composable
private fun ColumnScope.class4BandsContent(bands: List<IndividualCalculation.Calculation.TaxCalculation.Nics.Class4Nics.Nic4Band>) {
    TaxCalcSubSectionHeader("Class 4 NIC Bands")
    val headers = listOf("Band", "Rate", "Income", "Amount")
    val rows = bands.map {
        // Cells follow the header order, and the rate gets a literal percent sign, so a rate of 9
        // shows as "9%".
        listOf(it.name, "${it.rate}%", formatTaxAmount(it.income), formatTaxCurrency(it.amount))
    }
    TaxBandTable(headers, rows)
}

// ── LazyListScope item wrappers ────────────────────────────────────────────────
// Each item wraps its section content in a SectionCard.



@Composable private fun LazyItemScope.incomeTaxItem(
    income: IndividualCalculation.Calculation.TaxCalculation.IncomeTax
) = SectionCard { incomeTaxSectionContent(income) }

/**
 * Each item wrapper only places its content function inside a SectionCard.
 */
@Composable private fun LazyItemScope.gainsOnLifePoliciesItem(
    comp: IndividualCalculation.Calculation.TaxCalculation.IncomeTax.IncomeTaxComponent
) = SectionCard { gainsOnLifePoliciesContent(comp) }

@Composable private fun LazyItemScope.nicsItem(
    n: IndividualCalculation.Calculation.TaxCalculation.Nics
) = SectionCard { nicsContent(n) }

@Composable private fun LazyItemScope.class4BandsItem(
    bands: List<IndividualCalculation.Calculation.TaxCalculation.Nics.Class4Nics.Nic4Band>
) = SectionCard { class4BandsContent(bands) }

package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import uk.co.norviria.pcitsabridge.data.IndividualCalculation.Calculation.TaxCalculation.IncomeTax
import uk.co.norviria.pcitsabridge.data.IndividualCalculation.Calculation.TaxCalculation.IncomeTax.IncomeTaxComponent
import uk.co.norviria.pcitsabridge.data.IndividualCalculation.Calculation.TaxCalculation.Nics
import uk.co.norviria.pcitsabridge.data.IndividualCalculation.Calculation.TaxCalculation.Nics.Class4Nics

@Composable
private fun LazyItemScope.lifePoliciesGainsItem(
    component: IncomeTaxComponent,
) {
    SectionCard {
        IncomeTaxComponentSection("Gains on Life Policies", component)
    }
}

@Composable
private fun LazyItemScope.incomeTaxItem(
    incomeTax: IncomeTax,
) {
    SectionCard {
        incomeTaxSections(incomeTax)
    }
}

@Composable
private fun LazyItemScope.nicsItem(
    nics: Nics,
) {
    SectionCard {
        SectionHeader("National Insurance Contributions")
        // Rows appear in the order they are added. Optional fields add nothing when null, so with
        // no Class 2, no Class 4 and no total the table gets an empty list.
        val items = mutableListOf<Pair<String, String>>()
        nics.class2Nics?.let { c2 ->
            items.add("Class 2 — Under Small Profit Threshold" to if (c2.underSmallProfitThreshold) "Yes" else "No")
            c2.underLowerProfitThreshold?.let { items.add("Class 2 — Under Lower Profit Threshold" to if (it) "Yes" else "No") }
            c2.weeklyRate?.let { items.add("Class 2 Weekly Rate" to formatTaxCurrency(it)) }
            c2.weeks?.let { items.add("Class 2 Weeks" to it.toString()) }
            c2.amount?.let { items.add("Class 2 Amount" to formatTaxCurrency(it)) }
        }
        nics.class4Nics?.let { c4 ->
            c4.totalIncomeLiableToClass4Charge?.let { items.add("Income Liable to Class 4" to formatTaxAmount(it)) }
            c4.totalIncomeChargeableToClass4?.let { items.add("Income Chargeable to Class 4" to formatTaxAmount(it)) }
            // The total is always shown when Class 4 is present, even if both income figures are
            // null.
            items.add("Class 4 Total Amount" to formatTaxCurrency(c4.totalAmount))
        }
        nics.totalNic?.let { items.add("Total NIC" to formatTaxCurrency(it)) }
        InfoTable(items)
    }
}

@Composable
private fun LazyItemScope.classFourBandsItem(
    bands: List<Class4Nics.Nic4Band>,
) {
    SectionCard {
        TaxCalcSubSectionHeader("Class 4 NIC Bands")
        val headers = listOf("Band", "Rate", "Income", "Amount")
        val rows =
            bands.map { b ->
                listOf(b.name, "${b.rate}%", formatTaxAmount(b.income), formatTaxCurrency(b.amount))
            }
        TaxBandTable(headers, rows)
    }
}

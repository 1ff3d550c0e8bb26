/*
 * Renders sections of an individual tax calculation as lazy-list items, each inside a SectionCard.
 * Income tax and life-policy gains are handed to shared section composables. NIC figures become
 * label/value pairs for InfoTable, and Class 4 bands become rows for TaxBandTable.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import uk.co.norviria.pcitsabridge.data.IndividualCalculation.Calculation.TaxCalculation.IncomeTax
import uk.co.norviria.pcitsabridge.data.IndividualCalculation.Calculation.TaxCalculation.Nics

@Composable
private fun LazyItemScope.incomeTaxItem(incomeTax: IncomeTax) {
    SectionCard {
        IncomeTaxSection(incomeTax = incomeTax)
    }
}

@Composable
private fun LazyItemScope.gainsOnLifePoliciesItem(comp: IncomeTax.IncomeTaxComponent) {
    SectionCard {
        IncomeTaxComponentSection("Gains on Life Policies", comp)
    }
}

@Composable
private fun LazyItemScope.nicsItem(nics: Nics) {
    SectionCard {
        SectionHeader("National Insurance Contributions")
        // Rows keep a fixed order: Class 2, then Class 4, then the total. A null group or field
        // drops only its own rows, so a Nics with everything null passes an empty list.
        val rows = buildList {
            nics.class2Nics?.let { c2 ->
                add("Class 2 \u2014 Under Small Profit Threshold" to if (c2.underSmallProfitThreshold) "Yes" else "No")
                c2.underLowerProfitThreshold?.let {
                    add("Class 2 \u2014 Under Lower Profit Threshold" to if (it) "Yes" else "No")
                }
                c2.weeklyRate?.let { add("Class 2 Weekly Rate" to formatTaxCurrency(it)) }
                c2.weeks?.let { add("Class 2 Weeks" to it.toString()) }
                c2.amount?.let { add("Class 2 Amount" to formatTaxCurrency(it)) }
            }
            nics.class4Nics?.let { c4 ->
                c4.totalIncomeLiableToClass4Charge?.let { add("Income Liable to Class 4" to formatTaxAmount(it)) }
                c4.totalIncomeChargeableToClass4?.let { add("Income Chargeable to Class 4" to formatTaxAmount(it)) }
                // Always present whenever Class 4 data exists, unlike the two income figures
                // above.
                add("Class 4 Total Amount" to formatTaxCurrency(c4.totalAmount))
            }
            nics.totalNic?.let { add("Total NIC" to formatTaxCurrency(it)) }
        }
        InfoTable(rows)
    }
}

@Composable
private fun LazyItemScope.class4BandsItem(bands: List<Nics.Class4Nics.Nic4Band>) {
    SectionCard {
        TaxCalcSubSectionHeader("Class 4 NIC Bands")
        val headers = listOf("Band", "Rate", "Income", "Amount")
        // Gives one row per band in list order, matching the four headers; the rate is its string
        // form plus "%".
        val rows = bands.map { b ->
            listOf(b.name, "${b.rate}%", formatTaxAmount(b.income), formatTaxCurrency(b.amount))
        }
        TaxBandTable(headers = headers, rows = rows)
    }
}

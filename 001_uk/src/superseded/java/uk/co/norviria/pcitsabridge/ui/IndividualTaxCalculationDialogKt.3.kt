/*
 * Renders the capital gains tax part of an individual tax calculation as a header followed by
 * label/value tables inside a Compose column. A main table comes first. Up to three sub-sections
 * follow (business asset disposals, residential property, other gains), and each is drawn only
 * when its object is non-null. Every row pairs a label with a formatted string and goes to
 * InfoTable, while the two band lists use four-column TaxBandTable tables. Because the function
 * extends ColumnScope, the pieces stack vertically in the order written.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import uk.co.norviria.pcitsabridge.data.IndividualCalculation

// Lays out the capital gains tax figures, with sub-sections for business asset
// disposals, residential property and other gains.
@Composable
private fun ColumnScope.capitalGainsTaxSection(cg: IndividualCalculation.Calculation.TaxCalculation.CapitalGainsTax) {
    SectionHeader("Capital Gains Tax")
    // The first four rows are always present, and each later row is added only when its value is
    // non-null. The table therefore has four to eleven rows, always in this fixed order.
    val rows = buildList {
        add("Total Capital Gains Income" to formatTaxCurrency(cg.totalCapitalGainsIncome))
        add("Annual Exemption Amount" to formatTaxCurrency(cg.annualExemptionAmount))
        add("Total Taxable Gains" to formatTaxCurrency(cg.totalTaxableGains))
        add("Capital Gains Tax Due" to formatTaxCurrency(cg.capitalGainsTaxDue))
        cg.capitalGainsTaxAmount?.let { add("Capital Gains Tax Amount" to formatTaxCurrency(it)) }
        cg.adjustments?.let { add("Adjustments" to formatTaxCurrency(it)) }
        cg.adjustedCapitalGainsTax?.let { add("Adjusted Capital Gains Tax" to formatTaxCurrency(it)) }
        cg.foreignTaxCreditRelief?.let { add("Foreign Tax Credit Relief" to formatTaxCurrency(it)) }
        cg.capitalGainsTaxAfterFTCR?.let { add("Capital Gains Tax After FTCR" to formatTaxCurrency(it)) }
        cg.taxOnGainsAlreadyPaid?.let { add("Tax on Gains Already Paid" to formatTaxCurrency(it)) }
        cg.capitalGainsOverpaid?.let { add("Capital Gains Overpaid" to formatTaxCurrency(it)) }
    }
    InfoTable(rows)

    // A null sub-section adds neither its header nor its table. A non-null one whose fields are
    // all null still shows its header above an empty row list.
    cg.businessAssetsDisposalsAndInvestorsRel?.let { b ->
        TaxCalcSubSectionHeader("Business Assets Disposals & Investors Relief")
        val bRows = buildList {
            b.gainsIncome?.let { add("Gains Income" to formatTaxCurrency(it)) }
            b.lossesBroughtForward?.let { add("Losses Brought Forward" to formatTaxCurrency(it)) }
            b.lossesArisingThisYear?.let { add("Losses Arising This Year" to formatTaxCurrency(it)) }
            b.gainsAfterLosses?.let { add("Gains After Losses" to formatTaxCurrency(it)) }
            b.annualExemptionAmount?.let { add("Annual Exemption Amount" to formatTaxCurrency(it)) }
            b.taxableGains?.let { add("Taxable Gains" to formatTaxCurrency(it)) }
            // The rate is written as is with a percent sign rather than passed to the currency
            // formatter, so a rate of 20 reads "20%".
            b.rate?.let { add("Rate" to "$it%") }
            b.taxAmount?.let { add("Tax Amount" to formatTaxCurrency(it)) }
        }
        InfoTable(bRows)
    }

    cg.residentialPropertyAndCarriedInterest?.let { r ->
        TaxCalcSubSectionHeader("Residential Property & Carried Interest")
        val rRows = buildList {
            r.gainsIncome?.let { add("Gains Income" to formatTaxCurrency(it)) }
            r.lossesBroughtForward?.let { add("Losses Brought Forward" to formatTaxCurrency(it)) }
            r.lossesArisingThisYear?.let { add("Losses Arising This Year" to formatTaxCurrency(it)) }
            r.gainsAfterLosses?.let { add("Gains After Losses" to formatTaxCurrency(it)) }
            r.annualExemptionAmount?.let { add("Annual Exemption Amount" to formatTaxCurrency(it)) }
            r.taxableGains?.let { add("Taxable Gains" to formatTaxCurrency(it)) }
            r.totalTaxAmount?.let { add("Total Tax Amount" to formatTaxCurrency(it)) }
        }
        InfoTable(rRows)
        // takeIf turns an empty band list into null, so a null list and an empty list both skip
        // the spacer and the band table.
        r.cgtTaxBands?.takeIf { it.isNotEmpty() }?.let { bands ->
            Spacer(Modifier.height(4.dp))
            // The header list and each mapped row share the same four-column order: band name,
            // rate with percent sign, income, tax amount.
            TaxBandTable(
                listOf("Band", "Rate", "Income", "Tax Amount"),
                bands.map { listOf(it.name, "${it.rate}%", formatTaxCurrency(it.income), formatTaxCurrency(it.taxAmount)) }
            )
        }
    }

    // Other gains has two rows the other sub-sections lack, attributed gains and net gains, which
    // sit between gains after losses and the annual exemption.
    cg.otherGains?.let { o ->
        TaxCalcSubSectionHeader("Other Gains")
        val oRows = buildList {
            o.gainsIncome?.let { add("Gains Income" to formatTaxCurrency(it)) }
            o.lossesBroughtForward?.let { add("Losses Brought Forward" to formatTaxCurrency(it)) }
            o.lossesArisingThisYear?.let { add("Losses Arising This Year" to formatTaxCurrency(it)) }
            o.gainsAfterLosses?.let { add("Gains After Losses" to formatTaxCurrency(it)) }
            o.attributedGains?.let { add("Attributed Gains" to formatTaxCurrency(it)) }
            o.netGains?.let { add("Net Gains" to formatTaxCurrency(it)) }
            o.annualExemptionAmount?.let { add("Annual Exemption Amount" to formatTaxCurrency(it)) }
            o.taxableGains?.let { add("Taxable Gains" to formatTaxCurrency(it)) }
            o.totalTaxAmount?.let { add("Total Tax Amount" to formatTaxCurrency(it)) }
        }
        InfoTable(oRows)
        // The 4 dp spacer and band table appear only when at least one band exists, as with the
        // residential bands.
        o.cgtTaxBands?.takeIf { it.isNotEmpty() }?.let { bands ->
            Spacer(Modifier.height(4.dp))
            TaxBandTable(
                listOf("Band", "Rate", "Income", "Tax Amount"),
                bands.map { listOf(it.name, "${it.rate}%", formatTaxCurrency(it.income), formatTaxCurrency(it.taxAmount)) }
            )
        }
    }
}

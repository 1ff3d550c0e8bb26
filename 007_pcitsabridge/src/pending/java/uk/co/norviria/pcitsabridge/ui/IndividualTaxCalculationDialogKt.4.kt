package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import uk.co.norviria.pcitsabridge.data.IndividualCalculation

// Capital gains tax section of the individual tax calculation dialog: lists the capital gains
// figures, then the sub-sections for each kind of gain, with their tax bands where present.
@Composable
private fun ColumnScope.CapitalGainsTaxSection(tax: IndividualCalculation.Calculation.TaxCalculation.CapitalGainsTax) {
    SectionHeader("Capital Gains Tax")
    InfoTable(buildList {
        // The four headline figures are always listed. The optional ones that follow appear only
        // when non-null. Rows display in the order they are added.
        add("Total Capital Gains Income" to formatTaxCurrency(tax.totalCapitalGainsIncome))
        add("Annual Exemption Amount" to formatTaxCurrency(tax.annualExemptionAmount))
        add("Total Taxable Gains" to formatTaxCurrency(tax.totalTaxableGains))
        add("Capital Gains Tax Due" to formatTaxCurrency(tax.capitalGainsTaxDue))
        tax.capitalGainsTaxAmount?.let { add("Capital Gains Tax Amount" to formatTaxCurrency(it)) }
        tax.adjustments?.let { add("Adjustments" to formatTaxCurrency(it)) }
        tax.adjustedCapitalGainsTax?.let { add("Adjusted Capital Gains Tax" to formatTaxCurrency(it)) }
        tax.foreignTaxCreditRelief?.let { add("Foreign Tax Credit Relief" to formatTaxCurrency(it)) }
        tax.capitalGainsTaxAfterFTCR?.let { add("Capital Gains Tax After FTCR" to formatTaxCurrency(it)) }
        tax.taxOnGainsAlreadyPaid?.let { add("Tax on Gains Already Paid" to formatTaxCurrency(it)) }
        tax.capitalGainsOverpaid?.let { add("Capital Gains Overpaid" to formatTaxCurrency(it)) }
    })

    // The whole sub-section is left out when this kind of gain is null. If it is present but every
    // field is null, the header still shows above an empty row list.
    tax.businessAssetsDisposalsAndInvestorsRel?.let { sub ->
            TaxCalcSubSectionHeader("Business Assets Disposals & Investors Relief")
            InfoTable(buildList {
                sub.gainsIncome?.let { add("Gains Income" to formatTaxCurrency(it)) }
                sub.lossesBroughtForward?.let { add("Losses Brought Forward" to formatTaxCurrency(it)) }
                sub.lossesArisingThisYear?.let { add("Losses Arising This Year" to formatTaxCurrency(it)) }
                sub.gainsAfterLosses?.let { add("Gains After Losses" to formatTaxCurrency(it)) }
                sub.annualExemptionAmount?.let { add("Annual Exemption Amount" to formatTaxCurrency(it)) }
                sub.taxableGains?.let { add("Taxable Gains" to formatTaxCurrency(it)) }
                // The rate is printed as is, with a percent sign added rather than currency
                // formatting, so 10 shows as "10%".
                sub.rate?.let { add("Rate" to "$it%") }
                sub.taxAmount?.let { add("Tax Amount" to formatTaxCurrency(it)) }
            })
        }

    tax.residentialPropertyAndCarriedInterest?.let { sub ->
        TaxCalcSubSectionHeader("Residential Property & Carried Interest")
        InfoTable(buildList {
            sub.gainsIncome?.let { add("Gains Income" to formatTaxCurrency(it)) }
            sub.lossesBroughtForward?.let { add("Losses Brought Forward" to formatTaxCurrency(it)) }
            sub.lossesArisingThisYear?.let { add("Losses Arising This Year" to formatTaxCurrency(it)) }
            sub.gainsAfterLosses?.let { add("Gains After Losses" to formatTaxCurrency(it)) }
            sub.annualExemptionAmount?.let { add("Annual Exemption Amount" to formatTaxCurrency(it)) }
            sub.taxableGains?.let { add("Taxable Gains" to formatTaxCurrency(it)) }
            sub.totalTaxAmount?.let { add("Total Tax Amount" to formatTaxCurrency(it)) }
        })
            // The band table is skipped both when cgtTaxBands is null and when it is empty. The
            // spacer sits inside the same block, so no stray gap is left above a missing table.
            sub.cgtTaxBands?.takeIf { it.isNotEmpty() }?.let { bands ->
                Spacer(Modifier.height(4.dp))
                TaxBandTable(
                    headers = listOf("Band", "Rate", "Income", "Tax Amount"),
                    rows = bands.map { listOf(it.name, "${it.rate}%", formatTaxCurrency(it.income), formatTaxCurrency(it.taxAmount)) }
                )
            }
        }

    tax.otherGains?.let { sub ->
        TaxCalcSubSectionHeader("Other Gains")
        InfoTable(buildList {
            sub.gainsIncome?.let { add("Gains Income" to formatTaxCurrency(it)) }
            sub.lossesBroughtForward?.let { add("Losses Brought Forward" to formatTaxCurrency(it)) }
            sub.lossesArisingThisYear?.let { add("Losses Arising This Year" to formatTaxCurrency(it)) }
            sub.gainsAfterLosses?.let { add("Gains After Losses" to formatTaxCurrency(it)) }
            // Only Other Gains has attributed and net gains rows, placed between gains after
            // losses and the annual exemption.
            sub.attributedGains?.let { add("Attributed Gains" to formatTaxCurrency(it)) }
            sub.netGains?.let { add("Net Gains" to formatTaxCurrency(it)) }
            sub.annualExemptionAmount?.let { add("Annual Exemption Amount" to formatTaxCurrency(it)) }
            sub.taxableGains?.let { add("Taxable Gains" to formatTaxCurrency(it)) }
            sub.totalTaxAmount?.let { add("Total Tax Amount" to formatTaxCurrency(it)) }
        })
            // Same rule as the residential table: a null or empty band list shows nothing.
            sub.cgtTaxBands?.takeIf { it.isNotEmpty() }?.let { bands ->
                Spacer(Modifier.height(4.dp))
                TaxBandTable(
                    headers = listOf("Band", "Rate", "Income", "Tax Amount"),
                    rows = bands.map { listOf(it.name, "${it.rate}%", formatTaxCurrency(it.income), formatTaxCurrency(it.taxAmount)) }
                )
            }
        }
    }

/*
 * Renders the Capital Gains Tax part of a tax calculation as a header followed by a table of
 * summary figures. It then adds up to three subsections: business assets disposals and investors
 * relief, residential property and carried interest, and other gains. A subsection is drawn only
 * when its object is present. Inside each table, a row appears only when its value is non-null.
 * The residential property and other gains subsections can also end with a table of tax bands.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import uk.co.norviria.pcitsabridge.data.IndividualCalculation.Calculation.TaxCalculation.CapitalGainsTax

/** Render the Capital Gains Tax section. */
@Composable
private fun ColumnScope.CapitalGainsTaxSection(cgt: CapitalGainsTax) {
    SectionHeader("Capital Gains Tax")
    // The first four rows are added on every call, while each later row appears only when its
    // field is non-null. The table therefore holds four to eleven rows, always in this insertion
    // order.
    val rows = buildList<Pair<String, String>> {
        add("Total Capital Gains Income"  to formatTaxCurrency(cgt.totalCapitalGainsIncome))
        add("Annual Exemption Amount"     to formatTaxCurrency(cgt.annualExemptionAmount))
        add("Total Taxable Gains"         to formatTaxCurrency(cgt.totalTaxableGains))
        add("Capital Gains Tax Due"       to formatTaxCurrency(cgt.capitalGainsTaxDue))
        cgt.capitalGainsTaxAmount?.let   { add("Capital Gains Tax Amount"  to formatTaxCurrency(it)) }
        cgt.adjustments?.let             { add("Adjustments"               to formatTaxCurrency(it)) }
        cgt.adjustedCapitalGainsTax?.let { add("Adjusted Capital Gains Tax" to formatTaxCurrency(it)) }
        cgt.foreignTaxCreditRelief?.let  { add("Foreign Tax Credit Relief" to formatTaxCurrency(it)) }
        cgt.capitalGainsTaxAfterFTCR?.let{ add("Capital Gains Tax After FTCR" to formatTaxCurrency(it)) }
        cgt.taxOnGainsAlreadyPaid?.let   { add("Tax on Gains Already Paid" to formatTaxCurrency(it)) }
        cgt.capitalGainsOverpaid?.let    { add("Capital Gains Overpaid"    to formatTaxCurrency(it)) }
    }
    // The summary table is drawn before any subsection, so the overall totals always sit directly
    // under the section header.
    InfoTable(rows)

    // Business Assets Disposals & Investors Relief
    cgt.businessAssetsDisposalsAndInvestorsRel?.let { ba ->
        TaxCalcSubSectionHeader("Business Assets Disposals & Investors Relief")
        InfoTable(buildList {
            ba.gainsIncome?.let            { add("Gains Income"              to formatTaxCurrency(it)) }
            ba.lossesBroughtForward?.let   { add("Losses Brought Forward"    to formatTaxCurrency(it)) }
            ba.lossesArisingThisYear?.let  { add("Losses Arising This Year"   to formatTaxCurrency(it)) }
            ba.gainsAfterLosses?.let       { add("Gains After Losses"        to formatTaxCurrency(it)) }
            ba.annualExemptionAmount?.let  { add("Annual Exemption Amount"   to formatTaxCurrency(it)) }
            ba.taxableGains?.let           { add("Taxable Gains"             to formatTaxCurrency(it)) }
            // The rate is not passed through currency formatting. Its value is interpolated with a
            // percent sign appended, so a rate of 10 shows as "10%".
            ba.rate?.let                   { add("Rate"                      to "${it}%") }
            ba.taxAmount?.let              { add("Tax Amount"                to formatTaxCurrency(it)) }
        })
    }

    // Residential Property & Carried Interest
    cgt.residentialPropertyAndCarriedInterest?.let { rp ->
        TaxCalcSubSectionHeader("Residential Property & Carried Interest")
        InfoTable(buildList {
            rp.gainsIncome?.let           { add("Gains Income"            to formatTaxCurrency(it)) }
            rp.lossesBroughtForward?.let  { add("Losses Brought Forward"  to formatTaxCurrency(it)) }
            rp.lossesArisingThisYear?.let { add("Losses Arising This Year" to formatTaxCurrency(it)) }
            rp.gainsAfterLosses?.let      { add("Gains After Losses"      to formatTaxCurrency(it)) }
            rp.annualExemptionAmount?.let { add("Annual Exemption Amount" to formatTaxCurrency(it)) }
            rp.taxableGains?.let          { add("Taxable Gains"           to formatTaxCurrency(it)) }
            rp.totalTaxAmount?.let        { add("Total Tax Amount"        to formatTaxCurrency(it)) }
        })
        // Holding the bands in a local val lets the isNullOrEmpty check smart-cast them to
        // non-null, so the map call below needs no null handling.
        val bands = rp.cgtTaxBands
        // The band table is drawn only when at least one band exists. A null list and an empty
        // list both skip it, along with its spacer.
        if (!bands.isNullOrEmpty()) {
            // A small gap keeps the band table from touching the summary table above it.
            Spacer(modifier = Modifier.height(4.dp))
            // Each band becomes one row whose four cells follow the header order: name, rate with
            // a percent sign, income, tax amount. Changing one list without the other misaligns
            // the columns.
            TaxBandTable(
                headers = listOf("Band", "Rate", "Income", "Tax Amount"),
                rows    = bands.map { listOf(it.name, "${it.rate}%", formatTaxCurrency(it.income), formatTaxCurrency(it.taxAmount)) }
            )
        }
    }

    // Other Gains
    cgt.otherGains?.let { og ->
        TaxCalcSubSectionHeader("Other Gains")
        // This table adds attributed gains and net gains rows between gains after losses and the
        // annual exemption, which the other two subsections do not have.
        InfoTable(buildList {
            og.gainsIncome?.let            { add("Gains Income"              to formatTaxCurrency(it)) }
            og.lossesBroughtForward?.let   { add("Losses Brought Forward"    to formatTaxCurrency(it)) }
            og.lossesArisingThisYear?.let  { add("Losses Arising This Year"   to formatTaxCurrency(it)) }
            og.gainsAfterLosses?.let       { add("Gains After Losses"        to formatTaxCurrency(it)) }
            og.attributedGains?.let        { add("Attributed Gains"          to formatTaxCurrency(it)) }
            og.netGains?.let               { add("Net Gains"                 to formatTaxCurrency(it)) }
            og.annualExemptionAmount?.let  { add("Annual Exemption Amount"   to formatTaxCurrency(it)) }
            og.taxableGains?.let           { add("Taxable Gains"             to formatTaxCurrency(it)) }
            og.totalTaxAmount?.let         { add("Total Tax Amount"          to formatTaxCurrency(it)) }
        })
        // The same rule applies here as for residential property: bands are shown only when the
        // list is non-null and non-empty.
        val bands = og.cgtTaxBands
        if (!bands.isNullOrEmpty()) {
            Spacer(modifier = Modifier.height(4.dp))
            TaxBandTable(
                headers = listOf("Band", "Rate", "Income", "Tax Amount"),
                rows    = bands.map { listOf(it.name, "${it.rate}%", formatTaxCurrency(it.income), formatTaxCurrency(it.taxAmount)) }
            )
        }
    }
}

/*
 * Renders one income tax component of an individual calculation as a Compose section: a styled
 * sub-header, a four-row table of amounts and, when tax bands exist, a five-column band table.
 * IncomeTaxComponentSection draws these in that fixed order through TaxCalcSubSectionHeader,
 * InfoTable and TaxBandTable, so the order on screen follows the call order.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uk.co.norviria.pcitsabridge.data.IndividualCalculation

@Composable
private fun IncomeTaxComponentSection(
    title: String,
    component: IndividualCalculation.Calculation.TaxCalculation.IncomeTax.IncomeTaxComponent
) {
    TaxCalcSubSectionHeader(title)
    val rows = buildList {
        add("Income Received" to formatTaxAmount(component.incomeReceived))
        add("Allowances Allocated" to formatTaxAmount(component.allowancesAllocated))
        add("Taxable Income" to formatTaxAmount(component.taxableIncome))
        add("Income Tax Amount" to formatTaxCurrency(component.incomeTaxAmount))
    }
    InfoTable(rows)

    // A null or empty band list returns early here, so the section ends after the summary table,
    // with no spacer and no band header row.
    val bands = component.taxBands?.takeIf { it.isNotEmpty() } ?: return
    Spacer(Modifier.height(4.dp))
    val headers = listOf("Band", "Rate", "Band Limit", "Income", "Tax Amount")
    // Each band becomes one row whose five cells line up with the headers above; for example, a
    // rate of 20 shows as "20%".
    val bandRows = bands.map { band ->
        listOf(
            band.name,
            "${band.rate}%",
            formatTaxAmount(band.bandLimit),
            formatTaxAmount(band.income),
            formatTaxCurrency(band.taxAmount)
        )
    }
    TaxBandTable(headers, bandRows)
}

@Composable
internal fun TaxCalcSubSectionHeader(title: String) {
    Text(
        text = title,
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
        fontStyle = FontStyle.Italic,
        color = Color(0xFF555555),
        modifier = Modifier.padding(top = 8.dp, bottom = 4.dp)
    )
}

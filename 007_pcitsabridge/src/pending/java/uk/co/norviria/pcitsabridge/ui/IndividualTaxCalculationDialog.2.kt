package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uk.co.norviria.pcitsabridge.data.IndividualCalculation

/** Shows one income tax component: a summary table, then its tax bands if there are any. */
@Composable
private fun IncomeTaxComponentSection(
    title: String,
    component: IndividualCalculation.Calculation.TaxCalculation.IncomeTax.IncomeTaxComponent
) {
    TaxCalcSubSectionHeader(title)
    // Summary rows
    InfoTable(
        listOf(
            "Income Received" to formatTaxAmount(component.incomeReceived),
            "Allowances Allocated" to formatTaxAmount(component.allowancesAllocated),
            "Taxable Income" to formatTaxAmount(component.taxableIncome),
            "Income Tax Amount" to formatTaxCurrency(component.incomeTaxAmount)
        )
    )
    // Per-band breakdown
    val bands = component.taxBands?.takeIf { it.isNotEmpty() } ?: return
    // Reached only when taxBands is non-null and non-empty; otherwise the function returns above,
    // so no spacer or empty band table is drawn.
    Spacer(Modifier.height(4.dp))
    // Each row's cells must stay in header order. Rate is printed with "%" appended unchanged, so
    // a rate of 20 shows "20%". Only the tax amount gets currency formatting, matching the summary
    // rows.
    TaxBandTable(
        headers = listOf("Band", "Rate", "Band Limit", "Income", "Tax Amount"),
        rows = bands.map { band ->
            listOf(
                band.name,
                "${band.rate}%",
                formatTaxAmount(band.bandLimit),
                formatTaxAmount(band.income),
                formatTaxCurrency(band.taxAmount)
            )
        }
    )
}

/** Section header styled for tax calculation sub-sections. */
@Composable
private fun TaxCalcSubSectionHeader(title: String) {
    Text(
        text = title,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontWeight = FontWeight.SemiBold,
        fontStyle = FontStyle.Italic,
        fontSize = 15.sp,
        modifier = Modifier.padding(top = 8.dp, bottom = 4.dp)
    )
}

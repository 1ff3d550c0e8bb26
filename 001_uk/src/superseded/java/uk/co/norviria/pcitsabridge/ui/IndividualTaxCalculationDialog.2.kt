/*
 * Renders one income tax component in Compose as a styled sub-section heading, then a label/value
 * table of four figures, then, if the component has any tax bands, a five-column band table. The
 * heading composable is internal, so other code in the module can reuse the same heading style.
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

// ---------------------------------------------------------------------------
// Section components
// ---------------------------------------------------------------------------

/**
 * Income tax component summary: a header, the key figures and, when present,
 * a table of its tax bands.
 */
@Composable
private fun IncomeTaxComponentSection(
    title: String,
    component: IndividualCalculation.Calculation.TaxCalculation.IncomeTax.IncomeTaxComponent
) {
    TaxCalcSubSectionHeader(title)
    InfoTable(
        buildList {
            // The list order here is the row order passed to InfoTable. Income Tax Amount is
            // formatted with formatTaxCurrency, while the other three figures use formatTaxAmount.
            add("Income Received" to formatTaxAmount(component.incomeReceived))
            add("Allowances Allocated" to formatTaxAmount(component.allowancesAllocated))
            add("Taxable Income" to formatTaxAmount(component.taxableIncome))
            add("Income Tax Amount" to formatTaxCurrency(component.incomeTaxAmount))
        }
    )
    // Band table is shown only for a non-empty band list
    component.taxBands?.takeIf { it.isNotEmpty() }?.let { bands ->
        Spacer(Modifier.height(4.dp))
        // Each row's five cells line up with the five headers in order. The rate gets a percent
        // sign appended, so a rate of 20 shows as "20%".
        TaxBandTable(
            listOf("Band", "Rate", "Band Limit", "Income", "Tax Amount"),
            bands.map { b ->
                listOf(
                    b.name,
                    "${b.rate}%",
                    formatTaxAmount(b.bandLimit),
                    formatTaxAmount(b.income),
                    formatTaxCurrency(b.taxAmount)
                )
            }
        )
    }
}

/** Italic, semi-bold grey sub-section heading. */
@Composable
internal fun TaxCalcSubSectionHeader(title: String) {
    // The grey colour is fixed and does not follow the theme.
    Text(
        text = title,
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
        fontStyle = FontStyle.Italic,
        color = Color(0xFF555555),
        modifier = Modifier.padding(top = 8.dp, bottom = 4.dp)
    )
}

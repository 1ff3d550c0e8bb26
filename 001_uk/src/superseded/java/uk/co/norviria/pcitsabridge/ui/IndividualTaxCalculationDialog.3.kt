/*
 * Renders a table of tax bands in Compose from string headers and string rows, with every column
 * given the same width weight. The header row and each data row are laid out as equal-weight
 * cells, and a thin divider separates each row from the one above it.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

// Lays out a bordered table: a shaded header row followed by divided data rows.
@Composable
internal fun TaxBandTable(headers: List<String>, rows: List<List<String>>) {
    // Each column gets an equal share of the width, so four headers give 0.25 each.
    val weight = 1f / headers.size
    Column(
        modifier = Modifier.fillMaxWidth().border(1.dp, Color.LightGray, RoundedCornerShape(4.dp))
    ) {
        Row(modifier = Modifier.background(Color(0xFFF0F0F0)).padding(8.dp)) {
            headers.forEach { h ->
                Text(
                    h,
                    modifier = Modifier.weight(weight),
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.End,
                )
            }
        }
        // Every cell uses the header-derived weight, so columns line up with the headers only when
        // a row has as many cells as there are headers.
        rows.forEach { row ->
            HorizontalDivider(thickness = 0.5.dp, color = Color.LightGray)
            Row(modifier = Modifier.padding(8.dp)) {
                // The first cell, a row label, is start-aligned and the remaining figures are
                // end-aligned.
                row.forEachIndexed { i, cell ->
                    Text(
                        cell,
                        modifier = Modifier.weight(weight),
                        textAlign = if (i == 0) TextAlign.Start else TextAlign.End,
                    )
                }
            }
        }
    }
}

package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** Bordered table of pre-formatted string rows with a header band. */
@Composable
private fun TaxBandTable(headers: List<String>, rows: List<List<String>>) {
    // Every column gets an equal share of the width: 4 headers give 0.25 each. Data cells reuse
    // this weight, so rows are expected to have as many cells as there are headers.
    val weight = 1f / headers.size
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(4.dp)),
    ) {
        // Header row
        Surface(color = MaterialTheme.colorScheme.surfaceVariant) {
            Row(modifier = Modifier.padding(8.dp)) {
                // The first column holds labels and is start-aligned; the remaining columns are
                // end-aligned so their values line up on the right.
                headers.forEachIndexed { i, h ->
                    Text(
                        text = h,
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.weight(weight),
                        textAlign = if (i == 0) TextAlign.Start else TextAlign.End,
                    )
                }
            }
        }
        // Data rows
        rows.forEach { row ->
            HorizontalDivider(thickness = 0.5.dp, color = MaterialTheme.colorScheme.outlineVariant)
            // The divider above sits before every data row, so it also separates the first row
            // from the header.
            Row(modifier = Modifier.padding(8.dp)) {
                row.forEachIndexed { i, cell ->
                    Text(
                        text = cell,
                        modifier = Modifier.weight(weight),
                        textAlign = if (i == 0) TextAlign.Start else TextAlign.End,
                    )
                }
            }
        }
    }
}

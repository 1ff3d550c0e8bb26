/*
 * Draws a bordered tax-band table: a shaded header row of bold labels, then one row for each entry
 * of rows, each row preceded by a thin divider. Every cell in the header and the body gets the
 * same weight, so columns line up only when each row has as many cells as there are headers.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Rendering depends only on the two lists passed in; an empty rows list yields just the header
 * row.
 */
@Composable
internal fun TaxBandTable(headers: List<String>, rows: List<List<String>>) {
    // Every column gets the same share of the width
    val weight = 1f / headers.size
    
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, Color.LightGray, RoundedCornerShape(4.dp)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Header
        Row(
            modifier = Modifier
                .background(Color(0xFFF0F0F0))
                .padding(8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // With three headers, each label gets weight 1/3, so each takes a third of the row's
            // width after padding.
            headers.forEach { h ->
                Text(
                    h,
                    modifier = Modifier.weight(weight),
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.End
                )
            }
        }
        
        // Rows
        rows.forEach { row ->
            HorizontalDivider(thickness = 0.5.dp, color = Color.LightGray)
            Row(
                modifier = Modifier
                    .padding(8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Weights are relative within a row, so four cells against three headers would
                // split the row into quarters and drift out of line with the header; only the
                // first cell is left-aligned, so labels sit apart from the right-aligned figures.
                row.forEachIndexed { idx, cell ->
                    Text(
                        cell,
                        modifier = Modifier.weight(weight),
                        textAlign = if (idx == 0) TextAlign.Start else TextAlign.End
                    )
                }
            }
        }
    }
}

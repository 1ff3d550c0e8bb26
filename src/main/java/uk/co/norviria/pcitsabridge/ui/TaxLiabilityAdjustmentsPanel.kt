/*
 * Renders one full-width elevated card from a display string and a click callback and keeps no
 * state of its own. The caller therefore supplies the date text exactly as it should appear and
 * decides what pressing Details does.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Income Tax card for the tax liability adjustments: when they were last submitted ("undeclared"
 * when never) and a button that opens the adjustments dialog.
 */
@Composable
fun TaxLiabilityAdjustmentsPanel(
    submittedOnTimeDate: String,
    onSelectTaxLiabilityAdjustment: () -> Unit
) {
    Card(
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp),
        modifier = Modifier.fillMaxWidth()
    ) {
        Column(
            modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 32.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            TitleLarge("Tax Liability Adjustments")
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Weight 1f gives the text all the width left over after the spacer and button, so
                // the button stays at the right edge and a long value wraps instead of pushing the
                // button out of the row.
                Text("Submitted: $submittedOnTimeDate", modifier = Modifier.weight(1f))
                Spacer(modifier = Modifier.width(16.dp))
                // The callback is passed through unchanged; the card tracks no dialog or selection
                // state.
                Button(onClick = onSelectTaxLiabilityAdjustment) {
                    Text("Details")
                }
            }
        }
    }
}

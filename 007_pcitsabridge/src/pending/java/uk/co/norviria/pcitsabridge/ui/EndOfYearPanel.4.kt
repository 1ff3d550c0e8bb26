package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import uk.co.norviria.pcitsabridge.data.BSAdjustableSummaries

/**
 * The column weights here must match those in BSASRow, or the headers will not line up with the
 * data cells.
 */
@Composable
fun BSASTitleRow() {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start
        , verticalAlignment = Alignment.CenterVertically
    ) {
        Text("Requested", modifier = Modifier.weight(0.2f), fontWeight = FontWeight.Bold)
        Text("Adjusted", modifier = Modifier.weight(0.2f), fontWeight = FontWeight.Bold)
        Text("Status", modifier = Modifier.weight(0.2f), fontWeight = FontWeight.Bold)
        Text(
            "Action",
            modifier = Modifier.weight(0.15f),
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
    }
}

@Composable
fun BSASRow(
    bsas: BSAdjustableSummaries.BusinessSourceSummary,
    onSelectBSAS: () -> Unit
) {
    // A blank adjustedDateTime means the summary has not been adjusted yet, so the button offers
    // adjusting; once it is set, the button offers viewing only.
    val text = if (!bsas.adjustedDateTime.isBlank()) "View" else "View / Adjust"
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start
        , verticalAlignment = Alignment.CenterVertically
    ) {
        // Weights are relative and sum to 0.75, so each text column gets about 27% of the row and
        // the button 20%.
        Text(bsas.requestedDateTime, modifier = Modifier.weight(0.2f))
        Text(bsas.adjustedDateTime.ifBlank { "No" }, modifier = Modifier.weight(0.2f))
        Text(bsas.summaryStatus, modifier = Modifier.weight(0.2f))
        Button(
            onClick = onSelectBSAS,
            modifier = Modifier.weight(0.15f)
        ) {
            Text(text)
        }
    }
}

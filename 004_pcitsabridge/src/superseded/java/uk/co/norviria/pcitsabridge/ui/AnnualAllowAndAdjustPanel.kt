/*
 * Renders a card for one tax year's annual allowances and adjustments. The panel wraps a table
 * that shows a bold header row, then either a message or a single data row. The data row works out
 * a deadline from the tax year string and shows a status and a button label chosen by hasPrevious.
 * It passes the two callbacks to its buttons and holds no state, so the caller supplies every
 * value on each recomposition.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
fun AnnualAllowAndAdjustPanel(
    taxYear: String,
    hasPrevious : Boolean,
    allQuartersComplete : Boolean,
    onSelectAllowAndAdjust: () -> Unit,
    onTriggerAdjustableSummary: () -> Unit,
    invalidReason : String?
) {
    Card(modifier = Modifier.fillMaxWidth(),
        elevation = CardDefaults.cardElevation(4.dp)
    ) {
        Column(
            modifier = Modifier.padding(start=16.dp,top=8.dp, end=32.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            TitleLarge("Annual Allowances and Adjustments")
            AAATable(taxYear, hasPrevious, allQuartersComplete, onSelectAllowAndAdjust, onTriggerAdjustableSummary, invalidReason)
        }
    }
}

@Composable
fun AAATable(
    taxYear: String,
    hasPrevious: Boolean,
    allQuartersComplete: Boolean,
    onSelectAAA: () -> Unit,
    onTriggerAdjustableSummary: () -> Unit,
    invalidReason : String?
) {
    Box(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            AAATitleRow()

            // A non-null reason replaces the whole data row, so neither button is shown until the
            // caller passes null.
            if (invalidReason!=null) {
                Text(invalidReason)
            } else {
                AAARow(taxYear, hasPrevious, allQuartersComplete, onSelectAAA, onTriggerAdjustableSummary)
            }
        }
    }
}

@Composable
fun AAATitleRow() {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Five columns each weighted 0.2 line up with the five weighted cells in AAARow.
        Text("Tax Year", modifier = Modifier.weight(0.2f), fontWeight = FontWeight.Bold)
        Text("Due by", modifier = Modifier.weight(0.2f), fontWeight = FontWeight.Bold)
        Text("Status", modifier = Modifier.weight(0.2f), fontWeight = FontWeight.Bold)
        Text("Action", modifier = Modifier.weight(0.2f), fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Text("HMRC", modifier = Modifier.weight(0.2f), fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
    }
}

@Composable
fun AAARow(
    taxYear: String,
    hasPrevious: Boolean,
    allQuartersComplete:Boolean,
    onSelectAAA: () -> Unit,
    onTriggerAdjustableSummary: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(taxYear, modifier = Modifier.weight(0.2f))

        // The year comes from the first four characters, so "2024-25" gives 2024, an endYear of
        // 2026 and "31st Jan 2026". A non-numeric prefix falls back to -2, which gives "31st Jan
        // 0".
        val startYear = taxYear.take(4).toIntOrNull() ?: -2
        val endYear: Int = startYear + 2
        val deadlineText = "31st Jan $endYear"
        Text(deadlineText, modifier = Modifier.weight(0.2f))

        // Both the status text and the button label depend only on hasPrevious.
        val vrnDeclarationStatus = if (hasPrevious) "Declared" else "Undeclared"
        Text(vrnDeclarationStatus, modifier = Modifier.weight(0.2f))

        val vrnButtonText = if (hasPrevious) "View / Amend" else "Prepare"

        Button(
            onClick = onSelectAAA,
            modifier = Modifier.weight(0.2f)
        ) {
            Text(vrnButtonText)
        }

        // This fixed 16dp gap sits outside the weights and has no counterpart in the header row,
        // so the weighted cells here share 16dp less width.
        Spacer(Modifier.width(16.dp))

        // The button is disabled, and ignores clicks, until allQuartersComplete is true.
        Button(
            onClick = onTriggerAdjustableSummary,
            modifier = Modifier.weight(0.2f),
            enabled = allQuartersComplete
        ) {
            Text("Obtain Adjustable Summary")
        }
    }
}

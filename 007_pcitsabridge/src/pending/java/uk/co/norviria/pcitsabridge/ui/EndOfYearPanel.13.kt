package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp


// Disapply / Withdraw / Cancel dialog for the late accounting date rule
@Composable
private fun AmendLateAcDateRuleDialog(
    onAction: (String) -> Unit,  // "disapply" or "withdraw"
    onDismiss: () -> Unit
) {
        // Arrangement.End packs the buttons against the right edge.
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top
        ) {
            // Cancel calls onDismiss, never onAction, so no action string is sent.
            DialogButton("Cancel", onClick = onDismiss)
            Spacer(Modifier.width(24.dp))
            // The literal strings passed to onAction are the only way the caller tells the two
            // choices apart, so they must match what the caller compares against.
            DialogButton("Disapply", onClick = { onAction("disapply") })
            Spacer(Modifier.width(24.dp))
            DialogButton("Withdraw", onClick = { onAction("withdraw") })
            Spacer(Modifier.width(24.dp))
        }
    
}

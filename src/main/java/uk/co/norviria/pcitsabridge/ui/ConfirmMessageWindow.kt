package uk.co.norviria.pcitsabridge.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Asks the user to confirm confirmMessage before a submission; onDeclare runs on "Yes", onDismiss
 * on "No" or when the window is closed.
 */
@Composable
fun ConfirmMessageWindow(onDismiss: () -> Unit, confirmMessage: String, onDeclare: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Confirm") },
        text = { Text(confirmMessage) },
        confirmButton = { DialogButton("Yes", onClick = onDeclare) },
        dismissButton = { DialogButton("No", onClick = onDismiss) },
    )
}

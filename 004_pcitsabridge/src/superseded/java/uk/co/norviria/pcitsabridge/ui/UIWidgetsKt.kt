/*
 * Shows a full-width submit button plus an optional confirmation dialog, with one remembered flag
 * controlling whether the dialog is visible. A click either sets that flag or calls onSubmit
 * directly, and every dialog path clears the flag first.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Submit button that asks for confirmation first when a non-blank confirmation message is given.
@Composable
internal fun generateSubmitButtonRow(
    sendText: String,
    enabled: Boolean,
    confirmMsg: String,
    onSubmit: () -> Unit,
    modifier: Modifier = Modifier
) {
    // remember keeps the flag across recompositions; without it the flag would reset to false on
    // each redraw and the dialog could never stay open.
    val showConfirmDlg = remember { mutableStateOf(false) }

    // A whitespace-only confirmMsg such as " " counts as blank, so the click submits at once with
    // no dialog.
    Button(
        onClick = {
            if (confirmMsg.isNotBlank())
                showConfirmDlg.value = true
            else onSubmit()
        },
        enabled = enabled,
        modifier = modifier.fillMaxWidth()
    ) { Text(sendText) }

    // Reading the state here makes this composable recompose when the flag changes, so clearing it
    // removes the dialog.
    if (showConfirmDlg.value) {
        // Back press or an outside tap only closes the dialog; onSubmit runs only from the confirm
        // button, after the flag is cleared.
        AlertDialog(
            onDismissRequest = { showConfirmDlg.value = false },
            title = { confirmTitleText() },
            text  = { Text(confirmMsg) },
            confirmButton = {
                Button(
                    onClick = { showConfirmDlg.value = false; onSubmit() }
                ) { confirmSendButtonText() }
            },
            dismissButton = {
                Button(
                    onClick = { showConfirmDlg.value = false },
                    modifier = Modifier.padding(end = 16.dp)
                ) { cancelSendButtonText() }
            }
        )
    }
}

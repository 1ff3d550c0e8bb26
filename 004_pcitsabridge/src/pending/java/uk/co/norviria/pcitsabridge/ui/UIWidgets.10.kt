package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp

/**
 * Submit button row with Print and Cancel buttons, optional confirm dialog.
 *
 * @param onPrint callback for Print button
 * @param onDismiss callback for Cancel button
 * @param onSubmit callback to invoke when Send button clicked (after confirmation if enabled); null hides the Send button
 * @param submitEnabled whether the Send button should be enabled (default: true)
 * @param confirmMsg optional message to show in confirmation dialog before submit (empty = no confirmation)
 * @param sendText text to show on Send button (default: "Send")
 */
@Composable
fun generateSubmitButtonRow(
    onPrint: () -> Unit,
    onDismiss: () -> Unit,
    onSubmit: (() -> Unit)?,
    submitEnabled: Boolean = true,
    confirmMsg: String = "",
    sendText: String = "Send"
) {
    Surface {
        // The flag is remembered across recompositions but resets when this row leaves the
        // composition.
        var showConfirmDlg by remember { mutableStateOf(false) }
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (onSubmit != null) {
                Button(
                    onClick = {
                        // Ask first when a confirmation message is given
                        if (confirmMsg.isNotEmpty()) {
                            showConfirmDlg = true
                        } else {
                            onSubmit()
                        }
                    },
                    enabled = submitEnabled
                ) {
                    Text(sendText)
                }
                // The gap is added only with Send, so the row never starts with a spacer.
                Spacer(Modifier.width(24.dp))
            }
            Button(onClick = onPrint) {
                Text("Print")
            }
            Spacer(Modifier.width(24.dp))
            Button(onClick = onDismiss) {
                Text("Cancel")
            }
        }
        // onSubmit is re-checked so the dialog always has a callback to run; if Send is removed
        // while the flag is set, the dialog stays hidden and the flag stays true.
        if (showConfirmDlg && onSubmit != null) {
            // Yes clears the flag before calling onSubmit, so the dialog closes whatever onSubmit
            // does; tapping outside or No only closes it.
            AlertDialog(
                onDismissRequest = { showConfirmDlg = false },
                confirmButton = {
                    Button(onClick = {
                        showConfirmDlg = false
                        onSubmit()
                    }) {
                        Text("Yes")
                    }
                },
                dismissButton = {
                    Button(onClick = { showConfirmDlg = false }) {
                        Text("No")
                    }
                },
                title = { Text("Confirm") },
                text = { Text(confirmMsg) }
            )
        }
    }
}

/**
 * Dots sit 3dp above the bottom edge, every 6dp from 6dp up to but not including width minus 6dp.
 * A 60dp width gives 8 dots, at 6 to 48dp; 12dp or less gives none. The radius is 1px, not 1dp.
 */
private fun DrawScope.labelDotLeader(dotColor: Color) {
    val dotSize = 1f
    val spacing = 6.dp.toPx()
    val y = size.height - 3.dp.toPx()
    var x = spacing
    while (x < size.width - spacing) {
        drawCircle(color = dotColor, radius = dotSize, center = Offset(x, y))
        x += spacing
    }
}

/**
 * Same layout as labelDotLeader: 3dp up, 6dp apart, 1px radius.
 */
private fun DrawScope.valueDotLeader(dotColor: Color) {
    val dotSize = 1f
    val spacing = 6.dp.toPx()
    val y = size.height - 3.dp.toPx()
    var x = spacing
    while (x < size.width - spacing) {
        drawCircle(color = dotColor, radius = dotSize, center = Offset(x, y))
        x += spacing
    }
}

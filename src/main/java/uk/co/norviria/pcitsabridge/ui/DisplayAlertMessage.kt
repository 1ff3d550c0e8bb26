/*
 * Shows every AppMessage in the given set as one selectable text block inside an AppDialog, with
 * the title and icon chosen by the most severe level present. Severity is checked in the order
 * ERROR, then WARN, then information. The chosen title string is also used as the icon's content
 * description, and onDismiss is passed straight to AppDialog.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateSet
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import mtd.composeapp.generated.resources.Res
import mtd.composeapp.generated.resources.error
import mtd.composeapp.generated.resources.information
import mtd.composeapp.generated.resources.warning
import org.jetbrains.compose.resources.stringResource
import uk.co.norviria.pcitsabridge.model.AppMessage

@Composable
fun DisplayAlertMessages(alertMessages : SnapshotStateSet<AppMessage>, onDismiss: () -> Unit){
    val textBlock= StringBuilder()
    // Each message gets its own leading and trailing newline, so messages A and B give
    // "\nA\n\nB\n", a blank line between entries; an empty set gives an empty block.
    alertMessages.forEach { textBlock.append("\n").append( it.message ).append("\n") }

    var icon: ImageVector
    var dismissOnCLickOutside: Boolean
    // Branch order sets precedence: one ERROR among any number of WARN messages still gives the
    // error title and icon, and an empty set falls through to information.
    val title = if (alertMessages.any{ it.severity== AppMessage.Severity.ERROR }) {
                    icon = Icons.Default.Error
                    dismissOnCLickOutside = false
                    stringResource(Res.string.error)
                } else if (alertMessages.any{ it.severity== AppMessage.Severity.WARN }) {
                    icon = Icons.Default.Warning
                    dismissOnCLickOutside = false
                    stringResource(Res.string.warning)
                } else  {
                    icon = Icons.Default.Info
                    dismissOnCLickOutside = true
                    stringResource(Res.string.information)
                }

    // The dialog size is fixed at 900 by 400 dp, however many messages there are.
    AppDialog(title = title,
            titleControl ={
                        Row(
                                verticalAlignment     = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.Start
                        ) {
                            Icon(
                                    imageVector           = icon,
                                    contentDescription    = title,
                                    tint                  = MaterialTheme.colorScheme.primary,
                            )
                            Spacer(Modifier.width(8.dp))
                            Text(
                                    text  = title,
                                    style = MaterialTheme.typography.titleLarge
                            )
                        }
            },
            width  = 900.dp,
            height = 400.dp,
            onDismiss = onDismiss) {
        // SelectionContainer lets the user select and copy the message text.
        SelectionContainer {
            Text(
                    text     = textBlock.toString(),
                    fontSize = 18.sp
            )
        }
    }
}

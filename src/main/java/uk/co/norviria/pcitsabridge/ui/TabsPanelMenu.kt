/*
 * Builds two Compose pieces: a menu button that opens a dropdown of account, about and logout
 * actions, and a dialog that collects a workbook password. Neither does the work itself. Each item
 * or button only forwards to a callback the caller supplies, so the caller owns navigation,
 * sign-out and storage. Each piece keeps only local UI state, held with remember: the menu's open
 * flag and the typed password.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import mtd.composeapp.generated.resources.Res
import mtd.composeapp.generated.resources.validate_fp
import org.jetbrains.compose.resources.stringResource
import uk.co.norviria.pcitsabridge.model.ActiveAccount

/**
 * Every item first sets expanded to false and then calls its callback, so the menu is already
 * closed when the action runs. The three account items appear only when activeAccount is non-null,
 * while About and Logout always appear. Passing null for onAboutClick keeps the About item, which
 * then only closes the menu.
 */
@Composable
fun menuButtons(
    activeAccount: ActiveAccount?,
    onShowItsaStatus: () -> Unit,
    onResetHMRCAuthority: () -> Unit,
    onShowFPHeaderResults: () -> Unit,
    onAboutClick: (() -> Unit)? = {},
    onLogout: () -> Unit
) {
    // Starts closed, and remember keeps the flag across recompositions; each change recomposes the
    // dropdown.
    val expanded = remember { mutableStateOf(false) }
    Row {
        IconButton(
            onClick = { expanded.value = true },
            content = {
                Icon(
                    imageVector = Icons.Default.Menu,
                    contentDescription = "More"
                )
            }
        )
        // Tapping outside or pressing back calls onDismissRequest, which closes the menu without
        // running any action.
        DropdownMenu(
            expanded = expanded.value,
            onDismissRequest = { expanded.value = false }
        ) {
            // Account actions, only offered while an account is active
            if (activeAccount != null) {
                DropdownMenuItem(
                    text = { Text("ITSA Status") },
                    onClick = {
                        expanded.value = false
                        onShowItsaStatus()
                    }
                )
                DropdownMenuItem(
                    text = { Text("Reset HMRC Authority") },
                    onClick = {
                        expanded.value = false
                        onResetHMRCAuthority()
                    }
                )
                // Fraud prevention headers validation
                DropdownMenuItem(
                    text = { Text(stringResource(Res.string.validate_fp)) },
                    onClick = {
                        expanded.value = false
                        onShowFPHeaderResults()
                    }
                )
            }
            // About
            DropdownMenuItem(
                leadingIcon = { Icon(imageVector = Icons.Default.Info, contentDescription = "About") },
                text = { Text("About") },
                onClick = {
                    expanded.value = false
                    onAboutClick?.invoke()
                }
            )
            // Logout / Sign Out
            DropdownMenuItem(
                leadingIcon = { Icon(Icons.AutoMirrored.Default.ExitToApp, "Logout") },
                text = { Text("Logout HMRC") },
                onClick = {
                    expanded.value = false
                    onLogout()
                }
            )
        }
    }
}

/**
 * The dialog never hides itself: Save only hands the current text to onSave, so the caller must
 * stop composing the dialog to close it. Save is not blocked on empty input, so onSave can receive
 * an empty string.
 */
@Composable
fun PasswordFileDialog(
    fileName: String,
    onSave: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // Held only while the dialog is in composition, so once the caller removes it, a later showing
    // starts with an empty field.
    val password = remember { mutableStateOf("") }
    // Tapping outside the dialog and pressing Cancel both call onDismiss, so callers handle one
    // cancel path.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { onSave(password.value) }) { Text("Save") }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss) { Text("Cancel") }
        },
        title = {
            Text("Save Workbook Password")
        },
        text = {
            Column {
                Text("Enter the password of '$fileName'. It is stored encrypted and used to open the file.")
                Spacer(Modifier.height(8.dp))
                // The password transformation masks only what is displayed; password.value keeps
                // the plain text that goes to onSave.
                OutlinedTextField(
                    value = password.value,
                    onValueChange = { password.value = it },
                    label = { Text("Password") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password)
                )
            }
        }
    )
}

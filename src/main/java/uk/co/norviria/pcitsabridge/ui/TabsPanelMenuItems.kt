/*
 * Private helpers for a tabs panel: get/set wrappers over Compose MutableState flags and a
 * password string, the overflow menu's items, and the Cancel and Save buttons of a password
 * dialog. Each menu item first collapses the menu by writing false into the shared expanded state,
 * then runs its callback. The Save button reads the same password state that the change handler
 * writes.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import uk.co.norviria.pcitsabridge.model.ActiveAccount

// State accessors for the panel's and dialogs' flags, the dropdown menu items, and the
// password dialog's button pieces.
private fun setDoneSubmit(
    doneSubmit: MutableState<Boolean>,
    value: Boolean
) {
    doneSubmit.value = value
}
private fun getDoLoadData(doLoadData: MutableState<Boolean>):Boolean{
    return doLoadData.value;
}
private fun setDoLoadData(doLoadData: MutableState<Boolean>,value: Boolean)
{
    doLoadData.value=value;
}
private fun setExpanded(expanded:  MutableState<Boolean>,value: Boolean){
    expanded.value = value
}
private fun getExpanded(expanded: MutableState<Boolean>):Boolean{
    return expanded.value;
}
/**
 * The items in the three dot menu
 */
@Composable
private fun ColumnScope.menuButtonItems(
    activeAccount: ActiveAccount?,
    onShowItsaStatus: () -> Unit,
    onResetHMRCAuthority: () -> Unit,
    onAboutClick: () -> Unit,
    onLogout: () -> Unit,
    expanded:  MutableState<Boolean>
) {

    val localNino = activeAccount?.nino
    // The ITSA status item appears only when there is an active account whose nino is neither null
    // nor blank; a nino of "  " hides it. The other three items always show.
    if (activeAccount != null && !localNino.isNullOrBlank()) {
        DropdownMenuItem(
            text = { Text("ITSA status") },
            onClick = {
                setExpanded(expanded,false)
                onShowItsaStatus()
            }
        )
    }
    DropdownMenuItem(
        text = { Text("Reset HMRC Authority") },
        onClick = {
            setExpanded(expanded,false)
            onResetHMRCAuthority()
        }
    )
    DropdownMenuItem(
        text = { Text("About") },
        onClick = {
            setExpanded(expanded,false)
            onAboutClick()
        }
    )
    DropdownMenuItem(
        text = { Text("Sign out") },
        onClick = {
            setExpanded(expanded,false)
            onLogout()
        }
    )

}
/**
 * Writes the edited text into the state the Save button reads, so each change updates both its
 * enabled flag and the value it submits.
 */
private fun passwordFileDialogPasswordChanged(password: MutableState<String>,value:String)
{
    password.value=value
}
@Composable
private fun passwordFileDialogDismissButton(onDismissRequest: () -> Unit)
{
    // Cancel just invokes onDismissRequest and leaves the password state untouched.
    TextButton(onClick = onDismissRequest) { Text("Cancel") }
}

private fun setPassword(password: MutableState<String>,value:String)
{
    password.value=value
}
private fun getPassword( password: MutableState<String>):String{ return  password.value}
@Composable
private fun passwordFileDialogSaveButton(onOKClick: (value: String) -> Unit,
                                         password: MutableState<String>
)
{
    // The password is read during composition, so enabled is re-evaluated on each change; "" or "
    // " keeps Save disabled, while "a" enables it and passes "a" to onOKClick.
    Button(
        onClick = { onOKClick(getPassword(password)) },
        enabled = getPassword(password).isNotBlank()
    ) { Text("Save") }
}

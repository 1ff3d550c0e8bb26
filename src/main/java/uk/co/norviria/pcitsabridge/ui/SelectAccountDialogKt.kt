/*
 * Shows a dialog for choosing which stored account to load. From it the user can also create an
 * account, delete one after confirming, switch HMRC sandbox test mode or log out. The chosen name
 * and any pending deletion are kept in remembered state and handed to each AccountItem row as
 * MutableState objects, so a row can change them. The OK button then reads the chosen name back.
 * Nested dialogs for delete confirmation, account creation and test-mode info appear when their
 * own flags are set, and every action the user confirms is passed to the caller through the
 * callbacks.
 */
package uk.co.norviria.pcitsabridge.ui

import SelbeVan.AccountSettings
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import mtd.composeapp.generated.resources.Res
import mtd.composeapp.generated.resources.logout_app
import mtd.composeapp.generated.resources.ok
import org.jetbrains.compose.resources.stringResource
import uk.co.norviria.pcitsabridge.settings.SettingsManager

/**
 * activeAccountName only sets the first selection. The remember calls have no keys, so a later
 * value from the caller does not replace what the user has picked while the dialog stays in
 * composition.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SelectAccountDialog(
    activeAccountName: String,
    availableAccounts: List<AccountSettings>,
    isTestMode: Boolean,
    onDismiss: () -> Unit,
    onAccountDeleted: (String) -> Unit,
    onAccountSelected: (String) -> Unit,
    onCreateAccount: (AccountSettings) -> Unit,
    onCreateTestAccount: (List<String>) -> Unit,
    onCreateTestAgent: () -> Unit,
    onTestModeSelected: (Boolean) -> Unit,
    onLogout: () -> Unit
) {
    var showCreateAccount by remember { mutableStateOf(false) }
    // An empty string means no deletion is pending, and any non-blank name opens the confirmation
    // dialog. The state object is kept next to the delegated var so the same holder can be passed
    // into AccountItem.
    val accountForDeleteState = remember { mutableStateOf("") }
    var accountForDelete by accountForDeleteState
    var showTestModeInfo by remember { mutableStateOf(false) }
    // Kept as a State object as well as a delegated var, so rows and the OK button share one
    // source of truth for the selected name.
    val selectedAccountState = remember { mutableStateOf(activeAccountName) }
    var selectedAccount by selectedAccountState

    // Created outside the LazyColumn so the list and the VerticalScrollbar adapter follow the same
    // scroll position.
    val listState = rememberLazyListState(0, 0)

    AppDialog(
        title = "Select Account",
        width = 800.dp,
        height = 700.dp,
        onDismiss = onDismiss,
        content = {
            Box(modifier = Modifier.fillMaxSize()) {
                // The label is empty unless test mode is on and SettingsManager.IGNORE_TEST_MODE
                // is false. For example, isTestMode = true with the flag false gives the title
                // "Select the Test Mode account to load...".
                val tm = if (!SettingsManager.IGNORE_TEST_MODE && isTestMode) "Test Mode" else ""

                Column(
                    modifier = Modifier.fillMaxSize().padding(32.dp),
                    verticalArrangement = Arrangement.SpaceAround,
                    horizontalAlignment = Alignment.Start) {
                    TitleLarge("Select the $tm account to load...")

                    // With no accounts, a message replaces the list, and only the Create button
                    // below stays usable.
                    if (availableAccounts.isEmpty())
                        TitleMedium("No accounts have been added yet. Please create one...")
                    else {
                        // weight(1f, false) lets the list take the leftover height without being
                        // forced to fill it. A short list stays compact, and a long one is capped
                        // so it scrolls and the Create row stays visible.
                        Box (modifier = Modifier.fillMaxWidth().weight(1f, false)) {
                            LazyColumn(
                                modifier = Modifier
                                    .fillMaxWidth(),
                                state = listState,
                                contentPadding = PaddingValues(start = 0.dp, top = 8.dp, end = 12.dp, bottom = 8.dp),
                                verticalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                // Every row receives the same two state holders. Picking an
                                // account in one row therefore replaces the previous selection,
                                // and a delete request from any row opens the single confirmation
                                // dialog.
                                items(availableAccounts) { account ->
                                    AccountItem(
                                        accountSettings = account,
                                        isTestParam = isTestMode,
                                        selectedAccountName = selectedAccountState,
                                        accountForDelete = accountForDeleteState
                                    )
                                }
                            }
                            // Drawn over the right edge of the Box. The list's 12dp end padding
                            // keeps row content clear of it.
                            VerticalScrollbar(
                                adapter = rememberScrollbarAdapter(listState),
                                modifier = Modifier
                                    .align(Alignment.CenterEnd)
                                    .fillMaxHeight())
                        }
                    }
                    Row(
                        modifier = Modifier.padding(top = 16.dp),
                        horizontalArrangement = Arrangement.spacedBy(24.dp)
                    ) {
                        // Clearing the selection first disables OK until an account is picked
                        // again after the create dialog closes.
                        Button(
                            onClick = {
                                selectedAccount = ""
                                showCreateAccount = true
                            },
                            modifier = Modifier.width(200.dp),

                            ) {
                            TitleMedium("Create")
                        }
                    }
                }
            }

            if (accountForDelete.isNotBlank())
                AlertDialog(
                    onDismissRequest = { accountForDelete = "" },
                    confirmButton = {
                        Button(onClick = {
                            onAccountDeleted(accountForDelete)
                            accountForDelete = ""
                        }) { Text("Yes") }
                    },

                    dismissButton = {
                        Button(onClick = { accountForDelete = "" }) { Text("No") }
                    },
                    title = { },
                    text = { Text("Are you sure you want to delete Account $accountForDelete and lose all authentication data?") },
                )

            if (showCreateAccount) {
                // The test-account and test-agent callbacks hide this dialog before forwarding.
                // onCreateAccount is passed straight through and does not clear showCreateAccount
                // here.
                CreateAccountDialog(
                    isTestMode = isTestMode,
                    onDismiss = { showCreateAccount = false },
                    onCreateAccount = onCreateAccount,
                    onCreateTestAccount = {
                        showCreateAccount = false
                        onCreateTestAccount(it)
                    },
                    onCreateTestAgent = {
                        showCreateAccount = false
                        onCreateTestAgent()
                    }
                )
            }

            if (showTestModeInfo) {

                // Information only: closing it resets the flag and changes nothing else.
                AlertDialog(
                    onDismissRequest = { showTestModeInfo = false },
                    confirmButton = {
                        Button(onClick = { showTestModeInfo = false }) { Text("OK") }
                    },
                    title = { },
                    text = {
                        Text("HMRC Sandbox Testing will only be enabled on a NEW account.")
                    }
                )
            }
        },
        controlRow = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp)
                    .padding(end = 24.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Logout is forwarded at once, with no confirmation step in this dialog.
                DialogButton(
                    title = stringResource(Res.string.logout_app),
                    onClick = { onLogout() })
                // This spacer and the one after the checkbox group have equal weight, so the
                // test-mode controls sit centred between Logout and OK.
                Spacer(modifier = Modifier.weight(1f))

                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    TitleLarge("HMRC Sandbox Test Mode")
                    // The checked state comes from the isTestMode parameter, not local state. A
                    // click only reports the new value, and the box changes when the caller passes
                    // it back.
                    Checkbox(
                        checked = isTestMode,
                        onCheckedChange = onTestModeSelected
                    )
                    IconButton(onClick = { showTestModeInfo = true }) {
                        Icon(
                            imageVector = Icons.Default.Info,
                            tint = MaterialTheme.colorScheme.primary,
                            contentDescription = "Information"
                        )
                    }
                }

                Spacer(modifier = Modifier.weight(1f))

                // Enabled only for a non-blank selection, which also blocks the empty value set by
                // Create. Clicking forwards the name and leaves closing the dialog to the caller.
                DialogButton(
                    title = stringResource(Res.string.ok),
                    enabled = selectedAccount.isNotBlank(),
                    onClick = { onAccountSelected(selectedAccount) }
                )
            }
        }
    )
}

/*
 * Shows a Compose account picker that lets the user choose, delete or create an account and toggle
 * HMRC sandbox test mode. The chosen account is held in local state and reaches the caller only
 * through onAccountSelected when OK is pressed. Deletions, account creation, logout and the
 * test-mode toggle are passed straight out through their callbacks, so the list and checkbox
 * change only when the caller recomposes with new values. Two local flags open nested dialogs, one
 * for account creation and one for the test-mode help text.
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
import androidx.compose.material.icons.automirrored.filled.Help
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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

@Composable
fun SelectAccountDialog(activeAccountName: String, availableAccounts: List<AccountSettings>,
                        isTestMode: Boolean,
                        onDismiss: () -> Unit,
                        onAccountDeleted: (String) -> Unit, onAccountSelected: (String) -> Unit,
                        onCreateAccount: (AccountSettings) -> Unit,
                        onCreateTestAccount: (List<String>) -> Unit,
                        onCreateTestAgent: () -> Unit,
                        onTestModeSelected: (Boolean) -> Unit,
                        onLogout: () -> Unit,
) {
    var showCreateAccount by remember { mutableStateOf(false) }
    var showTestModeInfo by remember { mutableStateOf(false) }
    // remember has no key, so the selection is seeded from activeAccountName only on first
    // composition; a later change to activeAccountName does not reset it.
    var selectedAccount by remember { mutableStateOf(activeAccountName) }
    val listState = rememberLazyListState()
    AppDialog("Select Account",null,
        800.dp,700.dp, false,
        onDismiss ,
        bottomBar = {
            Row(modifier = Modifier.fillMaxWidth().padding(16.dp).padding(end=24.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top) {
                DialogButton(stringResource(Res.string.logout_app)) { onLogout() }
                // This spacer and the one after the test-mode group share the free width equally,
                // which keeps that group centred between Logout and OK.
                Spacer(modifier = Modifier.weight(1f))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    TitleLarge("HMRC Sandbox Test Mode")
                    // The checkbox has no state of its own; it shows the caller's isTestMode and
                    // flips only after the caller applies onTestModeSelected and recomposes.
                    Checkbox(checked = isTestMode, onCheckedChange = onTestModeSelected)
                    IconButton(onClick = { showTestModeInfo = true }) {
                        Icon(Icons.AutoMirrored.Filled.Help, contentDescription = "Help")
                    }
                }
                Spacer(modifier = Modifier.weight(1f))
                // OK is enabled only for a non-blank selection, so it is disabled after "Create a
                // New Account..." clears the selection until a row is picked again.
                DialogButton(stringResource(Res.string.ok), !selectedAccount.isBlank()) {
                    onAccountSelected(selectedAccount)
                }
            }
        }
    ) {
        Box(modifier = Modifier.fillMaxSize()) {
            // Main content
            Column(modifier = Modifier.fillMaxSize().padding(32.dp), verticalArrangement = Arrangement.SpaceAround, horizontalAlignment = Alignment.Start) {
                // The label is filled only when IGNORE_TEST_MODE is false and isTestMode is true,
                // giving "Select the Test Mode account to load..."; in every other case the title
                // has no mode label.
                val tm = if (!SettingsManager.IGNORE_TEST_MODE && isTestMode) "Test Mode" else ""
                TitleLarge("Select the $tm account to load...")
                if (availableAccounts.isEmpty()) {
                    TitleMedium("No accounts have been added yet. Please create one...")
                } else {
                    // Scrollable list of accounts
                    Box(modifier = Modifier.fillMaxWidth().weight(1f, fill = false)) {
                        // The list and the scrollbar overlaid on its right edge share listState so
                        // they scroll together; the 12.dp end padding keeps rows from running
                        // under the scrollbar.
                        LazyColumn(
                            modifier = Modifier.fillMaxWidth(),
                            state = listState,
                            contentPadding = PaddingValues(top = 8.dp, end = 12.dp, bottom = 8.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // Each row receives the current selection so it can mark itself;
                            // picking a row only updates local state, while a delete goes straight
                            // to the caller.
                            items(availableAccounts) { account ->
                                accountItem(
                                    account, isTestMode, selectedAccount,
                                    onSelect = { selectedAccount = it },
                                    onDelete = onAccountDeleted
                                )
                            }
                        }
                        VerticalScrollbar(
                            adapter = rememberScrollbarAdapter(listState),
                            modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight()
                        )
                    }
                }
                Row(modifier = Modifier.padding(top=16.dp),
                    horizontalArrangement = Arrangement.spacedBy(24.dp),
                    verticalAlignment = Alignment.Top) {
                    // The selection is cleared before the create dialog opens, so a stale choice
                    // cannot be confirmed with OK after creating an account.
                    Button(onClick = { selectedAccount = ""; showCreateAccount = true },
                        modifier = Modifier.width(200.dp)) {
                        Text("Create a New Account...")
                    }
                }
            }
        }
        if (showCreateAccount) {
            // The test-account and test-agent callbacks close this dialog before forwarding, and
            // the dismiss callback only closes it; onCreateAccount is passed unchanged, so the
            // create dialog stays open after it unless the caller recomposes this dialog away.
            CreateAccountDialog(isTestMode,
                { showCreateAccount = false },
                onCreateAccount,
                { services -> showCreateAccount = false; onCreateTestAccount(services) },
                { showCreateAccount = false; onCreateTestAgent() }
            )
        }
        if (showTestModeInfo) {
            // The help alert only shows text; both dismissing it and pressing OK just clear
            // showTestModeInfo.
            AlertDialog(
                onDismissRequest = { showTestModeInfo = false },
                confirmButton = { Button(onClick = { showTestModeInfo = false }) { Text("OK") } },
                title = { Text("HMRC Sandbox Test Mode") },
                text = {
                    Text("When checked, all new client accounts created will communicate with HMRC's sandbox (Test Mode), not live systems. This toggle does not affect existing accounts.")
                }
            )
        }
    }
}

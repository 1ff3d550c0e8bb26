/*
 * Shows a modal form for adding an account. It does not save anything itself: the result goes back
 * to the caller through callbacks. Local Compose state holds the raw text of the name, NINO, VRN
 * and ASN fields and the chosen tab. Normalised copies derived from that text feed validation, the
 * OK button's enabled state and the AccountSettings that gets built. When test mode is active and
 * SettingsManager.IGNORE_TEST_MODE is false, service checkboxes replace the text fields and OK
 * calls the optional test callbacks instead. An individual with both a NINO and a VRN must pass a
 * second confirmation dialog before onCreateAccount fires, and each path that creates something
 * ends by calling onDismiss.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import mtd.composeapp.generated.resources.Res
import mtd.composeapp.generated.resources.cancel
import mtd.composeapp.generated.resources.ok
import org.jetbrains.compose.resources.stringResource
import uk.co.norviria.pcitsabridge.data.AccountSettings
import uk.co.norviria.pcitsabridge.data.AgentSettings
import uk.co.norviria.pcitsabridge.settings.SettingsManager
import uk.co.norviria.pcitsabridge.util.Util

/**
 * Nothing is returned. The only outputs are onCreateAccount, the two optional test callbacks and
 * onDismiss. The test callbacks default to null, and in that case pressing OK in test mode creates
 * nothing but still closes the dialog through onDismiss.
 */
@Composable
fun CreateAccountDialog(
    isTestMode: Boolean,
    onDismiss: () -> Unit,
    onCreateAccount: (AccountSettings) -> Unit,
    onCreateTestAccount: ((List<String>) -> Unit)? = null,
    onCreateTestAgent: (() -> Unit)? = null
) {
    // Field text is kept as typed in remember-backed state. It survives recomposition but starts
    // empty again whenever the dialog leaves the composition and is shown again.
    var nameText by remember { mutableStateOf("") }
    var ninoText by remember { mutableStateOf("") }
    var vrnText by remember { mutableStateOf("") }
    var asnText by remember { mutableStateOf("") }
    // Only the exact strings "individual" and "agent" are compared below, and the tab index is 0
    // for "individual" and 1 otherwise. Switching tabs keeps the other tab's text, but only the
    // current tab's fields are used when the account is built.
    var accountType by remember { mutableStateOf("individual") } // "individual" or "agent"
    
    // Test account service selection
    var includeNino by remember { mutableStateOf(true) }
    // Both services start ticked, so in test mode OK is enabled straight away for an individual.
    var includeVrn by remember { mutableStateOf(true) }
    
    // State for confirmation dialog when both NINO and VRN are provided
    var showConfirmAccountCreateDialog by remember { mutableStateOf(false) }
    
    // Each normalised value is recomputed only when its source text changes. The NINO field
    // already strips non-alphanumerics and uppercases as the user types, so trim and uppercase
    // here act on text that is normally already in that shape.
    val normalisedNino = remember(ninoText) { ninoText.trim().uppercase() }
    // Keeps digits only, so a value such as "GB 123 456 789" would become "123456789". The field's
    // own filter means typed input already arrives here as digits.
    val normalisedVrn = remember(vrnText) { vrnText.filter { it.isDigit() } }
    // ASN text is stored exactly as typed, so case and surrounding spaces are handled here: "
    // barn1234567 " becomes "BARN1234567" both for validation and for the saved account.
    val normalisedAsn = remember(asnText) { asnText.trim().uppercase() }
    
    // OK enablement is worked out inside the buttons lambda from current state on each
    // recomposition. Worked case in normal mode for an individual: name "Home", NINO "AB123456C"
    // and VRN "12345". If Util.isValidVrn rejects the five-digit VRN, then the VRN is non-empty
    // and invalid, so OK stays disabled until it is completed or cleared.
    AppDialog(
        title = "Create a New Account",
        width = 800.dp,
        height = 700.dp,
        onDismiss = onDismiss,
        buttons = {
            val enableOk = if (!SettingsManager.IGNORE_TEST_MODE && isTestMode) {
                // In test mode, enable OK if agent is selected OR if at least one service is selected
                accountType == "agent" || (includeNino || includeVrn)
            } else {
                // In normal mode, enable OK if name is provided AND (valid ASN for an agent, otherwise valid NINO OR valid VRN, with no invalid one filled in)
                nameText.isNotBlank() && 
                (if (accountType == "agent") 
                    Util.isValidAsn(normalisedAsn)
                else 
                    (Util.isValidNino(normalisedNino) || Util.isValidVrn(normalisedVrn)) &&
                    (normalisedNino.isEmpty() || Util.isValidNino(normalisedNino)) &&
                    (normalisedVrn.isEmpty() || Util.isValidVrn(normalisedVrn))
                )
            }
            
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp)
                    .padding(end = 24.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                // Cancel only calls onDismiss, so typed text is dropped with the dialog and no
                // creation callback runs.
                DialogButton(
                    text = stringResource(Res.string.cancel),
                    onClick = onDismiss
                )
                Spacer(modifier = Modifier.width(24.dp))
                // In normal mode OK needs a non-blank name plus a valid ASN for an agent, or for an
                // individual at least one valid NINO or VRN and no invalid one filled in. In test
                // mode an individual needs at least one service ticked, and an agent needs nothing.
                DialogButton(
                    text = stringResource(Res.string.ok),
                    onClick = {
                        if (!SettingsManager.IGNORE_TEST_MODE && isTestMode) {
                            // In test mode nothing the user typed is used. The agent branch passes
                            // no arguments at all, and the individual branch passes only the
                            // ticked services.
                            if (accountType == "agent") {
                                onCreateTestAgent?.invoke()
                            } else {
                                // Create test account with selected services
                                val services = mutableListOf<String>()
                                // Service identifiers are added in a fixed order. With both boxes
                                // ticked the list is ["mtd-income-tax", "mtd-vat"]; with only VRN
                                // ticked it is ["mtd-vat"]. The enablement rule keeps an empty
                                // list from reaching this point.
                                if (includeNino) services.add("mtd-income-tax")
                                if (includeVrn) services.add("mtd-vat")
                                onCreateTestAccount?.invoke(services)
                            }
                            // Dismissal follows straight after the callback in both test branches,
                            // whether or not a callback was supplied.
                            onDismiss()
                        } else {
                            // Check if account has both NINO and VRN - if so, show confirmation dialog
                            if (accountType == "agent") {
                                // An agent account carries only the trimmed name and the
                                // normalised ASN. Any NINO or VRN typed on the Individual tab is
                                // left out.
                                onCreateAccount(
                                    AccountSettings(
                                        name = nameText.trim(),
                                        agentSettings = AgentSettings(asn = normalisedAsn)
                                    )
                                )
                                onDismiss()
                            } else if (normalisedNino.isNotEmpty() && normalisedVrn.isNotEmpty()) {
                                // Account has both NINO and VRN - ask for confirmation
                                showConfirmAccountCreateDialog = true
                            } else {
                                // Account has only one credential or none - proceed without confirmation
                                onCreateAccount(
                                    AccountSettings(
                                        name = nameText.trim(),
                                        nino = normalisedNino,
                                        vrn = normalisedVrn
                                    )
                                )
                                // This branch is reached with exactly one of NINO or VRN, and the
                                // missing one is passed as an empty string. The enablement rule
                                // means both are never empty here. The both-present branch above
                                // only raises the confirmation flag and does not call onDismiss,
                                // so the form stays open behind the confirmation dialog.
                                onDismiss()
                            }
                        }
                    },
                    enabled = enableOk
                )
            }
        },
        content = {
            Box(modifier = Modifier.fillMaxSize()) {
                // Main form content
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(32.dp),
                    verticalArrangement = Arrangement.spacedBy(32.dp)
                ) {
                    // Title section
                    if (!SettingsManager.IGNORE_TEST_MODE && isTestMode) {
                        // Test mode gets its own heading and a note that HMRC-generated test
                        // details are used instead of the user's own numbers.
                        TitleLarge("Create a Test Account")
                        Text(
                            text = "Normally you would enter your own NI and VRN or tax agent numbers here, but for \ntesting purposes we have to use the HMRC generated test account details.",
                        )
                    } else {
                        TitleLarge("Enter the new Account Details")
                    }
                    
                    // Account type selection tabs
                    val selectedTabIndex = if (accountType == "individual") 0 else 1

                    // The tab row is driven by accountType. Clicking a tab only changes that
                    // state, and the content below follows it on the next recomposition.
                    PrimaryTabRow(
                        selectedTabIndex = selectedTabIndex,
                        modifier = Modifier.widthIn(max = 600.dp)
                    ) {
                        // Individual tab
                        Tab(
                            selected = selectedTabIndex == 0,
                            onClick = {
                                accountType = "individual"
                            },
                            text = {
                                TitleMedium("Individual")
                            }
                        )

                        // Agent tab  
                        Tab(
                            selected = selectedTabIndex == 1,
                            onClick = {
                                accountType = "agent"
                            },
                            text = {
                                TitleMedium("Agent")
                            }
                        )
                    }

                    // The same test-mode check, !IGNORE_TEST_MODE && isTestMode, appears in the
                    // enablement rule, the OK handler and here. All of them have to agree, or the
                    // form shown would not match what OK does.
                    if (!SettingsManager.IGNORE_TEST_MODE && isTestMode) {
                        // Show only relevant section for test mode
                        if (accountType == "individual") {
                            // Service selection for test individual account
                            Column(
                                modifier = Modifier.fillMaxHeight(),
                                horizontalAlignment = Alignment.Start,
                                verticalArrangement = Arrangement.SpaceAround
                            ) {
                                Text(
                                    text = "Create an Individual Test Account with:",
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.Medium,
                                    color = MaterialTheme.colorScheme.onSurface
                                )
                                
                                Row(
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.Start
                                ) {
                                    // Unticking both boxes is allowed. It disables OK and shows
                                    // the warning below; it is not blocked here.
                                    Checkbox(
                                        checked = includeNino,
                                        onCheckedChange = { includeNino = it }
                                    )
                                    Spacer(modifier = Modifier.width(8.dp))
                                    Text("NI Number (Income Tax)")
                                }
                                
                                Row(
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.Start
                                ) {
                                    Checkbox(
                                        checked = includeVrn,
                                        onCheckedChange = { includeVrn = it }
                                    )
                                    Spacer(modifier = Modifier.width(8.dp))
                                    Text("VRN (VAT)")
                                }
                                
                                if (!includeNino && !includeVrn) {
                                    Text(
                                        "Please select at least one service",
                                        color = MaterialTheme.colorScheme.error,
                                        fontSize = 12.sp
                                    )
                                }
                            }
                        } else {
                            // Agent test message
                            Text(
                                text = "Press OK to create a Tax Agent Services account for testing",
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Medium,
                                color = MaterialTheme.colorScheme.onSurface
                            )
                        }
                    } else {
                        // Outside test mode both tabs share the name field. The tab decides
                        // whether the NINO/VRN pair or the ASN field follows it.
                        if (accountType == "individual") {
                            Text("for a Tax paying individual or business with an NI and or VAT number")
                        } else {
                            Text("for a Tax Agent Services Account")
                        }
                        // Name field with wider constraint
                        OutlinedTextField(
                            value = nameText,
                            onValueChange = { nameText = it },
                            modifier = Modifier.widthIn(min = 320.dp),
                            label = { Text("Account Name") },
                            supportingText = { Text("A name to identify this account") },
                            singleLine = true
                        )

                        // Typing "ab 12-34 56c" is stored as "AB123456C": spaces and punctuation
                        // are removed, letters are uppercased and the result is capped at 9
                        // characters, so longer pasted text is cut off rather than rejected. The
                        // VRN field likewise keeps at most 9 digits.
                        if (accountType == "individual") {
                            // NINO and VRN row
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(16.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                // NINO field
                                OutlinedTextField(
                                    value = ninoText,
                                    onValueChange = { ninoText = it.filter { c -> c.isLetterOrDigit() }.uppercase().take(9) },
                                    modifier = Modifier.widthIn(min = 220.dp),
                                    label = { Text("NI Number") },
                                    placeholder = { Text("AB123456C") },
                                    isError = ninoText.isNotEmpty() && !Util.isValidNino(normalisedNino),
                                    supportingText = {
                                        if (ninoText.isNotEmpty() && !Util.isValidNino(normalisedNino)) {
                                            // An error shows only once the field holds something,
                                            // so an empty NINO is never flagged, even though OK
                                            // still needs a valid NINO or VRN.
                                            Text("Invalid NI number format", color = MaterialTheme.colorScheme.error)
                                        } else {
                                            Text("Required for Income Tax reports")
                                        }
                                    },
                                    singleLine = true
                                )

                                // VRN field
                                OutlinedTextField(
                                    value = vrnText,
                                    onValueChange = { vrnText = it.filter { c -> c.isDigit() }.take(9) },
                                    modifier = Modifier.widthIn(min = 220.dp),
                                    label = { Text("VAT Number") },
                                    placeholder = { Text("123456789") },
                                    isError = vrnText.isNotEmpty() && !Util.isValidVrn(normalisedVrn),
                                    supportingText = {
                                        if (vrnText.isNotEmpty() && !Util.isValidVrn(normalisedVrn)) {
                                            // The word "format" is added only when the length is
                                            // not 9. So "12345" reads "Invalid VAT number format",
                                            // while nine digits that Util.isValidVrn still rejects
                                            // read just "Invalid VAT number".
                                            Text(
                                                "Invalid VAT number${if (normalisedVrn.length != 9) " format" else ""}",
                                                color = MaterialTheme.colorScheme.error
                                            )
                                        } else {
                                            Text("Required for VAT reports")
                                        }
                                    },
                                    singleLine = true
                                )
                            }
                        } else {
                            // ASN field with wider constraint
                            OutlinedTextField(
                                value = asnText,
                                onValueChange = { asnText = it },
                                modifier = Modifier.widthIn(min = 320.dp),
                                label = { Text("Agent Services Number") },
                                placeholder = { Text("ARN") },
                                isError = asnText.isNotEmpty() && !Util.isValidAsn(normalisedAsn),
                                supportingText = {
                                    if (asnText.isNotEmpty() && !Util.isValidAsn(normalisedAsn)) {
                                        // This follows the same pattern with a length of 11.
                                        // "BARN12" gets "format" added, while an 11-character
                                        // value that Util.isValidAsn rejects does not. The length
                                        // is measured after trimming, so surrounding spaces do not
                                        // count.
                                        Text(
                                            "Invalid Agent number${if (normalisedAsn.length != 11) " format" else ""}",
                                            color = MaterialTheme.colorScheme.error
                                        )
                                    } else {
                                        Text("Example: BARN1234567")
                                    }
                                },
                                singleLine = true
                            )
                        }
                    }
                }
            }
            
            // Confirmation dialog for accounts with both NINO and VRN
            if (showConfirmAccountCreateDialog) {
                // Drawn over the form while showConfirmAccountCreateDialog is true. Dismissing it
                // by clicking outside or pressing its Cancel only clears that flag, so the form
                // and its values stay in place for editing.
                AlertDialog(
                    onDismissRequest = { showConfirmAccountCreateDialog = false },
                    title = { TitleLarge("Confirm Account Creation") },
                    text = {
                        Column(
                            verticalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            Text(
                                "You have provided both NI and VAT credentials.",
                                fontWeight = FontWeight.Medium
                            )
                            Text(
                                "Is this correct?",
                                fontWeight = FontWeight.Medium
                            )
                        }
                    },
                    confirmButton = {
                        Button(
                            onClick = {
                                showConfirmAccountCreateDialog = false
                                onCreateAccount(
                                    AccountSettings(
                                        name = nameText.trim(),
                                        nino = normalisedNino,
                                        vrn = normalisedVrn
                                    )
                                )
                                onDismiss()
                            }
                        ) {
                            // Confirming builds the account from the state as it is at click time,
                            // clears the flag, and closes the whole dialog through onDismiss.
                            Text("Yes, create account")
                        }
                    },
                    dismissButton = {
                        Button(
                            onClick = { showConfirmAccountCreateDialog = false }
                        ) {
                            Text("Cancel")
                        }
                    }
                )
            }
        }
    )
}

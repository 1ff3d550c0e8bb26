/*
 * Collects the details for a new account in one of two modes, chosen by isTestMode unless
 * SettingsManager.IGNORE_TEST_MODE is set. In test mode the user ticks services for an individual,
 * or just confirms for an agent, and OK hands the choice to the optional test callbacks. In normal
 * mode the user enters a name with a NINO and/or VRN, or an ASN, checked by the Util validators,
 * and OK builds an AccountSettings for onCreateAccount. The accountType string set by the tabs
 * decides which fields are shown, which checks enable OK and which account is built, and every OK
 * path ends in onDismiss.
 */
package uk.co.norviria.pcitsabridge.ui

import SelbeVan.AccountSettings
import SelbeVan.AgentSettings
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
import uk.co.norviria.pcitsabridge.settings.SettingsManager
import uk.co.norviria.pcitsabridge.util.Util
import uk.co.norviria.pcitsabridge.util.Util.isValidAsn
import uk.co.norviria.pcitsabridge.util.Util.isValidNino
import uk.co.norviria.pcitsabridge.util.Util.isValidVrn

/**
 * onCreateAccount is used only in normal mode, and the two nullable callbacks only in test mode; a
 * caller that never shows test mode can leave them at their null defaults.
 */
@Composable
fun CreateAccountDialog(
    isTestMode: Boolean,
    onDismiss: () -> Unit,
    onCreateAccount: (SelbeVan.AccountSettings) -> Unit,
    onCreateTestAccount: ((List<String>) -> Unit)? = null,
    onCreateTestAgent: (() -> Unit)? = null,
) {
    // The state has no keys, so it lives as long as the dialog. Text typed on one tab survives
    // switching to the other.
    var nameText by remember { mutableStateOf("") }
    // Because its field filters every change, ninoText holds only uppercased letters and digits,
    // at most 9 characters.
    var ninoText by remember { mutableStateOf("") }
    // Holds at most 9 digits, again because of its field's filter.
    var vrnText by remember { mutableStateOf("") }
    // Unlike the other two, the ASN text is stored exactly as typed.
    var asnText by remember { mutableStateOf("") }
    
    // Account type selection
    var accountType by remember { mutableStateOf("individual") } // "individual" or "agent"
    
    // Test mode edge case handling - checkboxes for service selection
    var includeNino by remember { mutableStateOf(true) }
    // Both services start ticked, so an untouched test individual gets both.
    var includeVrn by remember { mutableStateOf(true) }

    // The NINO and VRN fields already clean their input on every change, so these mostly repeat
    // that work. The ASN gets no such cleaning, so its trim and uppercase matter.
    val normalisedNino = remember(ninoText) { ninoText.trim().uppercase() }
    // Since vrnText is already digits only, this equals vrnText in practice.
    val normalisedVrn = remember(vrnText) { vrnText.filter { it.isDigit() } }
    // For example " barn1234567 " becomes "BARN1234567", which is also the value stored on the
    // agent account.
    val normalisedAsn = remember(asnText) { asnText.trim().uppercase() }

    // The OK and Cancel buttons go in controlRow and the form in content.
    AppDialog(
        title = "Create a New Account",
        width = 800.dp,
        height = 700.dp,
        onDismiss = onDismiss,
        controlRow = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp)
                    .padding(end = 24.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                // Cancel only dismisses; no callback receives any data.
                DialogButton(
                    title = stringResource(Res.string.cancel),
                    onClick = onDismiss
                )
                // OK is enabled only when the fields for the current tab and mode pass their
                // checks.
                Spacer(Modifier.width(24.dp))
                // Enabling and the click handler follow the same test mode condition as the
                // content, so the fields checked and used are the ones shown.
                val enabled = when {
                    // Test mode needs both a false IGNORE_TEST_MODE and a true isTestMode; with
                    // IGNORE_TEST_MODE set, normal fields are shown even when isTestMode is true.
                    !SettingsManager.IGNORE_TEST_MODE && isTestMode -> {
                        if (accountType == "agent") true // Agent test account can always be created
                        else includeNino || includeVrn // Individual test account needs at least one service
                    }
                    // For an agent only the name and ASN count. For an individual either number
                    // may be valid, so a name of "Shop" with an empty NINO and a valid VRN still
                    // enables OK.
                    accountType == "agent" -> nameText.isNotBlank() && normalisedAsn.isValidAsn()
                    else -> nameText.isNotBlank() && (normalisedNino.isValidNino() || normalisedVrn.isValidVrn())
                }
                // The click handler repeats the mode test rather than reading enabled, so mode,
                // tab and fields are re-read when it is pressed.
                DialogButton(
                    title = stringResource(Res.string.ok),
                    enabled = enabled,
                    onClick = {
                        if (!SettingsManager.IGNORE_TEST_MODE && isTestMode) {
                            // The agent test path reads no typed field, not even the name.
                            if (accountType == "agent") {
                                // Test mode agent account - call the agent callback
                                onCreateTestAgent?.invoke()
                            } else {
                                // Test mode individual account - build service list based on checkboxes
                                val serviceNames = buildList {
                                    // Names go in NINO then VRN order, so both ticked gives
                                    // ["mtd-income-tax", "mtd-vat"].
                                    if (includeNino) add("mtd-income-tax")
                                    if (includeVrn) add("mtd-vat")
                                }
                                // The list is never empty here, because OK is disabled when
                                // neither box is ticked.
                                onCreateTestAccount?.invoke(serviceNames)
                            }
                            // The dialog closes even when the matching test callback is null, so
                            // nothing is created and no message is shown.
                            onDismiss()
                        } else {
                            // Normal mode - create account based on type
                            val account = if (accountType == "agent") {
                                // The name is trimmed. The enabled check needs it non-blank, so
                                // the stored name is never empty.
                                AccountSettings(
                                    name = nameText.trim(),
                                    agent = AgentSettings(
                                        asn = normalisedAsn
                                    )
                                )
                            } else {
                                // Each number is stored as normalised only when it is valid,
                                // otherwise it is left empty. Only the fields of the selected tab
                                // are used, so entries left on the other tab are dropped.
                                AccountSettings(
                                    name = nameText.trim(),
                                    nino = if (normalisedNino.isValidNino()) normalisedNino else "",
                                    vrn = if (normalisedVrn.isValidVrn()) normalisedVrn else ""
                                )
                            }
                            // The account is handed over before the dialog is dismissed.
                            onCreateAccount(account)
                            onDismiss()
                        }
                    }
                )
            }
        },
        content = {
            Box(Modifier.fillMaxSize()) {
            // The form is padded by 32 dp and its children spaced 32 dp apart.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(32.dp),
                verticalArrangement = Arrangement.spacedBy(32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
            // Title for test mode
            if (!SettingsManager.IGNORE_TEST_MODE && isTestMode) {
                TitleLarge("Create a Test Account")
                // The text holds a literal line break, so the message always wraps at that point.
                Text(
                    "Normally you would enter your own NI and VRN or tax agent numbers here, but for \ntesting purposes we have to use the HMRC generated test account details."
                )

            } else {
                // Dialog instructions for normal mode
                TitleLarge("Enter the new Account Details")

            }

            // Tab row for account type
            PrimaryTabRow(
                selectedTabIndex = if (accountType == "individual") 0 else 1,
                modifier = Modifier.widthIn(max = 600.dp),
            ) {
                // selectedTabIndex maps "individual" to 0 and any other value to 1, matching this
                // tab and the next.
                Tab(
                    selected = accountType == "individual",
                    onClick = { accountType = "individual" },
                    text = { Text("Individual") }
                )
                Tab(
                    selected = accountType == "agent",
                    onClick = { accountType = "agent" },
                    text = { Text("Agent") }
                )
            }

            // The same mode condition as the OK button, so the form shown and the checks applied
            // always agree.
            if (!SettingsManager.IGNORE_TEST_MODE && isTestMode) {
                // Test mode - service checkboxes for individuals, info for agents
                if (accountType == "individual") {
                    // SpaceAround over the full height spreads the heading and checkbox rows down
                    // the column.
                    Column(modifier = Modifier.fillMaxHeight(), verticalArrangement = Arrangement.SpaceAround,
                        horizontalAlignment = Alignment.Start) {


                        Text("Create an Individual Test Account with:", color = MaterialTheme.colorScheme.onSurface,
                            fontSize = 16.sp, fontWeight = FontWeight.Medium)

                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                            // Ticking only changes which service names are sent; no number is
                            // entered in test mode.
                            Checkbox(
                                checked = includeNino,
                                onCheckedChange = { includeNino = it }
                            )
                            Spacer(Modifier.width(8.dp))
                            Text("NI Number (Income Tax)")
                        }

                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                            Checkbox(
                                checked = includeVrn,
                                onCheckedChange = { includeVrn = it }
                            )
                            Spacer(Modifier.width(8.dp))
                            Text("VRN (VAT)")
                        }

                        // This mirrors the disabled OK button for an individual test account with
                        // no service ticked.
                        if (!includeNino && !includeVrn) {
                            // This warning needs no input from the user to show; it appears as
                            // soon as both boxes are cleared.
                            Text("Please select at least one service",
                                color = MaterialTheme.colorScheme.error,
                                fontSize = 12.sp)
                        }

                    }
                } else {

                    
                    // No fields are shown for an agent test account, and OK is always enabled for
                    // it.
                    Text("Press OK to create a Tax Agent Services account for testing",
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 16.sp, fontWeight = FontWeight.Medium)
                }
            } else {
                // Normal mode - show input fields based on account type
                if (accountType == "individual") {
                    // Only this caption differs between tabs here; the name field below is shared
                    // by both.
                    Text("for a Tax paying individual or business with an NI and or VAT number")
                } else {
                    Text("for a Tax Agent Services Account")
                }

                // The name is not filtered as typed. It is trimmed only when the account is built,
                // and a name of spaces alone leaves OK disabled through isNotBlank.
                OutlinedTextField(
                    value = nameText,
                    onValueChange = { input -> nameText = input },
                    modifier = Modifier.widthIn(min = 320.dp),
                    label = { Text("Account Name") },
                    supportingText = { Text("Your name for this account") },
                    singleLine = true
                )
                
                if (accountType == "individual") {
                    // The NINO and VRN fields sit side by side, and either one alone is enough for
                    // OK.
                    Row (
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                        verticalAlignment = Alignment.Top
                    ){
                        // The filter strips spaces and symbols and keeps the first 9 characters,
                        // so typing "qq 12 34 56 c" stores "QQ123456C".
                        OutlinedTextField(
                            value = ninoText,
                            onValueChange = { raw ->
                                val cleaned = raw.filter { it.isLetterOrDigit() }.uppercase().take(9)
                                ninoText = cleaned
                            },
                            modifier = Modifier.widthIn(min = 220.dp),
                            label = { Text("NI Number") },
                            placeholder = { Text("QQ123456C") },
                            isError = ninoText.isNotEmpty() && !normalisedNino.isValidNino(),
                            supportingText = {
                                if (ninoText.isNotEmpty() && !normalisedNino.isValidNino()) {
                                    // The error shows only for non-empty text, so an empty field
                                    // shows the "Required" hint instead of an error.
                                    Text(
                                        "Invalid NI number format",
                                        color = MaterialTheme.colorScheme.error
                                    )
                                } else {
                                    Text("Required for Income Tax reports")
                                }
                            },
                            singleLine = true
                        )
                        // Non-digits are dropped and input is cut to 9, so "123 456 789 0" stores
                        // "123456789".
                        OutlinedTextField(
                            value = vrnText,
                            onValueChange = { raw ->
                                val cleaned = raw.filter { it.isDigit() }.take(9)
                                vrnText = cleaned
                            },
                            modifier = Modifier.widthIn(min = 220.dp),
                            label = { Text("VRN") },
                            placeholder = { Text("123456789") },
                            isError = vrnText.isNotEmpty() && !normalisedVrn.isValidVrn(),
                            supportingText = {
                                if (vrnText.isNotEmpty() && !normalisedVrn.isValidVrn()) {
                                    // " format" is added only when the length is not 9. So "12345"
                                    // shows "Invalid VAT number format", while a 9-digit value
                                    // that fails isValidVrn shows "Invalid VAT number".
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
                    // The ASN field stores raw input. Its error state is judged on the trimmed,
                    // uppercased form, so lowercase or padded input can still count as valid.
                    OutlinedTextField(
                        value = asnText,
                        onValueChange = { asnText = it },
                        modifier = Modifier.widthIn(min = 320.dp),
                        label = { Text("Agent Services Number") },
                        placeholder = { Text("BARN1234567") },
                        isError = asnText.isNotEmpty() && !normalisedAsn.isValidAsn(),
                        supportingText = {
                            if (asnText.isNotEmpty() && !normalisedAsn.isValidAsn()) {
                                // " format" is added when the normalised ASN is not 11 characters;
                                // an 11-character value that fails isValidAsn shows the shorter
                                // message.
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
        }
    )
}

/*
 * Renders the user tab as a vertical stack of cards: a user card showing the user name, a sign-out
 * label and version details, then, only when pcIdentity.userLoggedIn is true, an HMRC account card
 * and an access-requests card. Data moves one way: the caller supplies activeAccount, pcIdentity
 * and pcInfo, and the two callbacks are handed down unchanged so the tax-year menu and the manage
 * button can report back. The only local state is the tax-year menu's open flag, which
 * HmrcAccountCard holds with remember.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uk.co.norviria.pcitsabridge.model.ActiveAccount

/**
 * Everything shown comes from the parameters, and user choices leave only through
 * onSelectNewTaxYear and onManageAccounts, so the caller decides what happens after a selection.
 */
@Composable
fun UserTabPanel(
    modifier: Modifier = Modifier,
    activeAccount: ActiveAccount?,
    pcIdentity: PCIdentity,
    pcInfo: PCServerInfo?,
    onSelectNewTaxYear: (String) -> Unit,
    onManageAccounts: () -> Unit
) {
    // The caller's modifier comes first in the chain, and the fill and 24dp side padding are added
    // after it; the cards are separated by 8dp gaps.
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(start = 24.dp, end = 24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The user card and the access-requests card below both pass SERVICE_TAB_ORDER_USER as
        // their order.
        GovUKCard(
            modifier = Modifier.fillMaxWidth(),
            order = ServiceListItem.SERVICE_TAB_ORDER_USER
        ) {
            // User card contents
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top) {
                TitleLarge("User")
                Column(horizontalAlignment = Alignment.End) {
                    // pcInfo is nullable and is passed to versionInfo as it is, so versionInfo
                    // must cope with a missing server description.
                    versionInfo(pcIdentity, pcInfo)
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // The user name and sign-out label are shown whether or not userLoggedIn is
                    // true; only the cards further down depend on it.
                    BodyMedium(pcIdentity.userName)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        FALabel(
                            Modifier.padding(end = 4.dp),
                            color = LocalContentColor.current
                        )
                        Text(
                            text = "Sign Out",
                            color = LocalContentColor.current
                        )
                    }
                }
                // The weighted spacer takes all leftover width in the row, which pushes the
                // preferences column to the right edge.
                Spacer(modifier = Modifier.weight(1f))
                Column(horizontalAlignment = Alignment.End) {
                    Button(
                        onClick = { },
                        modifier = Modifier
                            .widthIn(min = 180.dp),
                        enabled = false
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(
                                Icons.Filled.MoreHoriz,
                                contentDescription = "Preferences"
                            )
                            Text("Preferences", Modifier.padding(start = 4.dp))
                        }
                    }
                }
            }
        }

        // The same flag is tested twice, so when logged in the account card always comes before
        // the access-requests card.
        if (pcIdentity.userLoggedIn) {
            // HMRC active account card
            HmrcAccountCard(activeAccount, onManageAccounts, onSelectNewTaxYear)
        }

        if (pcIdentity.userLoggedIn) {
            GovUKCard(
                modifier = Modifier.fillMaxWidth(),
                order = ServiceListItem.SERVICE_TAB_ORDER_USER
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // This card holds only its heading.
                    TitleLarge("Access Requests")
                }
            }
        }
    }
}

// Shows the account heading, the account details, the tax-year menu and the manage button
@Composable
fun HmrcAccountCard(
    activeAccount: ActiveAccount?,
    onManageAccounts: () -> Unit,
    onSelectNewTaxYear: (String) -> Unit,
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(top = 8.dp, bottom = 16.dp, start = 16.dp, end = 32.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // When no account is selected, only the waiting text is shown; return@Card leaves the
            // Card's content lambda, so the heading, the details and both buttons are skipped.
            if (activeAccount == null) {
                Text("Waiting for account selection")
                return@Card
            }
            Row {
                TitleLarge("HMRC Account")
                // For agent accounts the heading also shows the name of topLevelAccount, separated
                // by a 24dp gap.
                if (activeAccount.isAgent) {
                    Spacer(Modifier.width(24.dp))
                    Text("Agent " + activeAccount.topLevelAccount.name)
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column {
                        val nino = activeAccount.nino
                        val vrn = activeAccount.vrn
                        // The NINO is preferred over the VRN: if nino is blank and vrn is not, the
                        // name is followed by the VRN in brackets, and if both are blank, only the
                        // name is shown.
                        if (nino.isNotBlank()) {
                            Text(activeAccount.name, fontSize = 18.sp)
                            Text("(" + nino + ")", fontSize = 18.sp)
                        } else if (vrn.isNotBlank()) {
                            Text(activeAccount.name, fontSize = 18.sp)
                            Text("(" + vrn + ")", fontSize = 18.sp)
                        } else {
                            Text(activeAccount.name, fontSize = 18.sp)
                        }
                    }
                    // The weighted spacer takes up any leftover width, placing the tax-year button
                    // and the manage button after the account details.
                    Spacer(Modifier.weight(1f))
                    // The open flag is remembered across recompositions of this card; the button
                    // sets it, and both dismissing the menu and the lambda passed to
                    // taxYearMenuContent clear it.
                    var expandedTY by remember { mutableStateOf(false) }
                    // The Box wraps the button and the menu together so that the DropdownMenu is
                    // placed next to the button that opens it.
                    Box {
                        // The tax year can only be changed for accounts with a NINO
                        OutlinedButton(
                            onClick = { expandedTY = true },
                            enabled = activeAccount.nino.isNotBlank(),
                            colors = ButtonDefaults.outlinedButtonColors(
                                contentColor = MaterialTheme.colorScheme.primary
                            )
                        ) {
                            accountButtonContent(activeAccount)
                        }
                        DropdownMenu(
                            expanded = expandedTY,
                            onDismissRequest = { expandedTY = false }
                        ) {
                            // The menu content receives the year callback and a separate lambda
                            // that closes the menu, so a selection can both report the year and
                            // hide the menu.
                            taxYearMenuContent(onSelectNewTaxYear) { expandedTY = false }
                        }
                    }
                    Spacer(Modifier.width(48.dp))
                    // The manage button forwards clicks straight to onManageAccounts and does not
                    // depend on the NINO check that governs the tax-year button.
                    Button(
                        onClick = onManageAccounts,
                        modifier = Modifier.widthIn(min = 180.dp)
                    ) {
                        manageAccountsLabel()
                    }
                }
            }
        }
    }
}

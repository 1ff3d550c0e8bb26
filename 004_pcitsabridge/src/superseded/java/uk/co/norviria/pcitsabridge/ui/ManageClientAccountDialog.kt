/*
 * Shows a dialog for one client account, with a card for each service (MTD-IT and MTD-VAT) for
 * which signup details can be found. ManageClientAccountDialog wraps ClientPanel in an AppDialog
 * whose only footer button is OK, which calls onDismiss. ClientPanel looks up the signup detail
 * for each service and passes it, with a matching authorisation string, to ServiceCard.
 * ServiceCard picks its buttons from the invitation status and hands the invitation request id
 * back through the callbacks, so the caller performs every action. These functions keep no state
 * of their own, so the view changes only when the caller passes new arguments.
 */
package uk.co.norviria.pcitsabridge.ui

import SelbeVan.ClientSettings
import SelbeVan.SignupDetail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import mtd.composeapp.generated.resources.Res
import mtd.composeapp.generated.resources.ok

import org.jetbrains.compose.resources.stringResource

import uk.co.norviria.pcitsabridge.data.getItsaSignupDetails
import uk.co.norviria.pcitsabridge.data.getVatSignupDetails
import uk.co.norviria.pcitsabridge.settings.SettingsManager

/**
 * Builds a fixed 1000 by 700 dp dialog and passes every argument, apart from onDismiss, unchanged
 * to ClientPanel.
 */
@Composable
fun ManageClientAccountDialog(
    clientAccount: ClientSettings,
    authorisedServices: List<String>,
    isTestMode: Boolean,
    onAgentCancelsInvite: (String) -> Unit,
    onAgentDeauthorisesClient: (String) -> Unit,
    onTestModeInviteResponse: (String, Boolean) -> Unit,
    onDismiss: () -> Unit
) {
    AppDialog(
        title = "Manage Client Account",
        footerContent = {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
                modifier = Modifier.fillMaxWidth().padding(16.dp).padding(end = 24.dp),
            ) {
                // The weighted spacer takes all spare width, so the OK button ends up at the right
                // edge even though the row is arranged from the start.
                Spacer(modifier = Modifier.weight(1f))
                DialogButton(text = stringResource(Res.string.ok), onClick = onDismiss)
            }
        },
        content = {
            Box(modifier = Modifier.fillMaxSize().padding(8.dp), contentAlignment = Alignment.TopCenter) {
                // The 1200 dp cap only applies if the dialog gives its content area more width
                // than that. Otherwise the column simply takes the available width.
                Column(
                    modifier = Modifier.widthIn(max = 1200.dp).fillMaxHeight(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Arguments are passed by position, and ClientPanel takes
                    // onTestModeInviteResponse before the two agent callbacks. Both agent
                    // callbacks are (String) -> Unit, so swapping them in either parameter list
                    // would still compile but would wire Cancel Invite to deauthorisation.
                    ClientPanel(
                        clientAccount,
                        authorisedServices,
                        isTestMode,
                        onTestModeInviteResponse,
                        onAgentCancelsInvite,
                        onAgentDeauthorisesClient
                    )
                }
            }
        },
        width = 1000.dp,
        height = 700.dp,
        onDismiss = onDismiss
    )
}

/**
 * Lays out the client's name and a row with two equal slots, MTD-IT on the left and MTD-VAT on the
 * right. Each slot holds a card only when the matching lookup returns a detail.
 */
@Composable
fun ClientPanel(
    clientAccount: ClientSettings,
    authorisedServices: List<String>,
    isTestMode: Boolean,
    onTestModeInviteResponse: (String, Boolean) -> Unit,
    onAgentCancelsInvite: (String) -> Unit,
    onAgentDeauthorisesClient: (String) -> Unit
) {
    // With an empty signup map, only a heading is shown, and neither lookup or card is attempted.
    // TitleLarge returns Unit, so returning its call ends the function.
    if (clientAccount.signup_detail_map.isEmpty())
        return TitleLarge("No signup details!!")

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row (
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(20.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            TitleLarge(text = "Client: ${clientAccount.name}")
        }
        HorizontalDivider()
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // For MTD IT
            val itsaSignupDetails = getItsaSignupDetails(clientAccount)
            // The status is the first entry in authorisedServices that contains the substring
            // "MTD-IT". If no entry matches, a fixed "Unknown Authorisation Status" text is shown
            // instead.
            if (itsaSignupDetails != null) {
                ServiceCard(
                    modifier = Modifier.weight(1f),
                    serviceName = "MTD-IT: ${clientAccount.nino}",
                    signupDetail = itsaSignupDetails,
                    authorisedStatus = authorisedServices.firstOrNull { it.contains("MTD-IT") } ?: "Unknown Authorisation Status",
                    isTestMode = isTestMode,
                    onTestModeInviteResponse = onTestModeInviteResponse,
                    onAgentCancelsInvite = onAgentCancelsInvite,
                    onAgentDeauthorisesClient = onAgentDeauthorisesClient
                )
            } else {
                // The weighted spacer keeps the empty slot, so the VAT card stays in the right
                // half instead of stretching across the whole row. For example, a client with only
                // VAT details gets a blank left half.
                Spacer(modifier = Modifier.weight(1f))
            }

            // For VAT
            val vatSignupDetails = getVatSignupDetails(clientAccount)
            // The VAT status is chosen the same way, using the first entry containing "MTD-VAT".
            if (vatSignupDetails != null) {
                ServiceCard(
                    modifier = Modifier.weight(1f),
                    serviceName = "MTD-VAT: ${clientAccount.vrn}",
                    signupDetail = vatSignupDetails,
                    authorisedStatus = authorisedServices.firstOrNull { it.contains("MTD-VAT") } ?: "Unknown Authorisation Status",
                    isTestMode = isTestMode,
                    onTestModeInviteResponse = onTestModeInviteResponse,
                    onAgentCancelsInvite = onAgentCancelsInvite,
                    onAgentDeauthorisesClient = onAgentDeauthorisesClient
                )
            } else {
                // Holds the right half empty when there is no VAT detail, so an MTD-IT card keeps
                // half the row width.
                Spacer(modifier = Modifier.weight(1f))
            }
        }
    }
}

/**
 * Shows the service heading, the invitation status name and the authorisation text, followed by
 * buttons that depend on the status. Every button reports signupDetail.invitation_request_id, and
 * nothing is changed here.
 */
@Composable
fun ServiceCard(
    modifier: Modifier = Modifier,
    serviceName: String,
    signupDetail: SignupDetail,
    authorisedStatus: String,
    isTestMode: Boolean,
    onTestModeInviteResponse: (String, Boolean) -> Unit,
    onAgentCancelsInvite: (String) -> Unit,
    onAgentDeauthorisesClient: (String) -> Unit
) {
    Card(
        modifier = modifier,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
    ) {
        Column(
            modifier = Modifier
                .padding(16.dp)
                .fillMaxWidth(),  // Make sure the column fills the card width
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = serviceName,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                text = "Invitation Status: ${signupDetail.status.name}",
                style = MaterialTheme.typography.bodyMedium
            )
            Text(
                text = authorisedStatus,
                style = MaterialTheme.typography.bodyMedium
            )
            // INVITED offers cancellation (plus test responses), while ACCEPTED and PARTIAL_AUTH
            // offer deauthorisation. Any other status falls to the empty else branch and shows
            // only the text lines.
            when (signupDetail.status){
                SignupDetail.SignupStatus.INVITED -> {
                    Button(
                        onClick = { onAgentCancelsInvite(signupDetail.invitation_request_id) },
                    ) {
                        Text("Cancel Invite")
                    }
                    // Both conditions must hold: IGNORE_TEST_MODE must be false and the caller
                    // must pass isTestMode as true. The Boolean given to onTestModeInviteResponse
                    // is true for accept and false for reject.
                    if (!SettingsManager.IGNORE_TEST_MODE && isTestMode){
                        Button(
                            onClick = { onTestModeInviteResponse(signupDetail.invitation_request_id, true) },
                        ) {
                            Text("Test Mode: Accept Invite")
                        }
                        Button(
                            onClick = { onTestModeInviteResponse(signupDetail.invitation_request_id, false) },
                        ) {
                            Text("Test Mode: Reject Invite")
                        }
                    }
                }
                // A partially authorised client gets the same Deauthorise Client button as a fully
                // accepted one, and it reports the same invitation request id.
                SignupDetail.SignupStatus.ACCEPTED, SignupDetail.SignupStatus.PARTIAL_AUTH -> {
                    Button(
                        onClick = { onAgentDeauthorisesClient(signupDetail.invitation_request_id) },
                    ) {
                        Text("Deauthorise Client")
                    }
                }
                else -> {

                }
            }
        }
    }
}

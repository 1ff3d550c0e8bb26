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

///////////////////////////////////////////////////////////////////////////////////////////////
// Below are function that handle the edit-clients pane along with several support composables
///////////////////////////////////////////////////////////////////////////////////////////////

@Composable
fun ManageClientAccountDialog(
    clientAccount: ClientSettings,
    authorisedServices: Map<String, Boolean>,
    isTestMode: Boolean, //** used if we decide to enable client response to invitation or processing in sandbox
    onInviteClientForITSA: () -> Unit,
    onInviteClientForVAT: () -> Unit,
    onAgentCancelsInvite: (String) -> Unit, // receives the invitation request id
    onAgentDeauthorisesClient: (String) -> Unit,
    onTestModeInviteResponse: (String, Boolean) -> Unit,
    onDismiss: () -> Unit
) {
    AppDialog(
        onDismiss = onDismiss,
        title = "Manage Client Account",
        width = 1000.dp,
        height = 700.dp,
        controlRow = { ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp)
                    .padding(end = 24.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // With Arrangement.Start, this weighted spacer takes all free width, so the OK
                // button sits at the right edge.
                Spacer(Modifier.weight(1f)) // Push button to the right
                DialogButton(
                    title = stringResource(Res.string.ok),
                    onClick = onDismiss,
                )
            }
        }
    ) { ->
        // Use a Box to center the content
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(8.dp),
            contentAlignment = Alignment.TopCenter // Center the column horizontally at the top of the dialog
        ) {
            // Column to stack the client accounts vertically
            Column(
                modifier = Modifier
                    .widthIn(max = 1200.dp) // Set the max width and allow shrinking below 1200.dp if needed
                    .fillMaxHeight(), // Fill the available height
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start, // Ensure panels (rows) are aligned left
            ) {
                // Panel with the client's service cards
                ClientPanel(
                    clientAccount = clientAccount,
                    authorisedServices = authorisedServices,
                    isTestMode = isTestMode,
                    onInviteClientForITSA = onInviteClientForITSA,
                    onInviteClientForVAT = onInviteClientForVAT,
                    onTestModeInviteResponse = onTestModeInviteResponse,
                    onAgentCancelsInvite = onAgentCancelsInvite,
                    onAgentDeauthorisesClient = onAgentDeauthorisesClient
                )
            }
        }
    }
}

// Composable for creating a row of service cards (ITSA, VAT, etc.)
@Composable
fun ClientPanel(
    clientAccount: ClientSettings,
    authorisedServices: Map<String, Boolean>, // Pass in authorised services
    isTestMode: Boolean,
    onInviteClientForITSA: () -> Unit,
    onInviteClientForVAT: () -> Unit,
    onTestModeInviteResponse: (String, Boolean) -> Unit,
    onAgentCancelsInvite: (String) -> Unit,
    onAgentDeauthorisesClient: (String) -> Unit,
) {

    // Check if signup details exist
    if (clientAccount.signup_detail_map.isEmpty()) {
        // An empty map shows only this title and returns before the header, so the client's name
        // is not shown either.
        TitleLarge("No signup details!!")
        return
    }

    // A column to layout the content (e.g., service cards and status)
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Display the header with the client name
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(20.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            TitleLarge("Client: ${clientAccount.name}")
        }

        // Separates the client header from the service cards.
        HorizontalDivider()

        // Service cards row
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            val itsaSignup = clientAccount.getItsaSignupDetails()
            // A missing ITSA signup still takes a weighted Spacer, so the VAT card keeps half the
            // row instead of stretching across it. If neither signup exists, the row holds only
            // two spacers.
            if (itsaSignup == null) {
                Spacer(Modifier.weight(1f))
            } else {
                // agent_type is only shown in the ITSA authorised text; the VAT text has no agent
                // type.
                val agent_type = itsaSignup.agent_type
                // A service missing from authorisedServices yields null here, and ServiceCard then
                // shows "Authorised Status: Unknown" instead of a yes/no.
                val authorisedStatus = authorisedServices["MTD-IT"]?.let {
                    if (it) "Authorised for MTD-IT as $agent_type" else "Not Authorised for MTD-IT"
                }

                // Service card for ITSA
                ServiceCard(
                    modifier = Modifier.weight(1f), // Use a fixed weight for the ITSA service card
                    serviceName = "MTD-IT: ${clientAccount.nino}", // could also pick VRN for VAT
                    signupDetail = itsaSignup,
                    authorisedStatus = authorisedStatus,
                    isTestMode = isTestMode,
                    onAgentInvitesClient = onInviteClientForITSA,
                    onTestModeInviteResponse = onTestModeInviteResponse,
                    onAgentCancelsInvite = onAgentCancelsInvite, // Pass the cancellation callback
                    onAgentDeauthorisesClient = { onAgentDeauthorisesClient("MTD-IT") } // Pass deauthorised callback
                )
            }

            val vatSignup = clientAccount.getVatSignupDetails()
            // Mirrors the ITSA slot so each present card always gets exactly half the width.
            if (vatSignup == null) {
                Spacer(Modifier.weight(1f))
            } else {
                val authorisedStatus = authorisedServices["MTD-VAT"]?.let {
                    if (it) "Authorised for MTD-VAT" else "Not Authorised for MTD-VAT"
                }

                // Service card for VAT (same weight as ITSA)
                ServiceCard(
                    modifier = Modifier.weight(1f), // Same weight for VAT card
                    serviceName = "MTD-VAT: ${clientAccount.vrn}",
                    signupDetail = vatSignup,
                    authorisedStatus = authorisedStatus,
                    isTestMode = isTestMode,
                    onAgentInvitesClient = onInviteClientForVAT,
                    onTestModeInviteResponse = onTestModeInviteResponse,
                    onAgentCancelsInvite = onAgentCancelsInvite, // Pass the cancellation callback
                    onAgentDeauthorisesClient = { onAgentDeauthorisesClient("MTD-VAT") } // Pass deauthorised callback
                )
            }
        }
    }
}

// Composable function for each service card ITSA, VAT, etc
@Composable
fun ServiceCard(
    modifier: Modifier = Modifier,
    serviceName: String, // ITSA or VAT, etc
    signupDetail: SignupDetail, // use this to grab the status
    authorisedStatus: String?, // A string that describes the authorized status
    isTestMode: Boolean, // used to give buttons to accept/reject in sandbox mode
    onAgentInvitesClient: () -> Unit, // ok to send an email again even if server reactivates the connection
    onTestModeInviteResponse: (String, Boolean) -> Unit, // pass the request id and a true for accept
    onAgentCancelsInvite: (String) -> Unit, // Add a callback to handle cancellation
    onAgentDeauthorisesClient: () -> Unit, // Add a new callback for deauthorisation
) {
    // grab the status
    val signupStatus = signupDetail.status
    // An empty invitation_request_id means there is no request to cancel or answer. An INVITED
    // card without an id therefore shows no buttons.
    val hasInvitationId = signupDetail.invitation_request_id.isNotEmpty()  // Check if invitation ID is present

    Card(
        modifier = modifier,
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant
        )
    ) {
        Column(
            modifier = Modifier
                .padding(16.dp)
                .fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // serviceName already carries the NINO or VRN, so it identifies the client, not just
            // the service.
            Text(
                text = serviceName,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium
            )

            // Display the current invite status
            Text(
                text = "Invitation Status: ${signupDetail.status.name}",
                style = MaterialTheme.typography.bodyMedium
            )

            // Display the authorised status based on the server and service type
            Text(
                text = authorisedStatus ?: "Authorised Status: Unknown",
                style = MaterialTheme.typography.bodyMedium
            )

            // Show buttons based on signup status and current state
            when (signupStatus) {
                // Only INVITED offers cancel and test responses. Every other status falls through
                // to the invite or deauthorise branches.
                SignupDetail.SignupStatus.INVITED -> {
                    // Show Cancel button if the signup status is "INVITED"
                    if (hasInvitationId) {
                        // Cancelling passes the stored request id, not the service name. The
                        // deauthorise callback is instead already bound to its service key by
                        // ClientPanel.
                        Button(
                            onClick = { onAgentCancelsInvite(signupDetail.invitation_request_id) }
                        ) {
                            Text(text = "Cancel Invite")
                        }

                        // In test mode let the agent simulate the client's response
                        if (!SettingsManager.IGNORE_TEST_MODE && isTestMode) {
                            Button(
                                onClick = { onTestModeInviteResponse(signupDetail.invitation_request_id, true) }
                            ) {
                                Text("Accept Invite as Client")
                            }
                            Button(
                                onClick = { onTestModeInviteResponse(signupDetail.invitation_request_id, false) }
                            ) {
                                Text("Reject Invite as Client")
                            }
                        }
                    }
                }

                // A partial authorisation is handled like a full one, so the agent can attempt to
                // withdraw either.
                SignupDetail.SignupStatus.ACCEPTED, SignupDetail.SignupStatus.PARTIAL_AUTH -> {
                    // Show Deauthorise button when the client has accepted or partially authorised
                    Button(onClick = onAgentDeauthorisesClient) {
                        // The label says "Try" because the outcome depends on the handler; this
                        // card only fires the callback.
                        Text("Try Deauthorise")
                    }
                }

                else -> {
                    // This branch never sees INVITED, ACCEPTED or PARTIAL_AUTH, so these four are
                    // the remaining statuses after which a fresh invite makes sense.
                    val isDeauthorisedOrRejectedOrExpired = signupDetail.status == SignupDetail.SignupStatus.DEAUTHORISED ||
                            signupDetail.status == SignupDetail.SignupStatus.REJECTED || signupDetail.status == SignupDetail.SignupStatus.EXPIRED ||
                            signupDetail.status == SignupDetail.SignupStatus.CANCELLED

                    // Always allow agent to invite client unless the ID is present and not in a certain state
                    if (signupDetail.status != SignupDetail.SignupStatus.INVITED && (!hasInvitationId || isDeauthorisedOrRejectedOrExpired)) {
                        Button(onClick = onAgentInvitesClient) {
                            Text("Invite Client")
                        }
                    }
                }
            }
        }
    }
}

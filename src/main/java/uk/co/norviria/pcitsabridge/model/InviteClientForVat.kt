/*
 * Sends an agent VAT invitation request for a client's VRN. When it succeeds, it puts the returned
 * request id into the MTD-VAT signup entry, upserts the client and fetches the invitation using
 * the updated copy.
 */
package uk.co.norviria.pcitsabridge.model

import SelbeVan.AgentSettings
import SelbeVan.ClientSettings

import uk.co.norviria.common.log.Log
import uk.co.norviria.pcitsabridge.data.getVatSignupDetails

suspend fun AppModel.inviteClientForVAT(
    client: ClientSettings,
    agent: AgentSettings,
    activeAccount: ActiveAccount
) {
    // Missing VAT signup details end the call with nothing logged or sent.
    val vatSignup = getVatSignupDetails(client) ?: return
    Log.i("Inviting client ${client.name} for VAT")
    hmrcService.postAgentVatInvitationRequest(agent, client.vrn, vatSignup)
        .onSuccess { requestId ->
            val newDetailMap = client.signup_detail_map.toMutableMap().apply {
                this["MTD-VAT"] = vatSignup.copy(invitation_request_id = requestId)
            }
            val updatedClient = client.copy(signup_detail_map = newDetailMap)

            settingsManager.upsertAvailableClient(updatedClient, activeAccount)
            getAgentInvitationById(agent, updatedClient)
        }
        .onFailure { e ->
            postWarningMessage("Failed to post agent VAT invitation request for '${client.name}' : $e")
        }
}

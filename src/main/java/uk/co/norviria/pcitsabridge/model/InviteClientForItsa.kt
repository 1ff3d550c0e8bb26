/*
 * Posts an agent ITSA invitation request for a client's NINO. On success it stores the returned
 * request id in the client's signup details, saves the client and fetches the invitation. On
 * failure it only posts a warning.
 */
package uk.co.norviria.pcitsabridge.model

import SelbeVan.AgentSettings
import SelbeVan.ClientSettings

import uk.co.norviria.common.log.Log
import uk.co.norviria.pcitsabridge.data.getItsaSignupDetails

suspend fun AppModel.inviteClientForITSA(
    client: ClientSettings,
    agent: AgentSettings,
    activeAccount: ActiveAccount
) {
    // With no ITSA signup details the function returns early, with nothing logged, posted or
    // saved.
    val itsaSignup = getItsaSignupDetails(client) ?: return
    Log.i("Inviting client ${client.name} as ${itsaSignup.agent_type}")
    hmrcService.postAgentItsaInvitationRequest(agent, client.nino, itsaSignup)
        .onSuccess { requestId ->
            val newDetailMap = client.signup_detail_map.toMutableMap().apply {
                this["MTD-IT"] = itsaSignup.copy(invitation_request_id = requestId)
            }
            val updatedClient = client.copy(signup_detail_map = newDetailMap)

            settingsManager.upsertAvailableClient(updatedClient, activeAccount)
            getAgentInvitationById(agent, updatedClient)
        }
        .onFailure { e ->
            postWarningMessage("Failed to post agent ITSA invitation request for '${client.name}' : $e")
        }
}

/*
 * Sends one client's ITSA agent invitation and, on success, stores the returned request id in the
 * client's "MTD-IT" signup detail; on failure it only posts a warning.
 */
package uk.co.norviria.pcitsabridge.model

import SelbeVan.AgentSettings
import SelbeVan.ClientSettings
import uk.co.norviria.common.log.Log
import uk.co.norviria.pcitsabridge.data.getItsaSignupDetails

internal suspend fun AppModel.inviteClientForITSA(client: ClientSettings, agent: AgentSettings) {
    // Nothing is sent when no signup details are found for the client.
    val itsaSignup = getItsaSignupDetails(client) ?: return

    // Send the invitation to the client
    Log.i("Inviting client ${client.name} as ${itsaSignup.agent_type}")
    val response = hmrcService.postAgentItsaInvitationRequest(agent, client.nino, itsaSignup)
    response.onSuccess { remoteId ->
        val itsaSignupWithId = itsaSignup.copy(invitation_request_id = remoteId)
        // A mutable copy, so the existing "MTD-IT" entry is replaced in the upserted client.
        val newDetailMap = client.signup_detail_map.toMutableMap()
        newDetailMap["MTD-IT"] = itsaSignupWithId
        settingsManager.upsertAvailableClient(client.copy(signup_detail_map = newDetailMap))
    }
    response.onFailure { e ->
        postWarningMessage("Failed to post agent ITSA invitation request for '${client.name}' : $e")
    }
}

/*
 * Asks hmrcService to end the agent's relationship with the client for one service. The request is
 * built from a single signup detail entry and the client id passed in by the caller. On success it
 * logs and reloads the agent's invitations through getAgentInvitationById, so the shown state
 * follows the change; on failure it posts a warning message instead of throwing.
 */
package uk.co.norviria.pcitsabridge.model

import SelbeVan.AgentSettings
import SelbeVan.ClientSettings
import SelbeVan.SignupDetail

import uk.co.norviria.common.log.Log
import uk.co.norviria.pcitsabridge.data.AgentInvitationPayload

internal suspend fun AppModel.agentDeauthorisesInvitationById(
    key: String,
    detail: SignupDetail,
    clientId: String,
    agent: AgentSettings,
    client: ClientSettings
) {
    val clientInvitationDetails = AgentInvitationPayload(
        service = listOf(key),
        clientType = detail.client_type,
        clientIdType = detail.client_id_type,
        clientId = clientId,
        knownFact = detail.known_fact,
        agentType = detail.agent_type.ifBlank { null }
    )

    val result = hmrcService.deauthoriseAgentRelationship(agent, clientInvitationDetails)

    result.onSuccess {
        Log.i("Agent is De-Authorising ${client.name} for service $key")
        getAgentInvitationById(agent, client)
    }

    result.onFailure {
        postWarningMessage("Failed to deauthorise client ${client.name} for service $key : $it")
    }
}

/*
 * Builds an invitation payload for one service from the stored signup detail and asks hmrcService
 * to end the agent relationship. On success the client's entry for that service is saved as
 * DEAUTHORISED under the given active account. On failure a warning message is posted and nothing
 * is saved.
 */
package uk.co.norviria.pcitsabridge.model

import uk.co.norviria.common.log.Log
import uk.co.norviria.pcitsabridge.data.AgentInvitationPayload
import SelbeVan.AgentSettings
import SelbeVan.ClientSettings
import SelbeVan.SignupDetail

suspend fun AppModel.agentDeauthorisesClient(service: String, detail: SignupDetail, clientId: String, agent: AgentSettings, client: ClientSettings, activeAccount: ActiveAccount) {
    val clientInvitationDetails = AgentInvitationPayload(
        listOf(service),
        detail.client_type,
        detail.client_id_type,
        clientId,
        detail.known_fact,
        detail.agent_type.ifBlank { null }
    )

    hmrcService.deauthoriseAgentRelationship(agent, clientInvitationDetails)
        .onSuccess {
            Log.i("Agent is De-Authorising ${client.name} for service $service")
            // The invitation request id is cleared along with the status change, so the stored entry
            // no longer names the ended invitation.
            val newDetail = detail.copy(status = SignupDetail.SignupStatus.DEAUTHORISED, invitation_request_id = "")
            settingsManager.saveClientSettings(
                activeAccount.topLevelAccount,
                client.copy(signup_detail_map = client.signup_detail_map + (service to newDetail))
            )
        }.onFailure {
            postWarningMessage("Failed to deauthorise client ${client.name} for service $service : $it")
        }
}

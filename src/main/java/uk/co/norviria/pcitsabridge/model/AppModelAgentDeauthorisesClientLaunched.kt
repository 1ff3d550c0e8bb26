/*
 * Asks the HMRC service to end an agent's relationship with a client for one service. On success
 * it saves the client with that service's signup detail marked DEAUTHORISED, under the active
 * account's top-level account. On failure it posts a warning message and leaves the settings
 * unchanged.
 */
package uk.co.norviria.pcitsabridge.model

import SelbeVan.AgentSettings
import SelbeVan.ClientSettings
import SelbeVan.SignupDetail

import uk.co.norviria.common.log.Log
import uk.co.norviria.pcitsabridge.data.AgentInvitationPayload

context(appModel: AppModel)
internal suspend fun agentDeauthorisesClientLaunched(
    service: String,
    detail: SignupDetail,
    clientId: String,
    agent: AgentSettings,
    client: ClientSettings,
    activeAccount: ActiveAccount,
) {
    val clientInvitationDetails = AgentInvitationPayload(
        listOf(service),
        detail.client_type,
        detail.client_id_type,
        clientId,
        detail.known_fact,
        if (detail.agent_type.isBlank()) null else detail.agent_type
    )

    appModel.hmrcService.let { hs ->
        val result = hs.deauthoriseAgentRelationship(agent, clientInvitationDetails)
        result.onSuccess {
            Log.i { "Agent is De-Authorising ${client.name} for service $service" }
            // This positional copy depends on the constructor order: it sets the status, keeps the
            // agent type and known fact, and blanks the fourth field.
            val newDetail = detail.copy(SignupDetail.SignupStatus.DEAUTHORISED, detail.agent_type, detail.known_fact, "")
            // Map plus replaces only this service's entry and keeps the other services' details.
            val newClient = client.copy(signup_detail_map = client.signup_detail_map + (service to newDetail))
            appModel.settingsManager.saveClientSettings(activeAccount.topLevelAccount, newClient)
        }
        result.exceptionOrNull()?.let { e ->
            appModel.postWarningMessage("Failed to deauthorise client ${client.name} for service $service : $e")
        }
    }
}

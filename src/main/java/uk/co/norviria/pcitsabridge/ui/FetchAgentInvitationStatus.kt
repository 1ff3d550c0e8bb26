/*
 * Calls the app model to look up the invitation for this agent and client, then to get their
 * relationship status, one after the other.
 */
package uk.co.norviria.pcitsabridge.ui

import SelbeVan.AgentSettings
import SelbeVan.ClientSettings

import uk.co.norviria.pcitsabridge.model.AppModel

suspend fun fetchAgentInvitationStatus(
    appModel: AppModel,
    agent: AgentSettings,
    client: ClientSettings
) {
    appModel.getAgentInvitationById(agent, client)
    appModel.agentGetRelationshipStatus(agent, client)
}

/*
 * Refreshes one agent and client pairing by requesting the invitation first, then the relationship
 * status.
 */
package uk.co.norviria.pcitsabridge.ui

import SelbeVan.AgentSettings
import SelbeVan.ClientSettings
import uk.co.norviria.pcitsabridge.model.AppModel

fun refreshAgentInvitation(appModel: AppModel, agent: AgentSettings, client: ClientSettings) {
    appModel.getAgentInvitationById(agent, client)
    appModel.agentGetRelationshipStatus(agent, client)
}

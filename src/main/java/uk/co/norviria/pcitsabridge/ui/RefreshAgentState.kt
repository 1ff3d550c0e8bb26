package uk.co.norviria.pcitsabridge.ui

import SelbeVan.AgentSettings
import SelbeVan.ClientSettings
import uk.co.norviria.pcitsabridge.model.AppModel

/**
 * Refreshes the agent's invitation and then the relationship status for [freshClient].
 */
suspend fun refreshAgentState(
    appModel: AppModel,
    agent: AgentSettings,
    freshClient: ClientSettings,
) {
    // These run in order: the status request starts only after the invitation call returns.
    appModel.getAgentInvitationById(agent, freshClient)
    appModel.agentGetRelationshipStatus(agent, freshClient)
}

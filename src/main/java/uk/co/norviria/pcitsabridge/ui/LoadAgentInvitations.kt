/*
 * A thin suspend wrapper that delegates invitation loading to the app model.
 */
package uk.co.norviria.pcitsabridge.ui

import uk.co.norviria.pcitsabridge.model.AppModel

/**
 * Requests the agent's invitations.
 */
suspend fun loadAgentInvitations(
    appModel: AppModel,
) {
    appModel.getAgentInvitations()
}

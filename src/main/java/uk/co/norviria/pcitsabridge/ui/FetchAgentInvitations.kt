/*
 * Suspends while delegating entirely to the app model's invitation listing call.
 */
package uk.co.norviria.pcitsabridge.ui

import uk.co.norviria.pcitsabridge.model.AppModel

suspend fun fetchAgentInvitations(appModel: AppModel) {
    appModel.getAgentInvitations()
}

/*
 * Triggers the app model's agent invitation fetch and returns nothing.
 */
package uk.co.norviria.pcitsabridge.ui

import uk.co.norviria.pcitsabridge.model.AppModel

fun fetchAgentInvitations(appModel: AppModel) {
    appModel.getAgentInvitations()
}

/*
 * Forwards a request for a test user, set up for the named services, to the startup model.
 */
package uk.co.norviria.pcitsabridge.ui

import uk.co.norviria.pcitsabridge.model.AppModel

suspend fun createTestUser(appModel: AppModel, serviceNames: List<String>) {
    appModel.startupModel.createTestUser(serviceNames)
}

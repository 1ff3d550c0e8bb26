/*
 * Suspends while the startup model creates a test user for the named services.
 */
package uk.co.norviria.pcitsabridge.ui

import uk.co.norviria.pcitsabridge.model.AppModel

suspend fun launchTestUserCreation(
    appModel: AppModel,
    serviceNames: List<String>,
) {
    appModel.startupModel.createTestUser(serviceNames)
}

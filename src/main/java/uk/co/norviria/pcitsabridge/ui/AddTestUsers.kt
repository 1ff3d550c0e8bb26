/*
 * Forwards the service names to the startup model's test-user creation.
 */
package uk.co.norviria.pcitsabridge.ui

import uk.co.norviria.pcitsabridge.model.AppModel

internal suspend fun addTestUsers(appModel: AppModel, serviceNames: List<String>) {
  appModel.startupModel.createTestUser(serviceNames)
}

/*
 * Passes a fixed list of service names to the startup model so that it creates a test user.
 */
package uk.co.norviria.pcitsabridge.ui

import uk.co.norviria.pcitsabridge.model.StartupModel

class TestUserCreator(
    private val startupModel: StartupModel,
    private val serviceNames: List<String>
) {
    suspend fun createTestUser() {
        startupModel.createTestUser(serviceNames)
    }
}

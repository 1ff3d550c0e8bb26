/*
 * Suspends while the startup model creates test users for the given services.
 */
package uk.co.norviria.pcitsabridge.ui

import uk.co.norviria.pcitsabridge.model.StartupModel

private suspend fun createTestUsers(
    startupModel: StartupModel,
    servicesToLockDown: List<String>
) {
    startupModel.createTestUser(servicesToLockDown)
}

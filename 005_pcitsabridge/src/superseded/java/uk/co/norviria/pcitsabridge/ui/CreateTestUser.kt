package uk.co.norviria.pcitsabridge.ui

import uk.co.norviria.pcitsabridge.model.AppModel

/**
 * Create a test user for the given services.
 *
 * This function invokes the createTestUser method of the StartupModel class.
 *
 * @param appModel The application model responsible for managing user data.
 * @param serviceNames A list of service names for which the test user is being created.
 */
suspend fun createTestUser(appModel: AppModel, serviceNames: List<String>) {
    // Delegates directly, so any exception from the startup model reaches the caller unchanged.
    appModel.startupModel.createTestUser(serviceNames)
}

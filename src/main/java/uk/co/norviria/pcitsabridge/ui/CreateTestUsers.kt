/*
 * Invoking this suspends while StartupModel.createTestUser runs once with the whole service-name
 * list.
 */
package uk.co.norviria.pcitsabridge.ui

import uk.co.norviria.pcitsabridge.model.StartupModel

internal class CreateTestUsers(
    val startupModel: StartupModel,
    val serviceNames: List<String>
) {
    suspend operator fun invoke() {
        startupModel.createTestUser(serviceNames)
    }
}

/*
 * Points the shared HMRC service at the client that matches the active account: an app-only client
 * when there is no account, otherwise a user client named after the top-level account. It clears
 * the StartupModel access flow before switching, and asks StartupModel to test authority when
 * saved tokens exist.
 */
package uk.co.norviria.pcitsabridge.model

import uk.co.norviria.common.log.Log

class ActiveAccountHandler(private val startupModel: StartupModel) {
    suspend operator fun invoke(activeAccount: ActiveAccount?) {
        if (activeAccount == null) {
            Log.i { "Active account is null so connecting to App Only HMRC service" }
            startupModel._hmrcAccessFlow.value = null
            // A setup failure is only reported as a warning on the app message flow, so the call
            // still returns normally.
            startupModel.hmrcService.setupAppOnlyClient().onFailure { AppMessage.warn(startupModel._appMessageFlow, "Failed to setup app restricted client") }
        } else {
            val newName = activeAccount.topLevelAccount.name
            // Does nothing when the service is already connected under this name, so a repeated
            // account emission does not rebuild the client or reset access.
            if (newName != startupModel.hmrcService.getConnectedAccountName()) {
                startupModel._hmrcAccessFlow.value = null
                if (activeAccount.topLevelAccount.enc_refresh_token.isNotEmpty()) {
                    Log.i { "Initializing HMRC client for $newName with saved tokens" }
                    startupModel.hmrcService.setupUserClient(newName, activeAccount.topLevelAccount.enc_refresh_token, activeAccount.topLevelAccount.enc_access_token)
                    startupModel.testHmrcAuthority(activeAccount)
                } else {
                    Log.i { "Initializing empty HMRC client for $newName (needs grant)" }
                    // With empty tokens the client stays unauthorised until a grant is made, and
                    // no authority test runs.
                    startupModel.hmrcService.setupUserClient(newName, "", "")
                }
            }
        }
    }
}

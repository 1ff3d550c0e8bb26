/*
 * Points the HMRC service at the active account: app-only client when null, else a user client
 * with saved tokens or empty pending a grant.
 */
package uk.co.norviria.pcitsabridge.model

import uk.co.norviria.common.log.Log

internal suspend fun StartupModel.handleActiveAccount(activeAccount: ActiveAccount?) {
  if (activeAccount == null) {
    Log.i { "Active account is null so connecting to App Only HMRC service" }
    _hmrcAccessFlow.value = null
    // Failure only posts a warning message; the method still returns.
    if (hmrcService.setupAppOnlyClient().isFailure) {
      AppMessage.warn(_appMessageFlow, "Failed to setup app restricted client")
    }
    return
  }
  val newName = activeAccount.topLevelAccount.name
  val newClientName = activeAccount.client?.name ?: ""
  // Clears the previous account's status values and resets the access check before switching
  // clients.
  _individualItsaStatusFlow.value = null
  _vatCustomerInfoFlow.value = null
  _hmrcAccessFlow.value = null
  _hmrcAccessCheckFlow.value = StartupModel.HMRCAccessCheck.UNKNOWN
  if (activeAccount.topLevelAccount.enc_refresh_token.isNotEmpty()) {
    Log.i { "Initializing HMRC client for $newName with saved tokens" }
    hmrcService.setupUserClient(newName, activeAccount.topLevelAccount.enc_refresh_token, activeAccount.topLevelAccount.enc_access_token, newClientName)
    testHmrcAuthority(activeAccount, tolerateFailure = true)
  } else {
    Log.i { "Initializing empty HMRC client for $newName (needs grant)" }
    hmrcService.setupUserClient(newName, newEncRefreshToken = "", newEncAccessToken = "", newClientName)
    // No refresh token means nothing to test, so the check waits as PENDING.
    _hmrcAccessCheckFlow.value = StartupModel.HMRCAccessCheck.PENDING
  }
}

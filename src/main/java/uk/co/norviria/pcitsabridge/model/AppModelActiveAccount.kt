/*
 * Sets up the app model for a newly selected active account. It logs the account's state and warns
 * when its ITSA status is not an MTD one; otherwise it loads business summaries, obligations and
 * tax calculations. It then clears and reloads VAT data. It writes to AppModel's shared flows and
 * suspends, so it must be called from a coroutine.
 */
package uk.co.norviria.pcitsabridge.model

import kotlinx.coroutines.coroutineScope
import uk.co.norviria.common.log.Log
import uk.co.norviria.pcitsabridge.data.IndividualItsaStatus
import uk.co.norviria.pcitsabridge.network.HmrcAccessScope

/**
 * Pulls together related API requests to initialise an active account.
 */

internal suspend fun AppModel.initialiseActiveAccount(accountState: Pair<ActiveAccount?, Pair<HmrcAccessScope, IndividualItsaStatus?>>) {
    // accountState packs the account, its access scope and an optional ITSA status as nested
    // pairs.
    val ac = accountState.first
    val access = accountState.second.first
    val itsaStatusObj = accountState.second.second
    // The text is null when there is no status object or its statusList is null; otherwise every
    // detail status is comma-joined, so entries with "A" and with "B","C" give "A, B, C".
    val itsaStatusText = if (itsaStatusObj == null) {
        null
    } else {
        itsaStatusObj.statusList?.joinToString { fsi ->
            val statusDetails = fsi.itsaStatusDetails
            statusDetails?.joinToString { fsd -> fsd.status }.orEmpty()
        }
    }
    Log.i { "Active account is now ${ac?.name} with access $access and itsaStatus $itsaStatusText" }
    if (ac != null && ac.name.isNotBlank()) {
        // An account that needs a grant for this access gets no loading here.
        if (ac.requiresGrant(access)) {

        } else if (ac.nino.isBlank() || itsaStatusText != null) {
            if (ac.isAgent) {
                val clientName = ac.client?.name ?: "none"
                Log.i("Initializing client account $clientName for agent ${ac.topLevelAccount.name}")
            } else {
                Log.i("Initializing account details for ${ac.topLevelAccount.name}")
            }
            val nino = ac.nino
            if (nino.isNotBlank() && itsaStatusText != null) {
                val mtdItsaStatuses = listOf("MTD Mandated", "MTD Voluntary")
                // This is a substring test on the joined text, so one MTD status among several
                // counts as signed up.
                if (mtdItsaStatuses.none { x -> itsaStatusText.contains(x) }) {
                    Log.i { "${ac.name} has MTD ITSA status $itsaStatusText for ${ac.nino}" }

                    if (!isTestMode()) postAlertMessage("${ac.name} (${ac.nino}) status '${itsaStatusText}' is not signed up for MTD ITSA!\n\nYou will need to sign up before the App can access Income Tax data\n\nhttps://www.gov.uk/guidance/sign-up-for-making-tax-digital-for-income-tax")

                    _loadingStateFlow.value = AppModel.LoadingState.LOADED
                } else {
                    // Summaries are fetched only if not already loaded, and failures become
                    // warnings rather than stopping the load.
                    if (businessSummariesFlow.value == null) {
                        getBusinessSummariesList(nino).exceptionOrNull()?.let { ex ->
                            postWarningMessage("Failed 2: ${ex.message}")
                        }
                    }
                    val testScenario =
                        "CUMULATIVE"
                    getIncomeAndExpendObligations(nino, testScenario).exceptionOrNull()?.let { ex ->
                        postWarningMessage("Failed 3: ${ex.message}")
                    }
                    getFinalObligations()

                    // Clearing first makes the calculations reload for this account instead of
                    // showing earlier values.
                    _taxCalculationsFlow.value = null  // force reloading...
                    Log.i("Initializing TAX calc details for ${ac.name} and NI $nino")
                    coroutineScope { loadTaxCalculations(nino, ac) }
                }
            } else {
                _loadingStateFlow.value = AppModel.LoadingState.LOADED
            }
            // reset VAT flows before loading...
            startupModel._vatCustomerInfoFlow.value = null
            // VAT flows are cleared for every initialised account, so an account without a VRN
            // shows no earlier VAT data.
            _vatObligationsFlow.value = null
            _vatPaymentsFlow.value = null
            _vatLiabilitiesFlow.value = null
            _vatPenaltiesFlow.value = null
            // Load the new data...
            val vrn = ac.vrn
            if (vrn.isNotBlank()) {
                Log.i("Initializing VAT details for ${ac.name} and VRN $vrn")
                // coroutineScope suspends until the VRN jobs started within it complete.
                coroutineScope(VrnJobsLauncher(this@initialiseActiveAccount, vrn))
            }
        }
    }
}

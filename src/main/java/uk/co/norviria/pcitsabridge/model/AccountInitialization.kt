/*
 * Applies a newly active account to the model. It logs the account, access and ITSA status, then
 * checks whether the account is ready to load. With a NINO and no 403 failure, it fetches business
 * summaries, obligations and tax calculations. It then clears the cached VAT state and reloads it
 * when a VRN is present.
 */
package uk.co.norviria.pcitsabridge.model

import kotlin.Pair
import kotlin.collections.joinToString
import kotlinx.coroutines.coroutineScope

import uk.co.norviria.common.log.Log
import uk.co.norviria.pcitsabridge.data.IndividualItsaStatus
import uk.co.norviria.pcitsabridge.network.HmrcAccessScope

internal suspend fun AppModel.initializeAccount(pair: Pair<ActiveAccount?, Pair<HmrcAccessScope?, IndividualItsaStatus?>>) {
    val ac = pair.first
    val access = pair.second.first
    val itsaStatus = pair.second.second
    val failureMessage = access?.failureMessage
    // Joins every status of every details entry into one comma-separated string. It falls back to
    // the failure message when itsaStatus or its statusList is null.
    val statusStr = itsaStatus?.let {
        it.statusList?.joinToString { it.itsaStatusDetails.orEmpty().joinToString { it.status } }
    } ?: failureMessage

    Log.i { "Active account is now ${ac?.name} with access $access and itsaStatus $statusStr" }

    // The account needs a name, and either a failure message or no grant needed for this access.
    // When a NINO is set, a status string or failure message must also exist. Otherwise the
    // function returns without touching any flow or the loading state.
    if(ac != null && ac.name.isNotBlank()
                && ((!failureMessage.isNullOrEmpty() || !ac.requiresGrant(access)) && (!ac.nino.isNotBlank() || statusStr != null)) ) {
        if(ac.isAgent){
            Log.i("Initializing client account ${ac.client?.name ?: "none"} for agent ${ac.topLevelAccount.name}")
        }
        else{
            Log.i("Initializing account details for ${ac.topLevelAccount.name}")
        }
        // No NINO means there is no income tax data to load (a status can still be the last account's).
        if(ac.nino.isBlank()) {
            _loadingStateFlow.value = AppModel.LoadingState.LOADED
        }
        else if(failureMessage != null && failureMessage.contains("403 Forbidden") ) {
            Log.i { "${ac.name} is forbidden to access for ${ac.nino}" }
            if (!isTestMode())
                postAlertMessage("${ac.name} (${ac.nino}) does not appear to be signed up for MTD ITSA!\n\nThis is separate to granting HMRC authority to 100PcMTD.\n\nYou need to sign up to MTD with HMRC before the 100PcMTD can access Income Tax data\n\nhttps://www.gov.uk/guidance/sign-up-for-making-tax-digital-for-income-tax")

            _loadingStateFlow.value = AppModel.LoadingState.LOADED
        }
        else {
            // Summaries are fetched only when none are cached. Failures here become warnings, so
            // obligations and tax jobs still run.
            if(businessSummariesFlow.value == null)
                getBusinessSummariesList(ac.nino).onFailure { postWarningMessage("Failed to get business summaries: ${it.message}")}

            val testScenario = "CUMULATIVE"
            getIncomeAndExpendObligations(ac.nino, testScenario).onFailure { postWarningMessage("Failed to get IE obligations: ${it.message}") }
            getFinalObligations()

            // Cleared before the tax jobs start, so the previous account's results do not remain.
            _taxCalculationsFlow.value = null
            _taxLiabilityAdjustments.value = null
            Log.i("Initializing TAX calc details for ${ac.name} and NI ${ac.nino}")
            coroutineScope {
                launchTaxJobs(this@initializeAccount, ac.nino, ac)
            }
        }

        // Reset for every accepted account, even one with a blank VRN.
        _vatObligationsFlow.value = null
        _vatPaymentsFlow.value = null
        _vatLiabilitiesFlow.value = null
        _vatPenaltiesFlow.value = null
        if(ac.vrn.isNotBlank()) {
            Log.i("Initializing VAT details for ${ac.name} and VRN ${ac.vrn}")
            coroutineScope {
                launchVatJobs(this@initializeAccount, ac.vrn)
            }
        }
    }

}

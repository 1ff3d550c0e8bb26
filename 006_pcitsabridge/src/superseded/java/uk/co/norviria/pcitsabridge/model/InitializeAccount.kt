package uk.co.norviria.pcitsabridge.model

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import uk.co.norviria.common.log.Log
import uk.co.norviria.pcitsabridge.data.IndividualItsaStatus
import uk.co.norviria.pcitsabridge.network.HmrcAccessScope

internal suspend fun AppModel.initializeAccount(
    account: Triple<ActiveAccount?, HmrcAccessScope?, Result<IndividualItsaStatus>?>
) {
    val (ac, access, itsaStatus) = account

    val failureMessage = access?.failureMessage
    // one entry per ITSA status element, each listing the status of its details
    val statusStr = itsaStatus?.getOrNull()?.statusList?.joinToString { element ->
        element.itsaStatusDetails.orEmpty().joinToString { detail -> detail.status }
    } ?: failureMessage

    Log.i { "Active account is now ${ac?.name} with access $access and itsaStatus $statusStr" }

    if (ac == null || ac.name.isBlank()) {
        // account is not ready yet
    } else if (failureMessage.isNullOrEmpty() && ac.requiresGrant(access)) {
        // waiting for access to be granted
    } else if (ac.nino.isBlank() || statusStr != null) {
        if (ac.isAgent)
            Log.i("Initializing client account ${ac.client?.name ?: "none"} for agent ${ac.topLevelAccount.name}")
        else
            Log.i("Initializing account details for ${ac.topLevelAccount.name}")
        val nino = ac.nino
        // Reached with a blank NINO, so there is nothing
        // to fetch; VAT is still handled below.
        if (nino.isBlank()) {
            _loadingStateFlow.value = AppModel.LoadingState.LOADED
        } else {
            if (businessSummariesFlow.value == null) {
                // load business summaries if we don't have them yet
                getBusinessSummariesList(nino).onFailure {
                    postWarningMessage("Failed to get business summaries: ${it.message}")
                }
            }

            // load obligations
            getIncomeAndExpendObligations(nino, "CUMULATIVE").onFailure {
                postWarningMessage("Failed to get IE obligations: ${it.message}")
            }
            getFinalObligations()

            // reset and reload tax calculations
            _taxCalculationsFlow.value = null
            _taxLiabilityAdjustments.value = null
            Log.i("Initializing TAX calc details for ${ac.name} and NI $nino")
            // coroutineScope waits for the launched load to finish, so VAT loading starts only
            // after tax calculations complete.
            coroutineScope {
                launch {
                    loadTaxCalculations(nino, ac)
                }
            }
        }

        // VAT account details
        _vatObligationsFlow.value = null
        _vatPaymentsFlow.value = null
        _vatLiabilitiesFlow.value = null
        _vatPenaltiesFlow.value = null
        val vrn = ac.vrn
        if (vrn.isNotBlank()) {
            Log.i("Initializing VAT details for ${ac.name} and VRN $vrn")
            coroutineScope {
                launch {
                    loadVatDetails(vrn)
                }
            }
        }
    }
}

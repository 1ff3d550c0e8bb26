/*
 * Sets a loading state from the business type, then launches the type-specific fetches alongside
 * those shared by every type, all in the caller's scope. Nothing here waits on any launch, so
 * their order of completion is not fixed.
 */
package uk.co.norviria.pcitsabridge.model

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import uk.co.norviria.pcitsabridge.data.BusinessSummary
import uk.co.norviria.pcitsabridge.data.BusinessType

// Starts every load for one business in parallel; the returned job is the summary processing.
fun AppModel.loadBusiness(
    scope: CoroutineScope,
    busType: BusinessType?, summ: BusinessSummary, bid: String
): Job {
    // A null or unrecognised type falls through to WAITING_DETAILS; further down it then gets no
    // type-specific loads, only a warning.
    _loadingStateFlow.value = if (busType == BusinessType.SELF_EMPLOYMENT)
        AppModel.LoadingState.LOADING_SE else if (busType == BusinessType.UK_PROPERTY)
        AppModel.LoadingState.LOADING_UKP else if (busType == BusinessType.FOREIGN_PROPERTY)
        AppModel.LoadingState.LOADING_FP else {
            AppModel.LoadingState.WAITING_DETAILS
        }

    scope.launch {
        loadBusinessDetail(bid)
    }
    if (busType == BusinessType.SELF_EMPLOYMENT) {
        scope.launch {
            getSEPeriodSubmission(bid)
        }
        scope.launch {
            getSEPeriodsOfAccount(bid)
        }
        scope.launch {
            getSELateAccountingDateRule(bid)
        }
    } else if (busType == BusinessType.UK_PROPERTY) {
        scope.launch {
            getUKPPeriodSubmission(bid)
        }
    } else if (busType == BusinessType.FOREIGN_PROPERTY) {
        scope.launch {
                getForeignPropertyDetails(bid)
        }
        scope.launch {
            getFPPeriodSubmission(bid) }
    } else {
        // The message uses the summary's typeOfBusiness text, since busType may be null here.
        postWarningMessage("Invalid business type for ${summ.typeOfBusiness}")
    }
    // These loads run for every type, including the unrecognised case.
    scope.launch {
        getAccountingType(bid)
    }
    scope.launch {
        getAnnualAdjustAndAllow(bid)
    }
    // Only this job is returned, so joining it does not wait for the other launches.
    return scope.launch {
        loadLossesAndClaims(summ)
    }
}

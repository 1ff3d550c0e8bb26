/*
 * Clears every per-business result flow on the app model, then, given a tax year and its business
 * summaries, sets a loading state chosen from the business types present and fetches each
 * business's data concurrently. Each business gets its own coroutine that runs, in order, the
 * detail fetch, a fetch matched to its type, and the annual adjustments and allowances fetch. One
 * extra coroutine fetches the adjustable summaries. The state becomes LOADED once every child
 * coroutine has finished.
 */
package uk.co.norviria.pcitsabridge.model

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import uk.co.norviria.common.log.Log
import uk.co.norviria.pcitsabridge.data.BusinessSummary
import uk.co.norviria.pcitsabridge.data.BusinessType

internal suspend fun AppModel.loadBusinessSummaries(businessSummaryArgs: Pair<String, List<BusinessSummary>>?) {
    // Clearing comes before the null check, so a null argument still wipes earlier results but
    // leaves the loading state unchanged.
    _businessDetailMapFlow.value = emptyMap()
    _seAAAFlow.value = null
    _ukpAAAFlow.value = null
    _fpAAAFlow.value = null
    _bsasFlow.value = null
    _sePeriodSubmissionFlow.value = null
    _ukpPeriodSubmissionFlow.value = null
    _fpPeriodSubmissionFlow.value = null
    _foreignPropertyDetailsFlow.value = emptyList()

    if (businessSummaryArgs == null) return

    val (taxYear, businessSummaries) = businessSummaryArgs

    if (businessSummaries.isEmpty()) {
        Log.i("No business summaries!")
        _loadingStateFlow.value = AppModel.LoadingState.LOADED
        return
    }

    val businessTypes = businessSummaries.mapNotNull { BusinessType.find(it.typeOfBusiness) }.toSet()
    // Order sets priority: self-employment plus UK property gives LOADING_SE. If no type is
    // recognised, the state is WAITING_DETAILS.
    _loadingStateFlow.value = when {
        businessTypes.contains(BusinessType.SELF_EMPLOYMENT) -> AppModel.LoadingState.LOADING_SE
        businessTypes.contains(BusinessType.UK_PROPERTY) -> AppModel.LoadingState.LOADING_UKP
        businessTypes.contains(BusinessType.FOREIGN_PROPERTY) -> AppModel.LoadingState.LOADING_FP
        else -> AppModel.LoadingState.WAITING_DETAILS
    }

    // Load each business's details in parallel, plus the adjustable summaries
    coroutineScope {
        businessSummaries.forEach { business ->
            val businessId = business.businessId
            launch {
                getBusinessDetail(businessId)
                when (BusinessType.find(business.typeOfBusiness)) {
                    BusinessType.SELF_EMPLOYMENT -> getSEPeriodSubmission(businessId)
                    BusinessType.UK_PROPERTY -> getUKPPeriodSubmission(businessId)
                    BusinessType.FOREIGN_PROPERTY -> {
                        getForeignPropertyDetails(businessId)
                        getFPPeriodSubmission(businessId)
                    }

                    // An unrecognised type only posts a warning. The detail fetch before it and
                    // the annual fetch after it still run.
                    null -> postWarningMessage("Invalid business type for ${business.typeOfBusiness}")
                }
                getAnnualAdjustAndAllow(businessId)
            }
        }
        launch {
            getBSAdjustableSummaries()
        }
    }

    // Reached only after coroutineScope has waited for all children. A child that throws cancels
    // its siblings and skips this line.
    _loadingStateFlow.value = AppModel.LoadingState.LOADED

}

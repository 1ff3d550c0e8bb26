/*
 * Clears every business-related flow, then loads each business summary for the given tax year one
 * at a time. After all summaries load, it fetches adjustable summaries and marks loading as
 * LOADED.
 */
package uk.co.norviria.pcitsabridge.model

import kotlinx.coroutines.coroutineScope
import uk.co.norviria.common.log.Log
import uk.co.norviria.pcitsabridge.data.BusinessSummary
import uk.co.norviria.pcitsabridge.data.BusinessType

class BusinessSummariesHandler(private val model: AppModel) {

    suspend operator fun invoke(thisTaxYearBusinessSummaries: Pair<String, List<BusinessSummary>>?) {
        // Flows are cleared before the null check, so stale data from an earlier load never
        // survives.
        model._businessDetailMapFlow.value = mapOf()
        model._seAAAFlow.value = null
        model._ukpAAAFlow.value = null
        model._fpAAAFlow.value = null
        model._bsasFlow.value = null
        model._sePeriodSubmissionFlow.value = null
        model._ukpPeriodSubmissionFlow.value = null
        model._fpPeriodSubmissionFlow.value = null
        model._foreignPropertyDetailsFlow.value = emptyList()

        // A null argument leaves the flows empty and does not touch the loading state.
        if (thisTaxYearBusinessSummaries == null) return
        val taxYear = thisTaxYearBusinessSummaries.first
        val businessSummaries = thisTaxYearBusinessSummaries.second

        if (businessSummaries.isEmpty()) {
            Log.i("No business summaries!")
            model._loadingStateFlow.value = AppModel.LoadingState.LOADED
            return
        }

        for (businessSummary in businessSummaries) {
            val bid = businessSummary.businessId
            val busType = BusinessType.find(businessSummary.typeOfBusiness)
            // coroutineScope waits for every child launched on it, so each business finishes
            // before the next starts.
            coroutineScope {
                model.loadBusiness(this, busType, businessSummary, bid)
            }
        }

        // Runs only after all businesses have loaded.
        model.getBSAdjustableSummaries()
        model._loadingStateFlow.value = AppModel.LoadingState.LOADED
    }

}

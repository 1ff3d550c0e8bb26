package uk.co.norviria.pcitsabridge.model

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Extension on CoroutineScope so it can launch jobs.
 * Each service is called in its own coroutine; the job of the last one is returned.
 */
internal fun CoroutineScope.launchTaxJobs(model: AppModel, nino: String, ac: ActiveAccount): Job {
    launch { model.getTaxLiabilityAdjustments(nino, ac.taxYear) }
    // Only this job is returned, so joining it does not wait for the adjustments fetch.
    return launch { model.getTaxCalculations(nino, ac.taxYear) }
}

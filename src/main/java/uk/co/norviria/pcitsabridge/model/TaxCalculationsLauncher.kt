/*
 * Runs a TaxCalculationsFetch as a new coroutine in a scope the caller supplies.
 */
package uk.co.norviria.pcitsabridge.model

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class TaxCalculationsLauncher(
    private val model: AppModel,
    private val nino: String,
    private val ac: ActiveAccount
) {
    /**
     * Returning the Job lets the caller join or cancel this one fetch.
     */
    fun launchIn(scope: CoroutineScope): Job = scope.launch {
        TaxCalculationsFetch(model, nino, ac).fetch()
    }
}

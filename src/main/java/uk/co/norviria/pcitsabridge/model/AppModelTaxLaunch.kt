/*
 * Starts two concurrent tax loads in the caller's CoroutineScope, liability adjustments and
 * calculations, both using the same model, nino and ac.
 */
package uk.co.norviria.pcitsabridge.model

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class AppModelTaxLaunch(
    private val model: AppModel,
    private val nino: String,
    private val ac: ActiveAccount,
) {
    fun CoroutineScope.launchTax(): Job {
        launch { AppModelTaxLiabilityLoader(model, nino, ac).invoke() }
        // Only the calculations Job is returned, so joining or cancelling it does not affect the
        // liability load.
        return launch { AppModelTaxCalculationsLoader(model, nino, ac).invoke() }
    }
}

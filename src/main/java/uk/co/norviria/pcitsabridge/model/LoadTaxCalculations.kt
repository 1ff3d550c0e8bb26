/*
 * Loads tax calculations for a nino and account unless a settings flag says HMRC access is still
 * pending, and returns only after any launched fetch completes.
 */
package uk.co.norviria.pcitsabridge.model

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

import uk.co.norviria.common.log.Log
import uk.co.norviria.pcitsabridge.data.TaxCalculations
import uk.co.norviria.pcitsabridge.settings.SettingsManager

internal suspend fun AppModel.loadTaxCalculations(
    nino: String,
    ac: ActiveAccount
) = coroutineScope {
    if (SettingsManager.WAITING_FOR_HMRC) {
        Log.w("Waiting on HMRC for Tax calculations access")
        // Replaces any earlier flow value with an empty list, so observers get a result even
        // though no request is made.
        _taxCalculationsFlow.value = TaxCalculations(emptyList())
    } else {
        launch {
            fetchTaxCalculations(nino, ac)
        }
    }
}

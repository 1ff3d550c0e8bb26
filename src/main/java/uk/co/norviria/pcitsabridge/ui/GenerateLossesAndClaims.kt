/*
 * Builds Losses and Claims data from a business summary through the source data model and
 * publishes it into Compose state. On failure it clears that state and posts an alert through the
 * app model.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.runtime.MutableState
import uk.co.norviria.pcitsabridge.data.BusinessSummary
import uk.co.norviria.pcitsabridge.data.LossesAndClaims
import uk.co.norviria.pcitsabridge.model.AppModel

class GenerateLossesAndClaims(
    private val appModel: AppModel,
    private val bs: BusinessSummary,
    private val doneSubmit: MutableState<Boolean>,
    private val newLossAndClaim: MutableState<LossesAndClaims?>
) {
    fun run() {
        // Once submission is done, the whole step is skipped and any earlier result is left in
        // place.
        if (!doneSubmit.value) {
            val lacResult: Result<LossesAndClaims> = appModel.sourceDataModel.createLossesAndClaims(bs)
            lacResult.onSuccess { newLAC ->
                newLossAndClaim.value = newLAC
            }.onFailure { throwable ->
                newLossAndClaim.value = null
                appModel.postAlertMessage("Failed to generate Losses and Claims data: ${throwable.message}")
            }
        }
    }
}

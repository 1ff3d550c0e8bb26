/*
 * Generates losses and claims from a business summary through the source data model. The outcome
 * is stored in Compose state, and the user is alerted on failure.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.runtime.MutableState
import uk.co.norviria.pcitsabridge.data.BusinessSummary
import uk.co.norviria.pcitsabridge.data.LossesAndClaims
import uk.co.norviria.pcitsabridge.model.AppModel

suspend fun createLossesAndClaims(
    appModel: AppModel,
    bs: BusinessSummary,
    newLossAndClaim: MutableState<LossesAndClaims?>
) {
    appModel.sourceDataModel.createLossesAndClaims(bs).onSuccess {
        newLossAndClaim.value = it
    }.onFailure {
        // Reset to null so no earlier result remains after a failure.
        newLossAndClaim.value = null
        appModel.postAlertMessage("Failed to generate Losses and Claims data:\n" + it.message)
    }
}

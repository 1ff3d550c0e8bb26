/*
 * Bridges Compose state and the source data model for Foreign Property BSAS adjustments: it reads
 * the process data and the zero-adjustments flag from caller-held state, builds the adjustments,
 * and writes the outcome into newFpBsAdjustments, posting any message through the app model.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import uk.co.norviria.pcitsabridge.data.FPBSASProcessData
import uk.co.norviria.pcitsabridge.data.FPBSAdjustments
import uk.co.norviria.pcitsabridge.model.AppModel

/**
 * Builds the Foreign Property BSAS adjustments unless already submitted, posting any
 * accompanying message or failure as an alert.
 */
suspend fun generateFpBsAdjustments(
    doneSubmit: MutableState<Boolean>,
    fpBsasProcessData: State<FPBSASProcessData?>,
    appModel: AppModel,
    declareZeroAdjustments: MutableState<Boolean>,
    newFpBsAdjustments: MutableState<FPBSAdjustments?>,
) {
    // Once a submission is done, the function returns without touching newFpBsAdjustments, so the
    // submitted value stays in place.
    if (!doneSubmit.value)
        fpBsasProcessData.value?.let { fbpsas ->
            val ao =
                appModel.sourceDataModel.createFPBSAdjustments(
                    fbpsas,
                    declareZeroAdjustments.value,
                )
            ao.onSuccess { (adjustments, alertMessage) ->
                newFpBsAdjustments.value = adjustments
                if (alertMessage.isNotBlank()) {
                    appModel.postAlertMessage(alertMessage)
                }
            }
            // Failure nulls the adjustments before the alert is posted.
            ao.onFailure { ex ->
                newFpBsAdjustments.value = null
                appModel.postAlertMessage("Failed to generate Foreign Property Business Summary Adjustable Summary data: ${ex.message}")
            }
        }
}

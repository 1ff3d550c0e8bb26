/*
 * Builds foreign property business summary adjustments from the current process data and the
 * zero-adjustments choice, but only while the done-submit flag is false. The model returns a pair:
 * the first part goes into Compose state, and the second is posted as an alert when it is not
 * blank. On failure, the adjustments are cleared and an error alert is posted.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import uk.co.norviria.pcitsabridge.data.FPBSASProcessData
import uk.co.norviria.pcitsabridge.data.FPBSAdjustments
import uk.co.norviria.pcitsabridge.model.AppModel

suspend fun generateFpbsAdjustments(
    appModel: AppModel,
    fpBSASProcessData: State<FPBSASProcessData?>,
    declareZeroAdjustments: MutableState<Boolean>,
    newFPBSAdjustments: MutableState<FPBSAdjustments?>,
    doneSubmit: MutableState<Boolean>
) {
    // This function never sets the flag itself; once it is true, calls change nothing.
    if (!doneSubmit.value) {
        // With no process data, nothing is generated and the existing state is kept.
        fpBSASProcessData.value?.let { proc ->
            appModel.sourceDataModel.let { model ->
                val r = model.createFPBSAdjustments(
                    proc, declareZeroAdjustments.value
                )

                if (r.isSuccess) {
                    val pair = r.getOrThrow()
                    newFPBSAdjustments.value = pair.first
                    // A blank second string means there is nothing to report, so no empty alert is
                    // posted.
                    if(pair.second.isNotBlank()) {
                        appModel.postAlertMessage(pair.second)
                    }
                }
                r.exceptionOrNull()?.let { exception ->
                    newFPBSAdjustments.value = null
                    appModel.postAlertMessage("Failed to generate Foreign Property Business Summary Adjustable Summary data: ${exception.message}")
                }
            }
        }
    }
}

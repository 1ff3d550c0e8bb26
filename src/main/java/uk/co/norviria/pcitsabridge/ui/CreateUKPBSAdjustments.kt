/*
 * Creates UK property business summary adjustments from the process data held in state, forwarding
 * the declare-zero choice to the source data model. The outcome is written into Compose state, and
 * an alert is posted if generation fails.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import uk.co.norviria.pcitsabridge.data.UKPBSASProcessData
import uk.co.norviria.pcitsabridge.data.UKPBSAdjustments
import uk.co.norviria.pcitsabridge.model.AppModel

suspend fun createUKPBSAdjustments(
    appModel: AppModel,
    doneSubmit: MutableState<Boolean>,
    ukpBSASProcessData: State<UKPBSASProcessData?>,
    declareZeroAdjustments: MutableState<Boolean>,
    newUKPBSAdjustments: MutableState<UKPBSAdjustments?>
) {
    // Submission ends regeneration, and null process data skips the call. In both cases the
    // existing state value is left as it was.
    if (!doneSubmit.value) {
        ukpBSASProcessData.value?.let {
            appModel.sourceDataModel.createUKPBSAdjustments(
                it,
                declareZeroAdjustments.value
            ).onSuccess {
                newUKPBSAdjustments.value = it
            }.onFailure {
                // Null makes sure no earlier adjustments appear valid after a failure.
                newUKPBSAdjustments.value = null
                appModel.postAlertMessage("Failed to generate UK Property Business Summary Adjustable Summary data:\n" + it.message)
            }
        }
    }
}

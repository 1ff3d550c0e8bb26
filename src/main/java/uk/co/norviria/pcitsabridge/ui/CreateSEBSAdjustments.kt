/*
 * Creates self-employment business summary adjustments from the process data held in state. The
 * declare-zero choice is forwarded to the source data model. The adjustments go into Compose
 * state, or an alert is posted on failure.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import uk.co.norviria.pcitsabridge.data.SEBSASProcessData
import uk.co.norviria.pcitsabridge.data.SEBSAdjustments
import uk.co.norviria.pcitsabridge.model.AppModel

suspend fun createSEBSAdjustments(
    appModel: AppModel,
    doneSubmit: MutableState<Boolean>,
    seBSASProcessData: State<SEBSASProcessData?>,
    declareZeroAdjustments: MutableState<Boolean>,
    newSEBSAdjustments: MutableState<SEBSAdjustments?>
) {
    // No call happens once submitted or while the process data is null, and the state then keeps
    // its current value.
    if (!doneSubmit.value) {
        seBSASProcessData.value?.let {
            appModel.sourceDataModel.createSEBSAdjustments(
                it,
                declareZeroAdjustments.value
            ).onSuccess {
                newSEBSAdjustments.value = it
            }.onFailure {
                // Cleared so stale adjustments are not kept after an error.
                newSEBSAdjustments.value = null
                appModel.postAlertMessage("Failed to generate Self-Employment Business Summary Adjustable Summary data:\n" + it.message)
            }
        }
    }
}

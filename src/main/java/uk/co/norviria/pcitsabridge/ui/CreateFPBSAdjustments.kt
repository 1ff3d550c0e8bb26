/*
 * Builds foreign property business summary adjustments from the current process data through the
 * source data model, and writes the result into Compose state. The declare-zero flag is passed
 * along unchanged. Failures are reported as an alert.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import uk.co.norviria.pcitsabridge.data.FPBSASProcessData
import uk.co.norviria.pcitsabridge.data.FPBSAdjustments
import uk.co.norviria.pcitsabridge.model.AppModel

suspend fun createFPBSAdjustments(
    appModel: AppModel,
    doneSubmit: MutableState<Boolean>,
    fpBSASProcessData: State<FPBSASProcessData?>,
    declareZeroAdjustments: MutableState<Boolean>,
    newFPBSAdjustments: MutableState<FPBSAdjustments?>
) {
    // After submission nothing is regenerated. A null process data value also skips the call, so
    // the state keeps whatever it already holds.
    if (!doneSubmit.value) {
        fpBSASProcessData.value?.let {
            appModel.sourceDataModel.createFPBSAdjustments(
                it,
                declareZeroAdjustments.value
            ).onSuccess {
                // The pair's first value is the adjustments. A blank warning string posts no
                // alert.
                newFPBSAdjustments.value = it.first
                // The second value carries an optional warning for the user
                if (it.second.isNotBlank())
                    appModel.postAlertMessage(it.second)
            }.onFailure {
                // Clearing the state on failure keeps an earlier result from surviving next to the
                // error alert.
                newFPBSAdjustments.value = null
                appModel.postAlertMessage("Failed to generate Foreign Property Business Summary Adjustable Summary data:\n" + it.message)
            }
        }
    }
}

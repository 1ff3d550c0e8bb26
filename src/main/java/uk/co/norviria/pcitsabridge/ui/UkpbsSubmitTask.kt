/*
 * Creates UK property adjustments from the current process data and the zero-adjustments flag, and
 * writes the result or null into Compose state. It does nothing when doneSubmit is set or the data
 * is null.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import uk.co.norviria.pcitsabridge.data.UKPBSASProcessData
import uk.co.norviria.pcitsabridge.data.UKPBSAdjustments
import uk.co.norviria.pcitsabridge.model.AppModel

private class UkpbsSubmitTask(
    private val doneSubmit: MutableState<Boolean>,
    private val ukpBSASProcessData: State<UKPBSASProcessData?>,
    private val appModel: AppModel,
    private val declareZeroAdjustments: MutableState<Boolean>,
    private val newUKPBSAdjustments: MutableState<UKPBSAdjustments?>
) {

    suspend fun run() {
        if (!doneSubmit.value) {

            // The zero-adjustments flag is read only at this point, so its value when run reaches
            // this call is the one passed on.
            ukpBSASProcessData.value
                ?.let { data ->
                    appModel.sourceDataModel.createUKPBSAdjustments(
                        data,
                        declareZeroAdjustments.value
                    )
                        .apply {
                            onSuccess {
                                newUKPBSAdjustments.value = it
                            }
                            onFailure {
                                // Failure clears the target state before the alert is posted, so
                                // no earlier adjustments remain.
                                newUKPBSAdjustments.value = null
                                appModel.postAlertMessage((("Failed to generate UK Property Business Summary Adjustable Summary data: ") + it.message))
                            }
                        }
                }
        }
    }
}

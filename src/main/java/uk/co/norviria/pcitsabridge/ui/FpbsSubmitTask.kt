/*
 * Builds new adjustments from the current process data and the zero-adjustments flag, unless
 * submission is already marked done. The outcome is published through Compose state: the
 * adjustments on success, or null plus an alert on failure.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import uk.co.norviria.pcitsabridge.data.FPBSASProcessData
import uk.co.norviria.pcitsabridge.data.FPBSAdjustments
import uk.co.norviria.pcitsabridge.model.AppModel

private class FpbsSubmitTask(
    private val doneSubmit: MutableState<Boolean>,
    private val fpBSASProcessData: State<FPBSASProcessData?>,
    private val appModel: AppModel,
    private val declareZeroAdjustments: MutableState<Boolean>,
    private val newFPBSAdjustments: MutableState<FPBSAdjustments?>
) {

    suspend fun run() {
        // Nothing happens once doneSubmit is true, and this task never sets that flag itself.
        if (!doneSubmit.value) {

            // A null process data value also skips the work, which leaves newFPBSAdjustments
            // untouched.
            fpBSASProcessData.value
                ?.let { processData ->
                    appModel.sourceDataModel.createFPBSAdjustments(
                        processData,
                        declareZeroAdjustments.value
                    )
                        .apply {
                            onSuccess {
                                // Success yields a pair, and only its first part becomes the new
                                // adjustments.
                                newFPBSAdjustments.value = it.first
                                // The second value carries a warning to show, if any
                                if (it.second.isNotBlank()) {
                                    appModel.postAlertMessage(it.second)
                                }
                            }
                            onFailure {
                                // Clearing to null on failure means no adjustments from an earlier
                                // run remain in the state next to the alert.
                                newFPBSAdjustments.value = null
                                appModel.postAlertMessage((("Failed to generate Foreign Property Business Summary Adjustable Summary data: ") + it.message))
                            }
                        }
                }
        }
    }
}

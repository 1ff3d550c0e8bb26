/*
 * Creates self-employment adjustments from the current process data and the zero-adjustments flag,
 * unless submission is already done. It publishes either the result, or null plus an alert,
 * through Compose state.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import uk.co.norviria.pcitsabridge.data.SEBSASProcessData
import uk.co.norviria.pcitsabridge.data.SEBSAdjustments
import uk.co.norviria.pcitsabridge.model.AppModel

private class SebsasSubmitTask(
    private val doneSubmit: MutableState<Boolean>,
    private val seBSASProcessData: State<SEBSASProcessData?>,
    private val appModel: AppModel,
    private val declareZeroAdjustments: MutableState<Boolean>,
    private val newSEBSAdjustments: MutableState<SEBSAdjustments?>
) {

    suspend fun run() {
        // Once doneSubmit is true, run returns without touching any state.
        if (!doneSubmit.value) {

            // A null process data value also skips everything, so the previous adjustments stay as
            // they are.
            seBSASProcessData.value
                ?.let { processData ->
                    appModel.sourceDataModel.createSEBSAdjustments(
                        processData,
                        declareZeroAdjustments.value
                    )
                        .apply {
                            onSuccess {
                                // Unlike the foreign property task, success carries the
                                // adjustments directly, with no warning to post.
                                newSEBSAdjustments.value = it
                            }
                            onFailure {
                                newSEBSAdjustments.value = null
                                appModel.postAlertMessage((("Failed to generate Self-Employment Business Summary Adjustable Summary data: ") + it.message))
                            }
                        }
                }
        }
    }
}

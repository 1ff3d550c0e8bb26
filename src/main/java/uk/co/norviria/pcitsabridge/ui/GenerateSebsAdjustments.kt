/*
 * Turns Self-Employment Business Summary adjustable-summary process data into SEBSAdjustments
 * through the source data model and passes the zero-adjustments flag along. Callers observe
 * newSebsAdjustments, which receives the built data, or null with an alert posted on failure.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import uk.co.norviria.pcitsabridge.data.SEBSASProcessData
import uk.co.norviria.pcitsabridge.data.SEBSAdjustments
import uk.co.norviria.pcitsabridge.model.AppModel

class GenerateSebsAdjustments(
    private val doneSubmit: MutableState<Boolean>,
    private val seBsasProcessData: State<SEBSASProcessData?>,
    private val appModel: AppModel,
    private val declareZeroAdjustments: MutableState<Boolean>,
    private val newSebsAdjustments: MutableState<SEBSAdjustments?>
) {
    fun run() {
        //Only run when the required data is available and nothing has been submitted yet
        if (!doneSubmit.value) {
            // While the process data is still null, run returns without touching
            // newSebsAdjustments, so any previous value stays.
            val bsSEBSAS = seBsasProcessData.value ?: return
            // The flag is read at call time, so a later toggle only takes effect after another
            // run.
            val seBSASData = appModel.sourceDataModel.createSEBSAdjustments(
                bsSEBSAS,
                declareZeroAdjustments.value
            )
            seBSASData.onSuccess { data ->
                newSebsAdjustments.value = data
            }
            seBSASData.onFailure { throwable ->
                newSebsAdjustments.value = null
                appModel.postAlertMessage("Failed to generate Self-Employment Business Summary Adjustable Summary data: ${throwable.message}")
            }
        }
    }
}

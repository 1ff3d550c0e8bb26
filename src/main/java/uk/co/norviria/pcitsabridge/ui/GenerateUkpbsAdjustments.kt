/*
 * Does the same job for UK Property Business Summary data. It builds UKPBSAdjustments from the
 * adjustable-summary process data and the zero-adjustments flag, then stores the result in Compose
 * state. On failure it stores null and posts an alert through the app model.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import uk.co.norviria.pcitsabridge.data.UKPBSASProcessData
import uk.co.norviria.pcitsabridge.data.UKPBSAdjustments
import uk.co.norviria.pcitsabridge.model.AppModel

class GenerateUkpbsAdjustments(
    private val doneSubmit: MutableState<Boolean>,
    private val ukpBsasProcessData: State<UKPBSASProcessData?>,
    private val appModel: AppModel,
    private val declareZeroAdjustments: MutableState<Boolean>,
    private val newUkpbsAdjustments: MutableState<UKPBSAdjustments?>
) {
    fun run() {
        //Only run when the required data is available and nothing has been submitted yet
        if (!doneSubmit.value) {
            // Missing process data ends the run silently and leaves newUkpbsAdjustments holding
            // whatever it had before.
            val bsUKPBSAS = ukpBsasProcessData.value ?: return
            // The zero-adjustments flag is sampled at this moment, so a later change needs another
            // run.
            val ukpBSASData = appModel.sourceDataModel.createUKPBSAdjustments(
                bsUKPBSAS,
                declareZeroAdjustments.value
            )
            ukpBSASData.onSuccess { data ->
                newUkpbsAdjustments.value = data
            }
            ukpBSASData.onFailure { throwable ->
                newUkpbsAdjustments.value = null
                appModel.postAlertMessage("Failed to generate UK Property Business Summary Adjustable Summary data: ${throwable.message}")
            }
        }
    }
}

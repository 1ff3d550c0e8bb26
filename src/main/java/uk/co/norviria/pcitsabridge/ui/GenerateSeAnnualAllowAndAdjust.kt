/*
 * Asks the source data model to build Self-Employment annual allowances and adjustments from the
 * process data. It writes the result into Compose state, or writes null and posts an alert if the
 * build fails.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.runtime.MutableState
import uk.co.norviria.pcitsabridge.data.AAAProcessData
import uk.co.norviria.pcitsabridge.data.SEAnnualAllowAndAdjust
import uk.co.norviria.pcitsabridge.model.AppModel

class GenerateSeAnnualAllowAndAdjust(
    private val appModel: AppModel,
    private val aaaPD: AAAProcessData,
    private val newSeAnnualAllowAndAdjust: MutableState<SEAnnualAllowAndAdjust?>
) {
    fun run() {
        // There is no submit guard here, so every run rebuilds and overwrites the state.
        val newSEAAA = appModel.sourceDataModel.createSEAnnualAllowAndAdjust(aaaPD)
        newSEAAA.onSuccess { data ->
            newSeAnnualAllowAndAdjust.value = data
        }
        newSEAAA.onFailure { throwable ->
            newSeAnnualAllowAndAdjust.value = null
            appModel.postAlertMessage("Failed to generate Self-Employment Annual Allowances and Adjustments data: ${throwable.message}")
        }
    }
}

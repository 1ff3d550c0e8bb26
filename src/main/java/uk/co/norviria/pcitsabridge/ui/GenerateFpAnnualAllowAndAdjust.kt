/*
 * Asks the source data model to build foreign-property annual allowances and adjustments data from
 * the process data, and stores the result in a Compose state holder. A non-blank message that
 * comes with a success, or any failure, is posted as an alert.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.runtime.MutableState
import uk.co.norviria.pcitsabridge.data.AAAProcessData
import uk.co.norviria.pcitsabridge.data.FPAnnualAllowAndAdjust
import uk.co.norviria.pcitsabridge.model.AppModel

fun generateFpAnnualAllowAndAdjust(appModel: AppModel,
                                 aaaPD: AAAProcessData,
                                 newFPAnnualAllowAndAdjust: MutableState<FPAnnualAllowAndAdjust?>) {

    val result = appModel.sourceDataModel.createFPAnnualAllowAndAdjust(aaaPD)
    if (result.isSuccess) {
        // The second element carries an optional message to show the user
        val (fpaaa, message ) = result.getOrThrow()
        newFPAnnualAllowAndAdjust.value = fpaaa
        if (message.isNotBlank()) {
            appModel.postAlertMessage(message)
        }
    }
    // A failure sets the state to null, so a value from an earlier run is not left showing.
    result.exceptionOrNull()?.let {
        newFPAnnualAllowAndAdjust.value = null
        appModel.postAlertMessage("Failed to generate Foreign Property Annual Allowances and Adjustments data: ${it.message}")
    }
}

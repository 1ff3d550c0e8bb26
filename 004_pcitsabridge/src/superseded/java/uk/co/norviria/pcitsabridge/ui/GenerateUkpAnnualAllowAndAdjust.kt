/*
 * Creates UK property annual allowances and adjustments data from the process data and stores it
 * in a mutable state. On failure the state becomes null and the error message is posted as an
 * alert.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.runtime.MutableState
import uk.co.norviria.pcitsabridge.data.AAAProcessData
import uk.co.norviria.pcitsabridge.data.UKPAnnualAllowAndAdjust
import uk.co.norviria.pcitsabridge.model.AppModel

fun generateUkpAnnualAllowAndAdjust(
    appModel: AppModel,
    aaaPD: AAAProcessData,
    newUKPAnnualAllowAndAdjust: MutableState<UKPAnnualAllowAndAdjust?>
) {
    appModel.sourceDataModel.createUKPAnnualAllowAndAdjust(aaaPD)
        .onSuccess { newUKPAnnualAllowAndAdjust.value = it }
        .onFailure {
            // Null marks the failed attempt instead of keeping the previous value.
            newUKPAnnualAllowAndAdjust.value = null
            appModel.postAlertMessage(
                "Failed to generate UK Property Annual Allowances and Adjustments data: ${it.message}"
            )
        }
}

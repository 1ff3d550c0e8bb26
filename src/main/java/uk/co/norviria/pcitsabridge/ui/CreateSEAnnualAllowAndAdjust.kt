/*
 * Requests self-employment annual allowances and adjustments for the given process data from the
 * source data model. The result is published into Compose state. On failure the state is cleared
 * and an alert carrying the exception message is posted.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.runtime.MutableState
import uk.co.norviria.pcitsabridge.data.AAAProcessData
import uk.co.norviria.pcitsabridge.data.SEAnnualAllowAndAdjust
import uk.co.norviria.pcitsabridge.model.AppModel

suspend fun createSEAnnualAllowAndAdjust(
    appModel: AppModel,
    aaaPD: AAAProcessData,
    newSEAnnualAllowAndAdjust: MutableState<SEAnnualAllowAndAdjust?>
) {
    appModel.sourceDataModel.createSEAnnualAllowAndAdjust(aaaPD).onSuccess {
        newSEAnnualAllowAndAdjust.value = it
    }.onFailure {
        // Null marks that no valid result exists.
        newSEAnnualAllowAndAdjust.value = null
        appModel.postAlertMessage("Failed to generate Self-Employment Annual Allowances and Adjustments data:\n" + it.message)
    }
}

/*
 * Builds the UK property annual allowances and adjustments from the given process data and
 * publishes them through Compose state, or on failure clears that state and posts an alert with
 * the error text.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.runtime.MutableState

import uk.co.norviria.pcitsabridge.data.AAAProcessData
import uk.co.norviria.pcitsabridge.data.UKPAnnualAllowAndAdjust
import uk.co.norviria.pcitsabridge.model.AppModel

suspend fun generateUkpAnnualAllowAndAdjust(
    appModel: AppModel,
    aaaPD: AAAProcessData,
    newUKPAnnualAllowAndAdjust: MutableState<UKPAnnualAllowAndAdjust?>

    ) {
    appModel.sourceDataModel.createUKPAnnualAllowAndAdjust(aaaPD).let {
        if (it.isSuccess) {
            val r = it.getOrThrow()
            newUKPAnnualAllowAndAdjust.value = r
        }

        // Setting null on failure lets callers treat a null state as having no usable result.
        it.exceptionOrNull()?.let { exception ->
            newUKPAnnualAllowAndAdjust.value = null
            appModel.postAlertMessage("Failed to generate UK Property Annual Allowances and Adjustments data: ${exception.message}")

        }
    }
}

/*
 * Builds Foreign Property allowance and adjustment data from process data and puts the result into
 * Compose state, posting any accompanying note or any failure as an alert.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.runtime.MutableState
import uk.co.norviria.pcitsabridge.data.AAAProcessData
import uk.co.norviria.pcitsabridge.data.FPAnnualAllowAndAdjust
import uk.co.norviria.pcitsabridge.model.AppModel

private suspend fun generateFpAnnualAllowAndAdjust(
    appModel: AppModel,
    aaaPD: AAAProcessData,
    newFPAnnualAllowAndAdjust: MutableState<FPAnnualAllowAndAdjust?>,
) {
    appModel.sourceDataModel.createFPAnnualAllowAndAdjust(aaaPD).onSuccess {
        newFPAnnualAllowAndAdjust.value = it.first
        // The pair's second value carries a message for the user, and a blank one means there is
        // nothing to report.
        if (it.second.isNotBlank()) appModel.postAlertMessage(it.second)
    }.onFailure {
        newFPAnnualAllowAndAdjust.value = null
        appModel.postAlertMessage("Failed to generate Foreign Property Annual Allowances and Adjustments data: ${it.message}")
    }
}

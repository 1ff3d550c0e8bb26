/*
 * Builds foreign property annual allowance and adjustment data from the process data, puts the
 * result into the given Compose state and reports any message or failure as an alert.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.runtime.MutableState
import uk.co.norviria.pcitsabridge.data.AAAProcessData
import uk.co.norviria.pcitsabridge.data.FPAnnualAllowAndAdjust
import uk.co.norviria.pcitsabridge.model.AppModel

suspend fun generateFpAnnualAllowAndAdjust(
    appModel: AppModel,
    aaaPD: AAAProcessData,
    newFPAnnualAllowAndAdjustDelegate: MutableState<FPAnnualAllowAndAdjust?>
) {
    val result = appModel.sourceDataModel.createFPAnnualAllowAndAdjust(aaaPD)
    result.onSuccess { result ->
        newFPAnnualAllowAndAdjustDelegate.value = result.first
        // A blank second value means there is nothing to report, so no alert is posted.
        if (result.second.isNotBlank()) appModel.postAlertMessage(result.second)
    }
    result.onFailure { exception ->
        newFPAnnualAllowAndAdjustDelegate.value = null
        appModel.postAlertMessage("Failed to generate Foreign Property Annual Allowances and Adjustments data:\n${exception.message}")
    }
}

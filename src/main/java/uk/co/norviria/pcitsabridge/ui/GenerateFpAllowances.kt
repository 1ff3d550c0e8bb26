package uk.co.norviria.pcitsabridge.ui

import androidx.compose.runtime.MutableState
import uk.co.norviria.pcitsabridge.data.AAAProcessData
import uk.co.norviria.pcitsabridge.data.FPAnnualAllowAndAdjust
import uk.co.norviria.pcitsabridge.model.AppModel

/**
 * Generate Foreign Property Annual Allowances and Adjustments data.
 *
 * This function generates Foreign Property Annual Allowances and Adjustments data based on the
 * provided AAAProcessData object.
 *
 * @param appModel The application model responsible for managing data sources.
 * @param aaaPD The AAAProcessData object containing the data required for generating allowances.
 * @param newFPAnnualAllowAndAdjust The new FPAnnualAllowAndAdjust being generated.
 *
 * @see AppModel
 * @see AAAProcessData
 * @see FPAnnualAllowAndAdjust
 */
suspend fun generateFpAllowances(appModel: AppModel, aaaPD: AAAProcessData, newFPAnnualAllowAndAdjust: MutableState<FPAnnualAllowAndAdjust?>) {
    appModel.sourceDataModel.createFPAnnualAllowAndAdjust(aaaPD).onSuccess {
        // The result pairs the generated data with a message; a blank message means there is
        // nothing to alert.
        newFPAnnualAllowAndAdjust.value = it.first
        if (it.second.isNotBlank()) appModel.postAlertMessage(it.second)
    }.onFailure {
        // Clearing on failure stops an earlier result from staying in the state after a failed
        // generation.
        newFPAnnualAllowAndAdjust.value = null
        appModel.postAlertMessage("Failed to generate Foreign Property Annual Allowances and Adjustments data: ${it.message}")
    }
}

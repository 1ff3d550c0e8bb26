/*
 * Builds annual allowances and adjustments data from the given process data on every run, with no
 * done flag and no null guard. The outcome is stored in Compose state.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.runtime.MutableState
import uk.co.norviria.pcitsabridge.data.AAAProcessData
import uk.co.norviria.pcitsabridge.data.SEAnnualAllowAndAdjust
import uk.co.norviria.pcitsabridge.model.AppModel

private class SeAnnualAllowAndAdjustTask(
    private val appModel: AppModel,
    private val aaaPD: AAAProcessData,
    private val newSEAnnualAllowAndAdjust: MutableState<SEAnnualAllowAndAdjust?>
) {
    suspend fun run() {

        appModel.sourceDataModel.createSEAnnualAllowAndAdjust(aaaPD)
            .apply {
                onSuccess {
                    newSEAnnualAllowAndAdjust.value = it
                }
                onFailure {
                    // On failure the state is reset to null, and the error message is appended to
                    // a fixed alert prefix.
                    newSEAnnualAllowAndAdjust.value = null
                    appModel.postAlertMessage((("Failed to generate Self-Employment Annual Allowances and Adjustments data: ") + it.message))
                }
            }
    }
}

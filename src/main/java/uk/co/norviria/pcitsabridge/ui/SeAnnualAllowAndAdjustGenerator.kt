package uk.co.norviria.pcitsabridge.ui

import androidx.compose.runtime.MutableState
import uk.co.norviria.pcitsabridge.data.AAAProcessData
import uk.co.norviria.pcitsabridge.data.SEAnnualAllowAndAdjust
import uk.co.norviria.pcitsabridge.model.AppModel

/**
 * The constructor.
 * @property appModel Our application model.
 * @property aaaPD Annual allowance and adjustments data for process.
 * @property newSEAnnualAllowAndAdjust Annual allowances and adjustments data mutable state.
 */
internal class SeAnnualAllowAndAdjustGenerator(
    private val appModel: AppModel,
    private val aaaPD: AAAProcessData,
    private val newSEAnnualAllowAndAdjust: MutableState<SEAnnualAllowAndAdjust?>
) {

    /**
     * Run the generator.
     */
    suspend operator fun invoke() {
        val o = appModel.sourceDataModel.createSEAnnualAllowAndAdjust(aaaPD)
        // getOrThrow cannot throw here because isSuccess was checked first.
        if (o.isSuccess) newSEAnnualAllowAndAdjust.value = o.getOrThrow()
        o.exceptionOrNull()?.let {
            // On failure the old data is cleared before the alert, so no stale allowances remain
            // in the state.
            newSEAnnualAllowAndAdjust.value = null
            appModel.postAlertMessage("Failed to generate Self-Employment Annual Allowances and Adjustments data: ${it.message}")
        }
    }
}

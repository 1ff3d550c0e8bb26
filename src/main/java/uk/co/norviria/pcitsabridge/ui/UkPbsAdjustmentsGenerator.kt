package uk.co.norviria.pcitsabridge.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import uk.co.norviria.pcitsabridge.data.UKPBSASProcessData
import uk.co.norviria.pcitsabridge.data.UKPBSAdjustments
import uk.co.norviria.pcitsabridge.model.AppModel

/**
 * The constructor.
 * @property doneSubmit Submit done flag.
 * @property ukpBsasProcessData State of the business summary data for UK property.
 * @property appModel Our application model.
 * @property declareZeroAdjustments State of the declare-zero-adjustment flag.
 * @property newUKPBSAdjustments Business summary adjustments for UK property data mutable state.
 */
internal class UkPbsAdjustmentsGenerator(
    private val doneSubmit: MutableState<Boolean>,
    private val ukpBsasProcessData: State<UKPBSASProcessData?>,
    private val appModel: AppModel,
    private val declareZeroAdjustments: MutableState<Boolean>,
    private val newUKPBSAdjustments: MutableState<UKPBSAdjustments?>
) {

    /**
     * Run the generator.
     */
    suspend operator fun invoke() {
        if (!doneSubmit.value) {        // Only generate adjustments data while nothing has been submitted yet.
            // With no process data, nothing is generated and the current adjustments stay
            // unchanged.
            ukpBsasProcessData.value?.let { bsUKPBSAS ->
                val ukpBsasData =
                    appModel.sourceDataModel.createUKPBSAdjustments(bsUKPBSAS, declareZeroAdjustments.value)
                // getOrThrow cannot throw after the isSuccess check. The zero-adjustments flag is
                // read at call time, so its latest value is used.
                if (ukpBsasData.isSuccess) newUKPBSAdjustments.value = ukpBsasData.getOrThrow()
                ukpBsasData.exceptionOrNull()?.let {
                    // Old adjustments are cleared on failure, so outdated data is not kept
                    // alongside the alert.
                    newUKPBSAdjustments.value = null
                    val statusMessage = "Failed to generate UK Property Business Summary Adjustable Summary data: ${it.message}"
                    appModel.postAlertMessage(statusMessage)
                }
            }
        }
    }
}

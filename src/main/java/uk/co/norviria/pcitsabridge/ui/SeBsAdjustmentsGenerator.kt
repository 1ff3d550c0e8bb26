package uk.co.norviria.pcitsabridge.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import uk.co.norviria.pcitsabridge.data.SEBSASProcessData
import uk.co.norviria.pcitsabridge.data.SEBSAdjustments
import uk.co.norviria.pcitsabridge.model.AppModel

/**
 * The constructor.
 * @property doneSubmit Submit done flag.
 * @property seBsasProcessData State of the business summary data for self-employment.
 * @property appModel Our application model.
 * @property declareZeroAdjustments State of the declare-zero-adjustment flag.
 * @property newSEBSAdjustments Business summary adjustments for self-employment data mutable state.
 */
internal class SeBsAdjustmentsGenerator(
    private val doneSubmit: MutableState<Boolean>,
    private val seBsasProcessData: State<SEBSASProcessData?>,
    private val appModel: AppModel,
    private val declareZeroAdjustments: MutableState<Boolean>,
    private val newSEBSAdjustments: MutableState<SEBSAdjustments?>
) {

    /**
     * Run the generator.
     */
    suspend operator fun invoke() {
        if (!doneSubmit.value) {        // Only generate adjustments data while nothing has been submitted yet.
            // With no process data, nothing is generated and the current adjustments stay
            // unchanged.
            seBsasProcessData.value?.let { bsSEBSAS ->
                val seBsasData =
                    appModel.sourceDataModel.createSEBSAdjustments(bsSEBSAS, declareZeroAdjustments.value)
                // getOrThrow cannot throw after the isSuccess check. The zero-adjustments flag is
                // read at call time, so its latest value is used.
                if (seBsasData.isSuccess) newSEBSAdjustments.value = seBsasData.getOrThrow()
                seBsasData.exceptionOrNull()?.let {
                    // Old adjustments are cleared on failure, so outdated data is not kept
                    // alongside the alert.
                    newSEBSAdjustments.value = null
                    val statusMessage = "Failed to generate Self-Employment Business Summary Adjustable Summary data: ${it.message}"
                    appModel.postAlertMessage(statusMessage)
                }
            }
        }
    }
}

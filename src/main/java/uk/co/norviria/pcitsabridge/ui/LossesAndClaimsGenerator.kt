package uk.co.norviria.pcitsabridge.ui

import androidx.compose.runtime.MutableState
import uk.co.norviria.pcitsabridge.data.BusinessSummary
import uk.co.norviria.pcitsabridge.data.LossesAndClaims
import uk.co.norviria.pcitsabridge.model.AppModel

/**
 * The constructor.
 * @property appModel Our application model,
 * @property bs Business summary data.
 * @property newLossAndClaim Losses and claims data mutable state.
 */
internal class LossesAndClaimsGenerator(
    private val appModel: AppModel,
    private val bs: BusinessSummary,
    private val newLossAndClaim: MutableState<LossesAndClaims?>
) {

    /**
     * Run the generator.
     */
    suspend operator fun invoke() {
        val o = appModel.sourceDataModel.createLossesAndClaims(bs)
        // getOrThrow cannot throw here because isSuccess was checked first.
        if (o.isSuccess) newLossAndClaim.value = o.getOrThrow()
        o.exceptionOrNull()?.let {
            // On failure the old data is cleared, so a stale result is not kept next to the alert.
            newLossAndClaim.value = null
            val statusMessage = "Failed to generate Losses and Claims data: ${it.message}"
            appModel.postAlertMessage(statusMessage)
        }
    }
}

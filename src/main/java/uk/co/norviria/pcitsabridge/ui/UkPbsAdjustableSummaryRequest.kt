package uk.co.norviria.pcitsabridge.ui

import uk.co.norviria.pcitsabridge.model.AppModel

/**
 * The constructor.
 * @property appModel Our application model.
 * @property calculationId Calculation Id.
 */
internal class UkPbsAdjustableSummaryRequest(
    private val appModel: AppModel,
    private val calculationId: String
) {

    /**
     * Run the request.
     */
    suspend operator fun invoke() {
        // invoke returns nothing, so any result or error is left to the model call.
        appModel.getUKPBSAdjustableSummary(calculationId)
    }
}

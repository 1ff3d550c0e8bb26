/*
 * Defers a getUKPBSAdjustableSummary request to the app model, using the calculation id fixed at
 * construction.
 */
package uk.co.norviria.pcitsabridge.ui

import uk.co.norviria.pcitsabridge.model.AppModel

class RunUkpbsAdjustableSummary(
    private val appModel: AppModel,
    private val calculationId: String
) {
    fun run() {
        appModel.getUKPBSAdjustableSummary(calculationId)
    }
}

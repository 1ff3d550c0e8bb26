/*
 * Makes one suspending call that asks the app model for the self-employment adjustable summary of
 * the given calculation id.
 */
package uk.co.norviria.pcitsabridge.ui

import uk.co.norviria.pcitsabridge.model.AppModel

private class SebsasAdjustableSummaryTask(
    private val appModel: AppModel,
    private val calculationId: String,
) {
    @Suppress("SuspendFunctionOnCoroutineScope")
    suspend fun run() {
        appModel.getSEBSAdjustableSummary(calculationId)
    }
}

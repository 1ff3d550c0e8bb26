/*
 * Sends self-employment business source adjustments for a summary's calculation through the HMRC
 * service. On success it posts an info message, emits a success progress event carrying the
 * correlation ID and test mode, and reloads the adjustable summaries; on failure it only warns.
 */
package uk.co.norviria.pcitsabridge.model

import uk.co.norviria.pcitsabridge.data.SEBSAdjustableSummary
import uk.co.norviria.pcitsabridge.data.SEBSAdjustments

suspend fun AppModel.postSEBSAdjustments(
    sebsAdjustableSummary: SEBSAdjustableSummary,
    nino: String,
    seBSAdjustments: SEBSAdjustments,
    testScenario: String,
    tag: String,
) {
    val calculationId = sebsAdjustableSummary.metadata?.calculationId ?: return

    // A missing tax year is passed as an empty string rather than stopping the call; tag is used
    // only in the failure warning.
    hmrcService.postSEBSAdjustments(
        nino, calculationId, sebsAdjustableSummary.metadata?.taxYear ?: "", seBSAdjustments, testScenario = testScenario
    ).fold(
        onSuccess = { result ->
            postInfoMessage("Posted Self-Employment Business Source Adjustments for $calculationId with ID : ${result.correlationId}")
            _submissionProgressFlow.emit(
                SubmissionProgress.Success(
                    resultId = result.correlationId, testMode = isTestMode()
                )
            )
            getBSAdjustableSummaries()
        },
        onFailure = {
            postWarningMessage("Failed to $tag: ${it.message}")
        })
}

/*
 * Sends foreign property business source adjustments for a summary's calculation through the HMRC
 * service, then reports the outcome. On success it posts an info message with the correlation ID,
 * emits a success progress event and reloads the adjustable summaries; on failure it only posts a
 * warning.
 */
package uk.co.norviria.pcitsabridge.model

import uk.co.norviria.pcitsabridge.data.FPBSAdjustableSummary
import uk.co.norviria.pcitsabridge.data.FPBSAdjustments

suspend fun AppModel.postFPBSAdjustments(
    fpBSAdjustableSummary: FPBSAdjustableSummary,
    nino: String,
    fpBSAdjustments: FPBSAdjustments,
    testScenario: String,
    tag: String,
) {
    // Without a calculation ID nothing is sent and no message is posted.
    val calculationId = fpBSAdjustableSummary.metadata?.calculationId ?: return

    hmrcService.postFPBSAdjustments(
        nino, calculationId, fpBSAdjustableSummary.metadata?.taxYear ?: "", fpBSAdjustments, testScenario = testScenario
    ).fold(
        onSuccess = { result ->
            postInfoMessage("Posted Foreign Property Business Source Adjustments for $calculationId with ID : ${result.correlationId}")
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

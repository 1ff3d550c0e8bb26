/*
 * Posts UK property business source adjustments against an existing calculation. On success it
 * reports the correlation id, emits a Success progress and reloads the adjustable summaries; on
 * failure it posts only a warning that names the tag.
 */
package uk.co.norviria.pcitsabridge.model

import uk.co.norviria.pcitsabridge.data.UKPBSAdjustableSummary
import uk.co.norviria.pcitsabridge.data.UKPBSAdjustments

internal class UkpbsAdjustmentsPost(
    private val summary: UKPBSAdjustableSummary,
    private val model: AppModel,
    private val nino: String,
    private val adjustments: UKPBSAdjustments,
    private val testScenario: String,
    private val tag: String
) {

    suspend operator fun invoke() {
        // With no metadata or no calculation id it returns silently, posting no message and
        // emitting no progress.
        val calculationId = summary.metadata?.calculationId ?: return
        val taxYear = summary.metadata?.taxYear ?: ""
        val result = model.hmrcService.postUKPBSAdjustments(
            nino,
            calculationId,
            taxYear,
            adjustments,
            testScenario = testScenario
        )
        if (result.isSuccess) {
            // getOrThrow cannot throw here because isSuccess was checked first.
            val correlationId = result.getOrThrow().correlationId
            val status = "Posted UK Property Business Source Adjustments for $calculationId with ID : $correlationId"
            model.postInfoMessage(status)
            val message = SubmissionProgress.Success(correlationId, model.isTestMode())
            model._submissionProgressFlow.emit(message)

            // Refresh
            model.getBSAdjustableSummaries()
        } else {
            // No Failure progress is emitted on this path.
            result.exceptionOrNull()?.let { err ->
                model.postWarningMessage("Failed to $tag: ${err.message}")
            }
        }
    }

}

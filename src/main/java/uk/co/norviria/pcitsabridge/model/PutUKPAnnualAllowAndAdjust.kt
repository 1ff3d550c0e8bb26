/*
 * Submits a UK property business's annual allowances and adjustments to HMRC, following the same
 * steps as the self-employment version. It rejects an empty NI number or process-data business id
 * with a tagged error and then emits HmrcWait. It calls the property upsert, then emits Success or
 * Failure and posts a message naming the tax year.
 */
package uk.co.norviria.pcitsabridge.model

import uk.co.norviria.pcitsabridge.data.AAAProcessData
import uk.co.norviria.pcitsabridge.data.UKPAnnualAllowAndAdjust

suspend fun AppModel.putUKPAnnualAllowAndAdjust(
    nino: String,
    tag: String,
    ukpAAAPD: AAAProcessData,
    ukpAnnualAllowAndAdjust: UKPAnnualAllowAndAdjust,
    testScenario: String?
) {
    if (nino.isEmpty()) {
        postErrorMessage("$tag: NI number is blank"); return
    }
    val businessId = ukpAAAPD.businessSummary.businessId
    // The business id comes from the process data's business summary rather than a parameter, so
    // the check runs against that value.
    if (businessId.isEmpty()) {
        postErrorMessage("$tag: No valid business id"); return
    }
    _submissionProgressFlow.emit(SubmissionProgress.HmrcWait(isTestMode()))
    hmrcService.upsertUKPAnnualAllowAndAdjust(
        nino,
        ukpAAAPD,
        ukpAnnualAllowAndAdjust,
        testScenario = testScenario
    )
        .onSuccess { corrId ->
            _submissionProgressFlow.emit(SubmissionProgress.Success(corrId, isTestMode()))
            postInfoMessage(
                "Success submitting UK Property Adjustments and Allowances for " +
                        ukpAAAPD.taxYear + " with ID : " + corrId
            )
            // Reloads the annual adjustments and allowances for this business through the same
            // call the self-employment version uses.
            getAnnualAdjustAndAllow(businessId)
        }
        .onFailure { err ->
            _submissionProgressFlow.emit(SubmissionProgress.Failure(err, isTestMode()))
            postErrorMessage(
                "Failed submitting UK Property Adjustments and Allowances for " +
                        ukpAAAPD.taxYear + " with error : " + err.message
            )
        }
}

/*
 * Submits a self-employment business's annual allowances and adjustments to HMRC for one NI
 * number. It first checks that the NI number and the business id taken from the process data are
 * non-empty. It then emits HmrcWait on the shared submission progress flow before the service
 * call, and afterwards Success with the correlation id or Failure with the error.
 */
package uk.co.norviria.pcitsabridge.model

import uk.co.norviria.pcitsabridge.data.AAAProcessData
import uk.co.norviria.pcitsabridge.data.SEAnnualAllowAndAdjust

suspend fun AppModel.putSEAnnualAllowAndAdjust(
    nino: String,
    tag: String,
    seAAAPD: AAAProcessData,
    seAnnualAllowAndAdjust: SEAnnualAllowAndAdjust,
    testScenario: String?
) {
    if (nino.isEmpty()) {
        postErrorMessage("$tag: NI number is blank"); return
    }
    val businessId = seAAAPD.businessSummary.businessId
    // A blank NI number or business id posts an error prefixed with the tag and returns before any
    // progress state is emitted.
    if (businessId.isEmpty()) {
        postErrorMessage("$tag: No valid business id"); return
    }
    _submissionProgressFlow.emit(SubmissionProgress.HmrcWait(isTestMode()))
    hmrcService.upsertSEAnnualAllowAndAdjust(
        nino,
        seAAAPD,
        seAnnualAllowAndAdjust,
        testScenario = testScenario
    )
        .onSuccess { corrId ->
            _submissionProgressFlow.emit(SubmissionProgress.Success(corrId, isTestMode()))
            postInfoMessage(
                "Success submitting Self Employment Adjustments and Allowances for " +
                        seAAAPD.taxYear + " with ID : " + corrId
            )
            // After a successful upsert, the annual data for the same business is fetched again.
            getAnnualAdjustAndAllow(businessId)
        }
        .onFailure { err ->
            _submissionProgressFlow.emit(SubmissionProgress.Failure(err, isTestMode()))
            postErrorMessage(
                "Failed submitting Self Employment Adjustments and Allowances for " +
                        seAAAPD.taxYear + " with error : " + err.message
            )
        }
}

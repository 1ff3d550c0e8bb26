/*
 * Sends a cumulative self-employment period submission to HMRC for one business, after checks that
 * post a tagged error and stop when the NI number or business id is empty. HmrcWait is emitted on
 * the progress flow before the call, followed by Success or Failure and a matching info or error
 * message naming the period.
 */
package uk.co.norviria.pcitsabridge.model

import uk.co.norviria.pcitsabridge.data.SEPeriodSubmission

suspend fun AppModel.putSEPeriodSubmission(
    nino: String,
    tag: String,
    businessId: String,
    sePeriodSubmission: SEPeriodSubmission,
    testScenario: String?
) {
    if (nino.isEmpty()) {
        postErrorMessage("$tag: NI number is blank"); return
    }
    if (businessId.isEmpty()) {
        postErrorMessage("$tag: No valid business id"); return
    }

    _submissionProgressFlow.emit(SubmissionProgress.HmrcWait(isTestMode()))
    hmrcService.putSEPeriodSubmission(
        nino,
        businessId,
        sePeriodSubmission,
        testScenario = testScenario
    )
        .onSuccess { corrId ->
            _submissionProgressFlow.emit(SubmissionProgress.Success(corrId, isTestMode()))
            postInfoMessage(
                "Success submitting cumulative Self Employment for " + sePeriodSubmission.period + " with ID : " + corrId
            )

            // On success, the period submission for this business is fetched again.
            getSEPeriodSubmission(businessId)
        }
        .onFailure { err ->
            _submissionProgressFlow.emit(SubmissionProgress.Failure(err, isTestMode()))

            postErrorMessage(
                "Failed submitting cumulative Self Employment for " + sePeriodSubmission.period + " with error : " + err.message
            )
        }
}

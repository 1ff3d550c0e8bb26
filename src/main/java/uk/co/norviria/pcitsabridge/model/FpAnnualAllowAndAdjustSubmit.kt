/*
 * Submits foreign property annual allowances and adjustments for one business to the HMRC service,
 * after checking that the NI number and business id are non-empty. Progress goes to the model's
 * submission flow as a wait state, then success or failure, alongside info or error messages. A
 * successful upsert also reloads the business's annual adjustments.
 */
package uk.co.norviria.pcitsabridge.model

import uk.co.norviria.pcitsabridge.data.AAAProcessData
import uk.co.norviria.pcitsabridge.data.FPAnnualAllowAndAdjust

internal class FpAnnualAllowAndAdjustSubmit(
    private val nino: String,
    private val model: AppModel,
    private val tag: String,
    private val data: AAAProcessData,
    private val adjust: FPAnnualAllowAndAdjust,
    private val testScenario: String
) {

    suspend operator fun invoke() {

        // Either empty check returns before anything is emitted, so the flow never shows a wait
        // state for rejected input.
        if (nino.isEmpty()) {
            model.postErrorMessage("$tag: NI number is blank")
            return
        }

        val businessId = data.businessSummary.businessId
        if (businessId.isEmpty()) {
            model.postErrorMessage("$tag: No valid business id")
            return
        }

        model._submissionProgressFlow.emit(SubmissionProgress.HmrcWait(model.isTestMode()))

        val result = model.hmrcService.upsertFPAnnualAllowAndAdjust(
            nino,
            data,
            adjust,
            testScenario = testScenario
        )

        // Only the success branch refreshes stored data through getAnnualAdjustAndAllow; on
        // failure the data is left as it was and the exception message is reported.
        result.fold(
            onSuccess = { correlationId ->

                val submitted = SubmissionProgress.Success(correlationId, model.isTestMode())
                model._submissionProgressFlow.emit(submitted)

                val status = "Success submitting Foreign Property Adjustments and Allowances"
                val info = "$status for ${data.taxYear} with ID : $correlationId"
                model.postInfoMessage(info)

                model.getAnnualAdjustAndAllow(businessId)

            }, onFailure = { ex ->

                model._submissionProgressFlow.emit(
                    SubmissionProgress.Failure(ex, model.isTestMode())
                )

                val status = "Failed submitting Foreign Property Adjustments and Allowances"
                val err = "$status for ${data.taxYear} with error : ${ex.message}"
                model.postErrorMessage(err)

            }
        )
    }

}

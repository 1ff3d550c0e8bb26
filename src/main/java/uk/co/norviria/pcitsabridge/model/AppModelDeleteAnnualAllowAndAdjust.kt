/*
 * Deletes one business's annual allowances and adjustments for a tax year through the HMRC
 * service. The business type picks either the self-employment endpoint or the property endpoint.
 * Progress is emitted as waiting and then as success or failure, and a success reloads that
 * business's data.
 */
package uk.co.norviria.pcitsabridge.model

import uk.co.norviria.pcitsabridge.data.BusinessType

suspend fun AppModel.deleteAnnualAllowAndAdjust(
    nino: String,
    tag:String,
    businessId: String,
    taxYear: String,
    testScenario: String?
) {
    // A blank NI number or business id stops the call here, before any progress is emitted.
    if(nino.isEmpty()) {
        postErrorMessage("$tag: NI number is blank")
        return
    }
    if(businessId.isEmpty()) {
        postErrorMessage("$tag: No valid business id")
        return
    }

    _submissionProgressFlow.emit(SubmissionProgress.HmrcWait(isTestMode()))

    // The business id decides which HMRC endpoint is used
    val result = when (getBusinessType(businessId)) {
        BusinessType.SELF_EMPLOYMENT -> hmrcService.deleteSEAnnualAllowAndAdjust(
            nino, businessId, taxYear, testScenario = testScenario
        )
        // UK and foreign property share one delete endpoint, while any other business type becomes
        // a failure result without making a call.
        BusinessType.UK_PROPERTY, BusinessType.FOREIGN_PROPERTY -> hmrcService.deletePropertyAnnualAllowAndAdjust(
            nino, businessId, taxYear, testScenario = testScenario
        )
        else -> Result.failure(Exception("Invalid business type"))
    }

    result
        .onSuccess { correlation ->
            _submissionProgressFlow.emit(SubmissionProgress.Success(
                correlation, isTestMode()))
            postInfoMessage("Deleted Adjustments and Allowances for $taxYear with ID : $correlation")
            getAnnualAdjustAndAllow(businessId)
        }
        .onFailure { exception ->
            _submissionProgressFlow.emit(SubmissionProgress.Failure(
                exception, isTestMode()))
            postErrorMessage("Failed deleting Adjustments and Allowances for $taxYear with error : ${exception.message}")
        }
}

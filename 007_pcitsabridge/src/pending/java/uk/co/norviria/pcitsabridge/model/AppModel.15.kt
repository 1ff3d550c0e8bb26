package uk.co.norviria.pcitsabridge.model

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import uk.co.norviria.common.log.Log
import uk.co.norviria.pcitsabridge.data.BusinessSummary
import uk.co.norviria.pcitsabridge.data.TaxLiabilityDataModel.TaxLiabilityAdjustments
import uk.co.norviria.pcitsabridge.network.HMRCService
import uk.co.norviria.pcitsabridge.network.HmrcDataStructResult
import uk.co.norviria.pcitsabridge.settings.SettingsManager

/**
 * Main application logic for the in-app interface with iT-SA backend
 */
class AppModel (
    private val settingsManager: SettingsManager,
    private val appModelScope: CoroutineScope,
    private val hmrcService :  HMRCService,
    private val _taxLiabilityAdjustments : MutableStateFlow<TaxLiabilityAdjustments?>,
    private val _submissionProgressFlow: MutableSharedFlow<SubmissionProgress>
){

    /**
     * Deletes the Losses and Claims for the business and tax year, then gets the remaining ones
     * so the UI gets notified.
     */
    fun deleteLossesAndClaims(
        nino: String, businessSummary: BusinessSummary,
        taxYear: String
        ) {
        appModelScope.launch{
            val tag = "deleteLossesAndClaims"
            val testScenario = "STATEFUL"
            // Emitted before the call so the UI shows the waiting state for the whole request.
            _submissionProgressFlow.emit(SubmissionProgress.HmrcWait(isTestMode()))
            val result = hmrcService.deleteLossesAndClaims(
                nino, businessSummary.businessId, taxYear, testScenario = testScenario
            )
            if (result.isSuccess) {
                val correlationId = result.getOrThrow()
                _submissionProgressFlow.emit(SubmissionProgress.Success(correlationId, isTestMode()))
                postInfoMessage(
                    "Deleted Losses and Claims for " +
                            businessSummary.description + " and " + taxYear + " with ID : " +
                            correlationId
                )
                // Get and display the new ones now there's no error condition
                getLossesAndClaims(businessSummary)
            }
            // A Result holds either a value or an exception, so exactly one of this block and the
            // success block runs.
            result.exceptionOrNull()?.let {e ->
                _submissionProgressFlow.emit(SubmissionProgress.Failure(e, isTestMode()))
                postErrorMessage(
                    tag + ": Failed deleting Adjustments and Allowances for " +
                            taxYear + " with error : " + e.message
                )
            }
        }
    }

    /**
     * Suspends in the caller's coroutine rather than launching its own, so the refresh after a put
     * finishes inside that put's job.
     */
    suspend fun getTaxLiabilityAdjustments(nino: String, taxYear: String) {
        val tag = "getTaxLiabilityAdjustments"
        val testScenario = "STATEFUL"
        // While HMRC access is pending the service is never called, and any earlier adjustments
        // are cleared so the UI shows none.
        if ( SettingsManager.WAITING_FOR_HMRC) {
            Log.w("Tax Liability Adjustments API waiting for HMRC access for $nino and $taxYear")
            _taxLiabilityAdjustments.value = null
            return
        }
        val result = hmrcService.getTaxLiabilityAdjustments(
            nino, taxYear, testScenario = testScenario
        )
        when (result) {
            is HmrcDataStructResult.Success -> {
                val taxLiabilityAdjustments = TaxLiabilityAdjustments(result.dataStruct)
                Log.i("Received Tax Liability Adjustments for $nino, $taxYear")
                _taxLiabilityAdjustments.value = taxLiabilityAdjustments
            }

            is HmrcDataStructResult.NotAuthorized -> {
                // Leaves the flow holding its previous value, unlike NotFound, which clears it to
                // null.
                postWarningMessage("Not authorized to access ITSA service for $nino")
            }

            is HmrcDataStructResult.NotFound -> {
                Log.i("Tax Liability Adjustments not found for $nino and $taxYear")
                _taxLiabilityAdjustments.value = null
            }

            is HmrcDataStructResult.Failure -> {
                // As with NotAuthorized, the last value stays in the flow and only a warning is
                // shown.
                postWarningMessage("Failed to $tag for $nino and $taxYear: ${result.error.message}")
            }
        }
    }

    /**
     * Posts the new (from user) TaxLiabilityAdjustments, then gets the response and updates the
     * flow so the UI gets notified.
     */
    fun postTaxLiabilityAdjustments(
        taxYear: String,
        newTla: TaxLiabilityAdjustments) {
        // The NINO is read once, before the coroutine starts, so the put and the follow-up get
        // both use the value current at call time even if ninoFlow changes meanwhile.
        val nino = settingsManager.ninoFlow.value
        appModelScope.launch{
            val tag = "postTaxLiabilityAdjustments"
            val testScenario = "STATEFUL"
            val result = hmrcService.putTaxLiabilityAdjustments(
                nino, taxYear, newTla, testScenario = testScenario
            )
            // The refresh runs only after a successful put; on failure the displayed adjustments
            // are not reloaded.
            if (result.isSuccess) {
                val correlationId = result.getOrThrow()
                postInfoMessage("Posted Tax Liability Adjustments for $nino with ID : $correlationId")
                _submissionProgressFlow.emit(SubmissionProgress.Success(correlationId, isTestMode()))
                // Get and display the new ones
                getTaxLiabilityAdjustments(nino, taxYear)
            }
            result.exceptionOrNull()?.let { e ->
                postWarningMessage("Failed to $tag: ${e.message}")
            }
        }
    }
}

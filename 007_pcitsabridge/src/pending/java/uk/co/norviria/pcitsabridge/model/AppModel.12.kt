package uk.co.norviria.pcitsabridge.model

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import uk.co.norviria.common.log.Log
import uk.co.norviria.pcitsabridge.data.AAAProcessData
import uk.co.norviria.pcitsabridge.data.SEAnnualAllowAndAdjust
import uk.co.norviria.pcitsabridge.data.SEPeriodSubmission
import uk.co.norviria.pcitsabridge.data.UKPAnnualAllowAndAdjust
import uk.co.norviria.pcitsabridge.data.UKPPeriodSubmission
import uk.co.norviria.pcitsabridge.data.VatFinancialDetails
import uk.co.norviria.pcitsabridge.data.VatObligations
import uk.co.norviria.pcitsabridge.data.VatPenalties
import uk.co.norviria.pcitsabridge.data.VatReturn
import uk.co.norviria.pcitsabridge.network.HMRCService

class AppModel() {

    /**
     * SupervisorJob keeps one failed request from cancelling the scope and the other requests
     * still running in it.
     */
    private val appModelScope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    internal val hmrcService = HMRCService()

    /**
     * With no replay or buffer, progress events emitted while nothing is collecting are dropped,
     * and emit suspends until every current collector has taken the event.
     */
    internal val _submissionProgressFlow = MutableSharedFlow<SubmissionProgress>()

    private val _vatReturnFlow = MutableStateFlow<VatReturn?>(null)
    private val _vatFinancialDetailFlow = MutableStateFlow<VatFinancialDetails?>(null)

    fun getVatReturn(vrn: String, ob: VatObligations.VatObligation) {

        val tag = "getVatReturn"
        val desiredScenario : String? = null
        // Cleared before the checks so an earlier return is never shown for this request, even if
        // the fetch is skipped or fails.
        _vatReturnFlow.value = null

        if (vrn.isBlank()) { postWarningMessage("No VRN, cannot $tag."); return }

        // Only fulfilled obligations are fetched; for an unfulfilled one the flow stays null.
        if (ob.fulfilled) {
            appModelScope.launch {
                hmrcService.getVatReturn(vrn, ob.periodKey, testScenario = desiredScenario).onSuccess { vatRet ->
                    Log.i("Received VAT return: $vatRet")
                    _vatReturnFlow.value = vatRet
                }.onFailure { e ->
                    postWarningMessage("Failed to $tag: ${e.message}")
                }
            }
        }
    }

    fun getVatPenaltyFinancialDetails(vrn: String, detail: VatPenalties.LatePaymentPenalty.VatPenaltyDetail) {

        val tag = "getVatPenaltyFinancialDetails"
        val desiredScenario : String? = null
        // Cleared first for the same reason as the VAT return; only details with a charge
        // reference are fetched.
        _vatFinancialDetailFlow.value = null

        if (vrn.isBlank()) { postWarningMessage("No VRN, cannot $tag."); return }

        if (detail.penaltyChargeReference != null) {
            appModelScope.launch {
                hmrcService.getVatPenaltyFinancialDetail(vrn, detail, testScenario = desiredScenario).onSuccess { vatFinancialDetail ->
                    Log.i("Received VAT financial detail: $vatFinancialDetail")
                    _vatFinancialDetailFlow.value = vatFinancialDetail
                }.onFailure { e ->
                    postWarningMessage("Failed to $tag: ${e.message}")
                }
            }
        }
    }

    fun putSEPeriodSubmission(nino: String, businessId: String, sePeriodSubmission: SEPeriodSubmission)
    {
        val tag = "putSEPeriodSubmission"
        // Only an exact, case-sensitive match gets DEFAULT; every other value, including blank,
        // gets STATEFUL.
        val desiredScenario : String? = if (nino == "XT342393B") {"DEFAULT"} else {"STATEFUL"}

        appModelScope.launch {
            // Inside launch, "this" is the coroutine scope, so the model is passed explicitly.
            runPutSEPeriodSubmission(nino, this@AppModel, tag, businessId, sePeriodSubmission, desiredScenario)
        }
    }

    fun putSEAnnualAllowAndAdjust(nino: String, seAAAPD: AAAProcessData, seAnnualAllowAndAdjust: SEAnnualAllowAndAdjust)
    {
        val tag = "putSEAnnualSubmission"
        val desiredScenario : String? = if (nino == "XT342393B") {"DEFAULT"} else {"STATEFUL"}

        appModelScope.launch {
            runPutSEAnnualAllowAndAdjust(nino, this@AppModel, tag, seAAAPD, seAnnualAllowAndAdjust, desiredScenario)
        }
    }

    fun deleteAnnualAllowAndAdjust(nino: String, businessId: String, taxYear: String)
    {
        val tag = "deleteAnnualAllowAndAdjust"
        val desiredScenario : String? = if (nino == "XT342393B") {"DEFAULT"} else {"STATEFUL"}

        appModelScope.launch {
            runDeleteAnnualAllowAndAdjust(nino, this@AppModel, tag, businessId, taxYear, desiredScenario)
        }
    }

    fun putUKPPeriodSubmission(nino: String, businessId : String, ukpPeriodSubmission: UKPPeriodSubmission)
    {
        val tag = "putUKPPeriodSubmission"
        // isEmpty lets a whitespace-only value through to the request.
        if (nino.isEmpty()) { postWarningMessage("$tag: No valid NI number"); return }
        if (businessId.isEmpty()) { postWarningMessage("$tag: No valid business id"); return}

        // The test NINO XT342393B uses the DEFAULT test scenario, any other NINO uses STATEFUL
        val desiredScenario : String? = if (nino == "XT342393B") {"DEFAULT"} else {"STATEFUL"}


        appModelScope.launch {
            // HmrcWait goes out before the call so collectors see the wait state before Success or
            // Failure.
            _submissionProgressFlow.emit(SubmissionProgress.HmrcWait(isTestMode()))
            hmrcService.putUkpPeriodSubmission(nino, businessId, ukpPeriodSubmission, testScenario = desiredScenario).onSuccess { correlationId ->
                _submissionProgressFlow.emit(SubmissionProgress.Success(correlationId, isTestMode()))
                postInfoMessage("Success submitting cumulative UK Property for ${ukpPeriodSubmission.period} with ID : $correlationId")
                // The refetch only runs after a successful submission.
                getUKPPeriodSubmission(businessId) // Refetch after submitting
            }.onFailure {
                    e -> _submissionProgressFlow.emit(SubmissionProgress.Failure((e),isTestMode()))
                postErrorMessage("Failed submitting cumulative UK Property for ${ukpPeriodSubmission.period} with error : ${e.message}")
            }
        }
    }

    fun putUKPAnnualAllowAndAdjust(nino: String, ukpAAAPD: AAAProcessData, ukpAnnualAllowAndAdjust: UKPAnnualAllowAndAdjust)
    {
        val tag = "putUKPAnnualSubmission"
        val desiredScenario : String? = if (nino == "XT342393B") {"DEFAULT"} else {"STATEFUL"}

        appModelScope.launch {
            runPutUKPAnnualAllowAndAdjust(nino, this@AppModel, tag, ukpAAAPD, ukpAnnualAllowAndAdjust, desiredScenario)
        }
    }

}

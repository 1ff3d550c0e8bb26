package uk.co.norviria.pcitsabridge.model

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import uk.co.norviria.common.log.Log
import uk.co.norviria.pcitsabridge.data.HMRCAssist
import uk.co.norviria.pcitsabridge.data.TaxCalculations
import uk.co.norviria.pcitsabridge.data.VatObligations
import uk.co.norviria.pcitsabridge.network.HMRCService

class AppModel {
    /**
     * SupervisorJob keeps one failed launch from cancelling the other launches in this scope.
     */
    private val appModelScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private val hmrcService = HMRCService()
    /**
     * With replay = 1, a collector that starts late still gets the latest progress state.
     */
    private val _submissionProgressFlow = MutableSharedFlow<SubmissionProgress>(replay = 1)
    private val _hmrcAssistFlow = MutableStateFlow<Pair<TaxCalculations.Calculation, HMRCAssist>?>(null)
    private val _vatObligationsFlow = MutableStateFlow<VatObligations?>(null)

    fun acknowledgeHMRCAssistMessage(ac: ActiveAccount, hmrcAssist: HMRCAssist) {
        val tag = "acknowledgeHMRCAssistMessage"
        appModelScope.launch {
            val o = hmrcService.acknowledgeHMRCAssistMessage(ac.nino, hmrcAssist)
            if (o.isSuccess) {
                Log.i("Acknowledged HMRC Assist message ${hmrcAssist.reportId}")
            }
            o.exceptionOrNull()?.let { e -> postWarningMessage("Failed to $tag: ${e.message}") }
        }
        // The flow is cleared right away, before the launched acknowledgement finishes, so the
        // message disappears whether or not the acknowledgement succeeds.
        _hmrcAssistFlow.value = null
    }

    fun confirmTaxDeclaration(
        ac: ActiveAccount,
        calculationId: String,
        calculationType: String
    ) {
        val tag = "confirmTaxDeclaration"
        // A blank NINO returns before any progress is emitted.
        if (ac.nino.isBlank()) {
            postWarningMessage("No NINO, cannot $tag.")
            return
        }
        appModelScope.launch {
            _submissionProgressFlow.emit(SubmissionProgress.HmrcWait(isTestMode()))
            val o = hmrcService.confirmTaxDeclaration(
                ac.nino,
                ac.taxYear,
                calculationId,
                calculationType,
                testScenario = null
            )
            // Only one of these two branches runs for a given Result.
            o.getOrNull()?.let { tic ->
                _submissionProgressFlow.emit(SubmissionProgress.Success(tic.correlationId, isTestMode()))
                postToastMessage("Success confirming $calculationType tax declaration for ${ac.name} and tax year ${ac.taxYear}")
            }
            o.exceptionOrNull()?.let { e ->
                _submissionProgressFlow.emit(SubmissionProgress.Failure(e, isTestMode()))
               postWarningMessage("Failed to $tag: ${e.message}")
            }
        }
    }

    suspend fun getVatObligations(vrn: String, fromDate: String, toDate: String) {
        val tag = "getVatObligations"
        // This is cleared before the VRN check, so a blank VRN leaves the obligations null.
        _vatObligationsFlow.value = null
        val testScenario = "QUARTERLY_FOUR_MET"
        if (vrn.isBlank()) {
            postWarningMessage("No VRN, cannot $tag.")
            return
        }
        val o = hmrcService.getVatObligations(vrn, fromDate, toDate, testScenario = testScenario)
        if (o.isSuccess) {
            val vatObs = o.getOrNull()!!
            Log.i("Received VAT obligations")
            if (!isTestMode()) {
                _vatObligationsFlow.value = vatObs
            } else {
                // we are in test. Add on the VAT return status to each 'obligation'
                val newObligations = mutableListOf<VatObligations.VatObligation>()
                vatObs.obligations.forEach { vatObligation ->
                    val o1 = hmrcService.getVatReturn(vrn, vatObligation.periodKey)
                    // Each return lookup that succeeds marks its obligation "f" and each failed
                    // one marks it "o". A Result is either success or failure, so every obligation
                    // is added once, in its original order.
                    if (o1.isSuccess) newObligations += vatObligation.copy(status = "f")
                    if (o1.exceptionOrNull() != null) newObligations += vatObligation.copy(status = "o")
                }
                _vatObligationsFlow.value = vatObs.copy(newObligations)
            }

        } else {
            o.exceptionOrNull()?.let { e -> postWarningMessage("Failed to $tag: ${e.message}") }
        }
    }
}

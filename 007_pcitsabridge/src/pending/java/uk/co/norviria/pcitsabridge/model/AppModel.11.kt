package uk.co.norviria.pcitsabridge.model

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

import uk.co.norviria.common.log.Log
import uk.co.norviria.pcitsabridge.data.VatLiabilities
import uk.co.norviria.pcitsabridge.data.VatPayments
import uk.co.norviria.pcitsabridge.data.VatPenalties
import uk.co.norviria.pcitsabridge.data.VatReturn
import uk.co.norviria.pcitsabridge.network.HMRCService
import uk.co.norviria.util.PeriodUtil

class AppModel {

    val appModelScope: CoroutineScope = CoroutineScope(Dispatchers.Main)

    private val hmrcService = HMRCService()

    /**
     * No replay, so a collector that subscribes late never sees earlier progress states. One
     * buffered slot lets emit return without waiting for a slow collector.
     */
    private val _submissionProgressFlow = MutableSharedFlow<SubmissionProgress>(replay = 0, extraBufferCapacity = 1)

    private val _vatPaymentsFlow: MutableStateFlow<VatPayments?> = MutableStateFlow(null)

    private val _vatLiabilitiesFlow: MutableStateFlow<VatLiabilities?> = MutableStateFlow(null)

    private val _vatPenaltiesFlow: MutableStateFlow<VatPenalties?> = MutableStateFlow(null)

    suspend fun getVatPayments(vrn: String, fromDate: String, toDate: String) {
        // Get all VAT payments for the given VRN and period.
        val tag = "getPayments"
        // Cleared before the VRN check, so observers never keep stale payments after a blank VRN
        // or a failed request.
        _vatPaymentsFlow.value = null
        val testScenario = "MULTIPLE_PAYMENTS"
        if (vrn.isBlank()) {
            postWarningMessage("No VRN, cannot $tag.")
            return
        }
        hmrcService.getVatPayments(vrn, fromDate, toDate, testScenario = testScenario)
            .onSuccess { vatPayments ->
                Log.i("Received VAT payments")
                // Set only on success. On failure the flow stays null and a warning is posted.
                _vatPaymentsFlow.value = vatPayments
            }
            .onFailure { e ->
                postWarningMessage("Failed to $tag: ${e.message}")
            }
    }

    suspend fun getVatLiabilities(vrn: String, fromDate: String, toDate: String) {
        // Get all VAT liabilities for the given VRN and period.
        val tag = "getVatLiabilities"
        // Cleared first for the same reason as payments: no stale liabilities survive a blank VRN
        // or a failure.
        _vatLiabilitiesFlow.value = null
        val testScenario = "MULTIPLE_LIABILITIES"
        if (vrn.isBlank()) {
            postWarningMessage("No VRN, cannot $tag.")
            return
        }
        hmrcService.getVatLiabilities(vrn, fromDate, toDate, testScenario = testScenario)
            .onSuccess { vatLiabilities ->
                Log.i("Received VAT liabilities:")
                _vatLiabilitiesFlow.value = vatLiabilities
            }
            .onFailure { e ->
                postWarningMessage("Failed to $tag: ${e.message}")
            }
    }

    suspend fun getVatPenalties(vrn: String) {
        // Get all VAT penalties for the given VRN.
        val tag = "getVatPenalties"
        // Cleared first, so penalties from an earlier VRN are never left showing.
        _vatPenaltiesFlow.value = null
        val testScenario = "MULTIPLE_PENALTIES"
        if (vrn.isBlank()) {
            postWarningMessage("No VRN, cannot $tag.")
            return
        }
        hmrcService.getVatPenalties(vrn, testScenario = testScenario)
            .onSuccess { vatPenalties ->
                Log.i("Received VAT penalties:")
                _vatPenaltiesFlow.value = vatPenalties
            }
            .onFailure { e ->
                postWarningMessage("Failed to $tag: ${e.message}")
            }
    }

    /**
     * Not suspending. The blank-VRN check runs synchronously, then the submission runs on
     * appModelScope and this returns at once.
     */
    fun postVatReturn(vrn: String, vatReturn: VatReturn) {
        val tag = "postVatReturn"
        val testScenario = null
        if (vrn.isBlank()) {
            postWarningMessage("No VRN, cannot $tag.")
            return
        }
        appModelScope.launch {
            // HmrcWait is emitted before the request starts, so collectors see the waiting state
            // for the whole call.
            _submissionProgressFlow.emit(SubmissionProgress.HmrcWait(isTestMode()))
            val postResult = hmrcService.postVatReturn(vrn, vatReturn, testScenario = testScenario)
            postResult
                .onSuccess { r ->
                    postInfoMessage("Posted VAT return with receipt ID: ${r.receiptId}")
                    _submissionProgressFlow.emit(SubmissionProgress.Success(r.receiptId, isTestMode()))
                }
                .onFailure { e ->
                    postWarningMessage("Failed to $tag: ${e.message}")
                    _submissionProgressFlow.emit(SubmissionProgress.Failure(e, isTestMode()))
                }
            // After any submission attempt, re-sync the return periods of the active account
            activeAccountFlow.value?.let { ac ->
                val (fromDate, toDate) = PeriodUtil.datesFromTaxYear(ac.taxYear, true)
                // Rather than waiting for this, just let it launch in another co-routine:
                appModelScope.launch {
                    // Runs after both success and failure. When activeAccountFlow is null, no
                    // re-sync happens.
                    syncVatReturnPeriods(ac, fromDate, toDate)
                }
            }
        }
    }
}

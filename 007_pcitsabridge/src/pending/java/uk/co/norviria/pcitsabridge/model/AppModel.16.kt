package uk.co.norviria.pcitsabridge.model

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import uk.co.norviria.common.log.Log
import uk.co.norviria.pcitsabridge.data.AAAProcessData
import uk.co.norviria.pcitsabridge.data.BSAdjustableSummaries
import uk.co.norviria.pcitsabridge.network.HMRCService
import uk.co.norviria.pcitsabridge.network.HmrcDataStructResult
import uk.co.norviria.pcitsabridge.settings.SettingsManager

class AppModel {

    private val _ninoFlow = MutableStateFlow("XT183191A")
    private val _taxYearFlow = MutableStateFlow("2026-27")
    val ninoFlow = _ninoFlow.asStateFlow()
    val taxYearFlow = _taxYearFlow.asStateFlow()

    private val _bsasFlow = MutableStateFlow<BSAdjustableSummaries?>(null)

    // SharedFlow (Event Bus) for one-time submission progress events
    private val _submissionProgressFlow = MutableSharedFlow<SubmissionProgress>()

    // Background scope for model work
    val appModelScope = CoroutineScope(Dispatchers.Default + Job())

    private val hmrcService = HMRCService()



    // --- SHARED DATA PIPELINE LOGIC ---
    fun deleteTaxLiabilityAdjustments(nino: String, taxYear: String) {
        val fn = "deleteTaxLiabilityAdjustments"
        val testScenario: String? = "STATEFUL"

        appModelScope.launch {
            // No replay is configured, so this event reaches only collectors already subscribed;
            // with none, emit returns at once and the event is lost.
            _submissionProgressFlow.emit(SubmissionProgress.HmrcWait(isTestMode()))

            hmrcService.deleteTaxLiabilityAdjustments(nino, taxYear, testScenario = testScenario).fold(
                { correlationId ->
                    _submissionProgressFlow.emit(SubmissionProgress.Success(correlationId, isTestMode()))
                    postInfoMessage("Deleted Tax Liability Adjustments for $nino and $taxYear with ID : $correlationId")
                    // After a successful delete, adjustments for the same nino and tax year are
                    // read again so observers see the new state.
                    getTaxLiabilityAdjustments(nino, taxYear)  // refresh
                },
                { error ->
                    _submissionProgressFlow.emit(SubmissionProgress.Failure(error, isTestMode()))
                    postErrorMessage("$fn: Failed deleting Adjustments and Allowances for $taxYear with error : ${error.message}")
                }
            )
        }
    }

    fun postTriggerAdjustableSummary(triggerData: AAAProcessData) {
        val fn = "postTriggerAdjustableSummary"
        // The NINO is read once at call time, so changing ninoFlow later does not redirect a
        // request already launched.
        val nino = ninoFlow.value

        appModelScope.launch {
            // One NINO is sent the "DEFAULT" test scenario; every other NINO gets "STATEFUL".
            val testScenario: String? = if (nino == "XT342393B") "DEFAULT" else "STATEFUL"

            hmrcService.postTriggerAdjustableSummary(nino, triggerData, testScenario = testScenario).fold(
                { postResult ->
                    postInfoMessage("Triggered Business Source Adjustable Summary for ${triggerData.businessSummary.typeOfBusiness} with ID : ${postResult.correlationId}")

                    // Extract the calculation ID and refresh the data pipeline
                    val jsonObject = kotlinx.serialization.json.Json.parseToJsonElement(postResult.bodyText).jsonObject
                    // If the response has no calculationId, no BSAS refresh is started.
                    jsonObject["calculationId"]?.jsonPrimitive?.content?.let { cid ->
                        postInfoMessage(  "Updating SE BSAS for calculation ID $cid" )
                        // This is a separate job in appModelScope, not a child of the current
                        // coroutine, so it is not cancelled with it.
                        appModelScope.launch {
                            updateSeBsas(this@AppModel)
                        }
                    }
                },
                { error ->
                     postWarningMessage("Failed to $fn: ${error.message}")
                }
            )
        }
    }

    suspend fun getBSAdjustableSummaries()  {
        val fn = "getBSAdjustableSummaries"
        val nino    = ninoFlow.value

        val taxYear = taxYearFlow.value
        val testScenario: String? = if (nino == "XT342393B") "DEFAULT" else "STATEFUL"
        // While this flag is set no request is made, and the summaries are cleared so observers
        // see none.
        if(SettingsManager.WAITING_FOR_HMRC) {
            Log.w("BSAS adjustable summaries not enabled for $nino and $taxYear")
            _bsasFlow.value = null
            return
        }
        val result = hmrcService.getBSAdjustableSummaries(nino, taxYear, testScenario = testScenario)
        when (result) {
            is HmrcDataStructResult.Success -> {
                val bsAdjustableSummaries = BSAdjustableSummaries(result.dataStruct)
                Log.i("Received BS adjustable summaries from sources of size ${bsAdjustableSummaries.businessSources.size}")
                // Log the calc IDs :
                bsAdjustableSummaries.businessSources.forEach { bsas ->
                    val cids = bsas.summaries.joinToString(", ") { summary -> summary.summaryCalculationId() }
                    Log.i("${bsas.typeOfBusiness} BSAS Calculation IDs : $cids")
                }
                Log.i("Received BSAS  adjustable summaries from sources of size ${bsAdjustableSummaries.businessSources.size}")
                _bsasFlow.value = bsAdjustableSummaries

            }
            is HmrcDataStructResult.NotAuthorized -> {
                // Authorization failures leave _bsasFlow unchanged, so observers keep the last
                // summaries.
                postWarningMessage( "Not authorized to access ITSA service for $nino")
            }
            is HmrcDataStructResult.NotFound -> {
                Log.i("BSAS adjustable summaries not found for $nino and $taxYear")
                // Not found clears the summaries, unlike the failure branches, which keep the
                // previous value.
                _bsasFlow.value = null
            }
            is HmrcDataStructResult.Failure -> {
               postWarningMessage("Failed to $fn for $nino and $taxYear: ${result.error.message}")
            }

        }
    }

}

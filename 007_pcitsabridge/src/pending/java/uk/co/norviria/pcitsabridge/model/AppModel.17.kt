package uk.co.norviria.pcitsabridge.model

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import uk.co.norviria.common.log.Log
import uk.co.norviria.pcitsabridge.data.SEBSASProcessData
import uk.co.norviria.pcitsabridge.data.SEBSAdjustableSummary
import uk.co.norviria.pcitsabridge.data.SEBSAdjustments
import uk.co.norviria.pcitsabridge.data.UKPBSASProcessData
import uk.co.norviria.pcitsabridge.data.UKPBSAdjustableSummary
import uk.co.norviria.pcitsabridge.data.UKPBSAdjustments
import uk.co.norviria.pcitsabridge.network.HMRCService
import uk.co.norviria.pcitsabridge.settings.SettingsManager

class AppModel(
    private val settingsManager: SettingsManager
) {
    /**
     * SupervisorJob keeps one failed request from cancelling the others in this scope, and IO
     * suits the network calls.
     */
    private val appModelScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val hmrcService: HMRCService

    private val _seBSASProcessDataFlow: MutableStateFlow<SEBSASProcessData>
    private val _ukpBSASProcessDataFlow: MutableStateFlow<UKPBSASProcessData>

    // state variables
    private val ninoFlow: StateFlow<String>
    private val taxYearFlow: StateFlow<String>


    fun getSEBSAdjustableSummary(calculationId: String) {
        val tag = "getSEBSAdjustableSummary"
        // nino and tax year are read before launch, so the request uses the values current when
        // this is called.
        val nino = ninoFlow.value
        val taxYear = taxYearFlow.value
        // Only this nino gets the named test scenario; every other nino gets "STATEFUL".
        val testScenario = if (nino == "XT342393B") "SELF_EMPLOYMENT_PROFIT" else "STATEFUL"
        appModelScope.launch {
            val result = hmrcService.getSEBSAdjustableSummary(nino, calculationId, taxYear, testScenario = testScenario)
            if (result.isSuccess) {
                val businessDetailsMap = businessDetailFlow.value
                val seBSAdjustableSummary = result.getOrThrow()
                val inputs = seBSAdjustableSummary.inputs
                // A missing inputs or businessId gives "?bid", which then labels the log and the
                // map lookup.
                val bid: String = inputs?.businessId ?: "?bid"
                val bd = businessDetailsMap[bid]
                // The trading name comes from the business details first, then the summary's
                // businessName, then "?name".
                val tradingName: String = bd?.tradingName ?:
                    inputs?.businessName ?: "?name"
                val bsASPD = SEBSASProcessData(seBSAdjustableSummary, tradingName)
                Log.i("Received BS adjustable summary for : $bid")
                _seBSASProcessDataFlow.emit(bsASPD)
            }
            // Any failure becomes a warning message. getOrThrow above runs only on success, so it
            // cannot throw.
            result.exceptionOrNull()?.let { postWarningMessage("Failed to $tag: ${it.message}") }
        }
    }

    fun postSEBSAdjustments(sebsAdjustableSummary: SEBSAdjustableSummary, seBSAdjustments: SEBSAdjustments) {
        val tag = "seBSAdjustments"
        val nino = settingsManager.ninoFlow.value
        val testScenario = if (nino == "XT342393B") "SELF_EMPLOYMENT_PROFIT" else "STATEFUL"
        appModelScope.launch {
            // Inside launch, this is the coroutine scope, so the model is passed as this@AppModel.
            sendSEBSAdjustments(sebsAdjustableSummary, this@AppModel, nino, seBSAdjustments, testScenario, tag)
        }
    }

    fun getUKPBSAdjustableSummary(calculationId: String) {
        val tag = "getUKPBSAdjustableSummary"
        val nino = ninoFlow.value
        val taxYear = taxYearFlow.value
        val testScenario = if (nino == "XT342393B") "UK_PROPERTY_PROFIT" else  "STATEFUL"
        appModelScope.launch {
            val result = hmrcService.getUKPBSAdjustableSummary(nino, calculationId, taxYear, testScenario = testScenario)
            if (result.isSuccess) {
                val ukpBSAdjustableSummary = result.getOrThrow()
                val inputs = ukpBSAdjustableSummary.inputs
                val bid: String = inputs?.businessId ?: "?bid"
                // UKP data is labelled with the business id rather than a trading name.
                val bsASPD = UKPBSASProcessData(ukpBSAdjustableSummary, bid)
                Log.i("Received UKP BS adjustable summary for : $bid")
                _ukpBSASProcessDataFlow.emit(bsASPD)
            }
            result.exceptionOrNull()?.let { postWarningMessage("Failed to $tag: ${it.message}") }
        }
    }

    fun postUKPBSAdjustments(ukpBSAdjustableSummary: UKPBSAdjustableSummary, ukpBSAdjustments: UKPBSAdjustments) {
        val tag = "postUKPBSAdjustments"
        val nino = settingsManager.ninoFlow.value
        val testScenario = if (nino == "XT342393B") "UK_PROPERTY_PROFIT" else  "STATEFUL"
        appModelScope.launch {
            sendUKPBSAdjustments(ukpBSAdjustableSummary, this@AppModel, nino, ukpBSAdjustments, testScenario, tag)
        }
    }
}

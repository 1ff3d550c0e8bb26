package uk.co.norviria.pcitsabridge.model

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import uk.co.norviria.common.log.Log
import uk.co.norviria.common.util.onZipAppdata
import uk.co.norviria.pcitsabridge.data.FPBSASProcessData
import uk.co.norviria.pcitsabridge.data.FPBSAdjustableSummary
import uk.co.norviria.pcitsabridge.data.FPBSAdjustments
import uk.co.norviria.pcitsabridge.data.ForeignPropertyDetail
import uk.co.norviria.pcitsabridge.data.ForeignPropertyDetails
import uk.co.norviria.pcitsabridge.data.VatFinancialDetails
import uk.co.norviria.pcitsabridge.network.HMRCService
import uk.co.norviria.pcitsabridge.network.HmrcDataStructResult
import uk.co.norviria.pcitsabridge.settings.SettingsManager

class AppModel(
    private val settingsManager: SettingsManager,
    private val appModelScope: CoroutineScope,
    private val hmrcService: HMRCService,
) {

    private val ninoFlow: StateFlow<String> = settingsManager.ninoFlow
    private val taxYearFlow: StateFlow<String> = settingsManager.taxYearFlow
    private val _foreignPropertyDetailsFlow = MutableStateFlow<List<ForeignPropertyDetail>>(emptyList())
    private val _fpBSASProcessDataFlow = MutableStateFlow<FPBSASProcessData?>(null)
    /**
     * With no replay, an emit that happens while nothing is collecting is dropped.
     */
    private val _submissionProgressFlow = MutableSharedFlow<SubmissionProgress>()
    private val _vatFinancialDetailFlow = MutableStateFlow<VatFinancialDetails?>(null)

    /**
     Retrieve the FP BS adjustable summary for the specified calculationId and publish it
     together with the current foreign property details.
     */
    fun getFPBSAdjustableSummary(calculationId: String) {
        val tag = "getFPBSAdjustableSummary"
        // Nino and tax year are read before launching, so the request uses the values current at
        // call time.
        val nino = ninoFlow.value
        val taxYear = taxYearFlow.value

        // One specific nino gets the FOREIGN_PROPERTY_PROFIT scenario; every other nino gets
        // STATEFUL.
        val testScenario = if (nino == "XT342393B") "FOREIGN_PROPERTY_PROFIT" else "STATEFUL"
        appModelScope.launch {
            val result =
                hmrcService.getFPBSAdjustableSummary(
                    nino, calculationId, taxYear, testScenario = testScenario
                )
            if (result.isSuccess) {
                val fpBSAdjustableSummary = result.getOrThrow()
                // "?bid" stands in when the summary has no inputs or no businessId.
                val bid = fpBSAdjustableSummary.inputs?.businessId ?: "?bid"
                // get the current set of foreign property details
                val fpDetails = foreignPropertyDetailsFlow.value
                val bsASPD = FPBSASProcessData(fpBSAdjustableSummary, bid, fpDetails)
                Log.i("Received FP BS adjustable summary for : $bid")
                _fpBSASProcessDataFlow.emit(bsASPD)
            }
            // Only one branch runs per result: success publishes, failure posts a warning and
            // publishes nothing.
            result.onFailure {
                postWarningMessage("Failed to $tag: ${it.message}")
            }
        }
    }

    fun postFPBSAdjustments(fpBSAdjustableSummary: FPBSAdjustableSummary, fpBSAdjustments: FPBSAdjustments) {
        val tag = "postFPBSAdjustments"
        val nino = settingsManager.ninoFlow.value
        val testScenario = if (nino == "XT342393B") {
            "FOREIGN_PROPERTY_PROFIT"
        } else {
            "STATEFUL"
        }

        appModelScope.launch {
            postFPBSAdjustmentsStep(
                fpBSAdjustableSummary, this@AppModel, nino, fpBSAdjustments, testScenario, tag
            )
        }
    }

    fun zipAppDataToDesktop() {
        // Throws if the settings folder has no parent.
        val path = settingsManager.settingsFolder.parent!!
        onZipAppdata(path).onSuccess { zipPath ->
            postAlertMessage("App data zipped to\n$zipPath")
        }
        .onFailure {e -> postWarningMessage("Error zipping app data: ${e.message}") }
    }

    fun clearSubmissionResult(){
        appModelScope.launch {
            _submissionProgressFlow.emit(SubmissionProgress.UserWait(isTestMode()))
        }
    }

    fun clearVatFinancialDetails(){
        _vatFinancialDetailFlow.value = null
    }

    suspend fun getForeignPropertyDetails(businessId: String) {
        val nino = ninoFlow.value
        // the foreign property (FPBS) variant exists only for 2026-27 and later
        val taxYear = taxYearFlow.value
        // First four characters, e.g. "2026-27" gives 2026 and "2025-26" gives 2025 (rejected).
        // Throws NumberFormatException if they are not digits.
        val taxYearEndYear = taxYear.take(4).toInt()
        if(taxYearEndYear < 2026) {
            postWarningMessage("Foreign Property not supported by 100PcMTD for tax years before 2026-27")
            return
        }
        // Here the matching nino uses DEFAULT rather than FOREIGN_PROPERTY_PROFIT.
        val s = if(nino == "XT342393B") "DEFAULT" else "STATEFUL"
        val result = hmrcService.getForeignPropertyDetails(nino, businessId, taxYear, testScenario = s)
        when(result) {
            is HmrcDataStructResult.Success -> {
                val fpDetails = ForeignPropertyDetails(result.dataStruct)
                val fpl = fpDetails.detailList
                Log.i("Received foreign property details of size : ${fpl.size}")
                _foreignPropertyDetailsFlow.value = fpl
            }
            is HmrcDataStructResult.NotFound -> {
                Log.i("No foreign property details present")
                // Clears earlier details so a business with none shows none. NotAuthorized and
                // Failure leave the previous list in place.
                _foreignPropertyDetailsFlow.value = emptyList()
            }
            is HmrcDataStructResult.NotAuthorized -> postWarningMessage("Not authorized to access ITSA service for $nino")
            is HmrcDataStructResult.Failure -> postWarningMessage("Failed to get foreign property details for $businessId : ${result.error.message}")
        }
    }

}

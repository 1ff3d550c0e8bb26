package uk.co.norviria.pcitsabridge.model

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import uk.co.norviria.common.log.Log
import uk.co.norviria.pcitsabridge.data.AAAProcessData
import uk.co.norviria.pcitsabridge.data.BusinessSummary
import uk.co.norviria.pcitsabridge.data.FPAnnualAllowAndAdjust
import uk.co.norviria.pcitsabridge.data.FPPeriodSubmission
import uk.co.norviria.pcitsabridge.data.LossesAndClaims
import uk.co.norviria.pcitsabridge.network.HMRCService
import uk.co.norviria.pcitsabridge.network.HmrcDataStructResult
import uk.co.norviria.pcitsabridge.settings.SettingsManager

class AppModel(
    private val settingsManager: SettingsManager,
    internal val hmrcService: HMRCService
) {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later puts and posts
     * still run.
     */
    private val appModelScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    val ninoFlow: StateFlow<String> = settingsManager.ninoFlow
    private val taxYearFlow : StateFlow<String> = settingsManager.taxYearFlow

    /**
     * The business ID is paired with its submission so collectors can tell which business a value
     * belongs to. An empty ID means nothing has been received yet.
     */
    val _fpPeriodSubmissionFlow = MutableStateFlow(Pair("",FPPeriodSubmission()))
    private val _lossesAndClaimsFlow = MutableStateFlow<LossesAndClaims?>(null)

    /**
     * With no replay and no buffer, a progress event emitted while nothing collects is dropped,
     * not queued.
     */
    private val _submissionProgressFlow = MutableSharedFlow<SubmissionProgress>()

    suspend fun getFPPeriodSubmission(businessId: String) {
        val nino = ninoFlow.value
        val taxYear = taxYearFlow.value
        // Only this one NINO gets the DEFAULT test scenario. Every other NINO gets STATEFUL.
        val testScenario = if (nino == "XT342393B") "DEFAULT" else "STATEFUL"

        hmrcService.getForeignPropPeriodSubmission(nino,businessId, taxYear, testScenario = testScenario).let {
            when (it) {
                is HmrcDataStructResult.Success -> {
                    Log.i("Received FP Period Submission for $businessId and $taxYear")
                    val fpPeriodSubmission = FPPeriodSubmission(it.dataStruct)
                    _fpPeriodSubmissionFlow.emit(Pair(businessId,fpPeriodSubmission))
                }

                is HmrcDataStructResult.NotAuthorized -> {
                    postWarningMessage("Not authorized to access ITSA service for $nino")
                }
                is HmrcDataStructResult.NotFound -> {
                    // NotFound, NotAuthorized and Failure all leave the last emitted submission in
                    // place, so collectors may still hold another business's data.
                    Log.i("No FP Period Submissions have been made for $businessId in $taxYear")
                }

                is HmrcDataStructResult.Failure -> {
                    postWarningMessage("Failed to getFPPeriodSubmission for $nino and $taxYear: ${it.error.message}")
                }

            }
        }
    }

    fun putFPAnnualAllowAndAdjust(
        nino: String,
        fpAAAPD: AAAProcessData,
        fpAnnualAllowAndAdjust: FPAnnualAllowAndAdjust
    ) {
        val tag = "putFPAnnualSubmission"
        val testScenario = if (nino == "XT342393B") "DEFAULT" else "STATEFUL"
        appModelScope.launch(
            block = putFPAnnualAllowAndAdjustBlock(
                nino,
                this@AppModel,
                tag,
                fpAAAPD,
                fpAnnualAllowAndAdjust,
                testScenario
            )
        )
    }

    suspend fun getLossesAndClaims(businessSummary: BusinessSummary) {
        val tag = "getLossesAndClaims"
        val nino = ninoFlow.value
        val taxYear = taxYearFlow.value
        // Losses calls always use STATEFUL, whatever the NINO.
        val testScenario = "STATEFUL"

        // While this flag is set, no request is made and any earlier losses value is cleared.
        if (SettingsManager.WAITING_FOR_HMRC) {
            Log.w("Losses and Claims API waiting for HMRC access for $nino and $taxYear")
            _lossesAndClaimsFlow.value = null
            return
        }
        hmrcService.getLossesAndClaims(
            nino, businessSummary.businessId, taxYear, testScenario = testScenario)
            .let { result ->
            when (result) {
                is HmrcDataStructResult.Success -> {
                    val lossesAndClaims = LossesAndClaims(result.dataStruct)
                    Log.i("Received Losses and claims for $nino, $taxYear")
                    _lossesAndClaimsFlow.value = lossesAndClaims
                }

                is HmrcDataStructResult.NotAuthorized -> {
                    postWarningMessage("Not authorized to access ITSA service for $nino")
                }

                is HmrcDataStructResult.NotFound -> {
                    Log.i("Losses and Claims not found for $nino and $taxYear")
                    // Cleared so data from an earlier business or tax year is not left showing.
                    _lossesAndClaimsFlow.value = null
                }

                is HmrcDataStructResult.Failure -> {
                    postWarningMessage("Failed to $tag for $nino and $taxYear: ${result.error.message}")
                }
            }
        }
    }

    fun postLossesAndClaims(
        businessSummary: BusinessSummary,
        taxYear: String,
        newLAC: LossesAndClaims
    ) {
        val tag = "postLossesAndClaims"
        // The NINO is read when the call is made, while the tax year comes from the caller.
        val nino = settingsManager.ninoFlow.value
        val testScenario = "STATEFUL"

        appModelScope.launch {
            hmrcService.putLossesAndClaims(
                nino,
                businessSummary.businessId,
                taxYear,
                newLAC,
                testScenario = testScenario
            ).let { result ->
                if (result.isSuccess) {
                    // This cannot throw because isSuccess was checked above.
                    val correlationId = result.getOrThrow()
                    postInfoMessage("Posted Losses and Claims for ${businessSummary.description} with ID : $correlationId")
                    _submissionProgressFlow.emit(SubmissionProgress.Success(
                        correlationId = correlationId,
                        isTestMode = isTestMode()
                    ))
                    // Runs only after a successful put and after the progress event, so the flow
                    // is refreshed from the service.
                    getLossesAndClaims(businessSummary)
                }
                if (result.isFailure) {
                    postWarningMessage("Failed to $tag: ${result.exceptionOrNull()?.message}")
                }
            }
        }
    }

}

package uk.co.norviria.pcitsabridge.model

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import uk.co.norviria.common.log.Log
import uk.co.norviria.pcitsabridge.data.SEPeriodSubmission
import uk.co.norviria.pcitsabridge.network.HMRCService
import uk.co.norviria.pcitsabridge.network.HmrcDataStructResult

class AppModel(
    private val appModelScope: CoroutineScope,
    private val ninoFlow: StateFlow<String>,
    private val taxYearFlow: StateFlow<String>,
    internal val hmrcService: HMRCService,
    internal val _sePeriodSubmissionFlow: MutableStateFlow<Pair<String, SEPeriodSubmission?>>,
){

    fun setLateAcDateRuleAction(businessId: String, lateAcDateRuleAction: String) {
        // Returns at once; the outcome is only logged or posted as a warning, never thrown to the
        // caller.
        appModelScope.launch {
            val tag = "setLateAcDateRuleAction"
            val nino = getNinoFlow().value
            val taxYear = getTaxYearFlow().value
            // Only this exact NINO is sent the DEFAULT test scenario; every other NINO gets
            // STATEFUL. getSEPeriodSubmission applies the same rule, so change both together.
            val testScenario = if (nino == "XT342393B") "DEFAULT" else "STATEFUL"
            hmrcService.setLateAccountingDateRuleAction(nino, businessId, taxYear, lateAcDateRuleAction, testScenario = testScenario)
                .onSuccess {
                    Log.i("$lateAcDateRuleAction Late Accounting Date Rule for $nino and $businessId")

                }
                .onFailure {
                    postWarningMessage("Failed to $tag for $nino and $businessId: ${it.message}")
                }
            // Refresh the rule after the change, whatever the outcome
            getSELateAccountingDateRule(businessId)
        }
    }


    // ************************************************************
    // SEPeriodSubmission Resource
    // ************************************************************

    suspend fun getSEPeriodSubmission(businessId: String) {
        val tag = "getSEPeriodSubmission"
        val nino = ninoFlow.value
        val taxYear = taxYearFlow.value
        val testScenario = if (nino == "XT342393B") "DEFAULT" else "STATEFUL"
        when (val periodSubmission = hmrcService.getSEPeriodSubmission(nino, businessId, taxYear, testScenario = testScenario)) {
            is HmrcDataStructResult.Success -> {
                Log.i("Received SE Period Submission for $businessId and $taxYear")
                val sePeriodSubmission = SEPeriodSubmission(periodSubmission.dataStruct)
                // The business id travels with the submission so collectors can tell which
                // business it belongs to.
                _sePeriodSubmissionFlow.emit(Pair(businessId, sePeriodSubmission))
                }
            is HmrcDataStructResult.NotAuthorized ->  postWarningMessage("Not authorized to access ITSA service for $nino")
            is HmrcDataStructResult.NotFound -> Log.i("No SE Period Submissions have been made for $businessId in $taxYear")
            is HmrcDataStructResult.Failure -> postWarningMessage("Failed to $tag for $nino and $taxYear: ${periodSubmission.error.message}")
        }
    }


}

package uk.co.norviria.pcitsabridge.model

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import uk.co.norviria.common.log.Log
import uk.co.norviria.pcitsabridge.data.LateAccountingDateRule
import uk.co.norviria.pcitsabridge.data.PeriodsOfAccount
import uk.co.norviria.pcitsabridge.network.HMRCService

/**
 * Holds per-business periods of account and late accounting date rules, keyed by businessId, and
 * runs each HMRC call in its own coroutine on the main dispatcher.
 */
class AppModel {

    // region private
    private val appModelScope = CoroutineScope(Dispatchers.Main.immediate + SupervisorJob())

    internal val hmrcService = HMRCService()

    /**
     * Replaced with a new map on each update so collectors see a new value. An equal map would not
     * be emitted.
     */
    private val _periodsOfAccountMapFlow = MutableStateFlow<Map<String, PeriodsOfAccount>>(emptyMap())
    private val _lateAcDateRuleMapFlow = MutableStateFlow<Map<String, LateAccountingDateRule>>(emptyMap())

    // endregion
    fun setPeriodsOfAccount(
        businessId: String,
        periodsOfAccount: PeriodsOfAccount
    ) {
        appModelScope.launch {
            val tag = ::setPeriodsOfAccount.name
            val nino = ninoFlow.value
            val taxYear = taxYearFlow.value
            // Only this one nino is sent the "DEFAULT" scenario. Every other nino is sent
            // "STATEFUL".
            val testScenario = if (nino == "XT342393B") "DEFAULT" else "STATEFUL"

            hmrcService.setPeriodsOfAccount(
                nino = nino,
                businessId = businessId,
                taxYear = taxYear,
                periodsOfAccount = periodsOfAccount,
                testScenario = testScenario
            )
                .onSuccess {
                    Log.i("Changed Periods of Account to $periodsOfAccount for $nino and $businessId")
                }
                .onFailure { t ->
                    postWarningMessage("Failed to $tag for $nino and $businessId: ${t.message}")
                }

            // Re-reads both values whether or not the set call succeeded, after it returns. The
            // maps then follow the service rather than the requested value. The two reads run in
            // separate coroutines, so their order is not fixed.
            getSEPeriodsOfAccount(businessId)
            getSELateAccountingDateRule(businessId)
        }
    }

    fun getSEPeriodsOfAccount(businessId: String) {
        appModelScope.launch {
            val tag = ::getSEPeriodsOfAccount.name
            val nino = ninoFlow.value
            val taxYear = taxYearFlow.value
            val testScenario = if (nino == "XT342393B") "DEFAULT" else "STATEFUL"

            hmrcService.getPeriodsOfAccount(
                nino = nino,
                businessId = businessId,
                taxYear = taxYear,
                testScenario = testScenario
            )
                .onSuccess { periodsOfAccount ->
                    periodsOfAccount?.let {
                        Log.i("Received periods of account for $nino and $businessId")
                        // A null result leaves any earlier entry for this businessId in place. The
                        // read and write have no suspension between them and run on the main
                        // thread, so concurrent updates do not drop entries.
                        _periodsOfAccountMapFlow.value = _periodsOfAccountMapFlow.value + (businessId to it)
                    }
                }
                .onFailure { t ->
                    postWarningMessage("Failed to $tag for $nino and $businessId: ${t.message}")
                }
        }
    }

    fun setAccountingType(businessId: String, accountingType: String) {
        appModelScope.launch {
            val tag = ::setAccountingType.name
            val nino = ninoFlow.value
            val taxYear = taxYearFlow.value
            val testScenario = if (nino == "XT342393B") "DEFAULT" else "STATEFUL"

            hmrcService.setAccountingType(
                nino = nino,
                businessId = businessId,
                taxYear = taxYear,
                accountingType = accountingType,
                testScenario = testScenario
            )
                .onSuccess {
                    Log.i("Changed accounting type to $accountingType for $nino and $businessId")
                }
                .onFailure { t ->
                    postWarningMessage("Failed to $tag for $nino and $businessId: ${t.message}")
                }
            // Refreshes whether or not the change succeeded.
            getAccountingType(businessId)
        }
    }

    fun getSELateAccountingDateRule(businessId: String) {
        appModelScope.launch {
            val tag = ::getSELateAccountingDateRule.name
            val nino = ninoFlow.value
            val taxYear = taxYearFlow.value
            val testScenario = if (nino == "XT342393B") "DEFAULT" else "STATEFUL"

            hmrcService.getLateAccountingDateRule(
                nino = nino,
                businessId = businessId,
                taxYear = taxYear,
                testScenario = testScenario
            )
                .onSuccess { lateAccountingDateRule ->
                    Log.i("Received LateAccounting Date Rule $lateAccountingDateRule for $nino and $businessId")
                    // Overwrites any earlier rule for this businessId.
                    _lateAcDateRuleMapFlow.value = _lateAcDateRuleMapFlow.value + (businessId to lateAccountingDateRule)
                }
                .onFailure { t ->
                    postWarningMessage("Failed to $tag for $nino and $businessId: ${t.message}")
                }
        }
    }
}

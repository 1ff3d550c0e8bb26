package uk.co.norviria.pcitsabridge.model

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import uk.co.norviria.common.log.Log
import uk.co.norviria.pcitsabridge.data.BusinessDetail
import uk.co.norviria.pcitsabridge.data.BusinessList
import uk.co.norviria.pcitsabridge.data.BusinessSummary
import uk.co.norviria.pcitsabridge.data.getItsaSignupDetails
import uk.co.norviria.pcitsabridge.network.HMRCService
import uk.co.norviria.pcitsabridge.network.HmrcDataStructResult

class AppModel(ip: InitParams) {
    
    val startupModel = StartupModel(ip.contentListener, ip.db, ip.settings)

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope's other jobs. Main.immediate
     * runs the launched code straight away when the caller is already on the main thread.
     */
    private val appModelScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    
    val ninoFlow: StateFlow<String> = MutableStateFlow("")

    private val hmrcService = HMRCService(ip.backendURL, ip.ktorHttpClient)

    private val _businessSummariesFlow = MutableStateFlow<List<BusinessSummary>>(emptyList())
    private val _businessDetailMapFlow = MutableStateFlow<Map<String, BusinessDetail>>(emptyMap())
    private val _accountingTypeMapFlow = MutableStateFlow<Map<String,String>>(emptyMap())

    fun getIndividualItsaStatus(nino: String) {
        appModelScope.launch {
            startupModel.getIndividualItsaStatus(nino)
        }
    }

    suspend fun getBusinessSummariesList(nino: String): Result<List<BusinessSummary>?> {
        val testScenario = when (nino) {
            "XT342393B" -> "BUSINESS_AND_PROPERTY"
            else -> "STATEFUL"
        }
        val resp = hmrcService.getBusinessList(nino,
            testScenario = testScenario)
        // An unauthorized response gives success(null), so callers can tell "no access" apart from
        // an empty list of businesses (NotFound).
        return when (resp) {
            is HmrcDataStructResult.NotFound ->
                Result.success(listOf())
            is HmrcDataStructResult.NotAuthorized -> {
                Log.i { "Not authorized for IT access for $nino"}
                Result.success(null)
            }
            is HmrcDataStructResult.Success -> {
                val businessListResponseWrapper = BusinessList(resp.dataStruct)
                // UK property (companies first), then foreign property, then the rest
                val bsList = businessListResponseWrapper.businessSummaries.sortedBy {
                    // sortedBy is stable, so businesses with the same rank keep the order they
                    // arrived in.
                    when {
                        it.isUKProperty() && it.isPropertyCompany() -> 0
                        it.isUKProperty() -> 1
                        it.isForeignProperty() -> 2
                        else -> 3
                    }
                }
                Log.i("Received business list for $nino of size ${bsList.size}")
                // Only a successful fetch updates the flow. NotFound, NotAuthorized and Failure
                // leave the previous list in place.
                _businessSummariesFlow.value = bsList
                Result.success(bsList)
            }
            is HmrcDataStructResult.Failure ->
                Result.failure(Exception("Failed to get businessList: ${resp.error.message}"))
        }
    }

    suspend fun getBusinessDetail(businessId: String) {
        val fnTag = "getBusinessDetail"
        val nino = ninoFlow.value
        // A null scenario means no test scenario is sent for that business.
        val testScenario = when (businessId) {
            "XBIS12345678901" -> null
            "XPIS12345678901" -> "PROPERTY"
            "XFIS12345678901" -> "FOREIGN_PROPERTY"
            else -> "STATEFUL"
        }
        val result = hmrcService.getBusinessDetail(
            nino = nino,
            businessId = businessId,
            testScenario = testScenario
        )
        // Failures are posted as a warning and never thrown to the caller.
        result.onSuccess { businessDetails ->
            Log.i("Received business details for $nino and $businessId")
            // This builds a new map, so the StateFlow emits. A repeated businessId replaces its
            // earlier detail.
            _businessDetailMapFlow.value += Pair(businessId, businessDetails)
        }.onFailure { bd ->
            postWarningMessage("Failed to $fnTag for $nino and $businessId: ${bd.message}")
        }
    }

    fun getAccountingType(businessId: String) {
        appModelScope.launch {
            val fnTag = "getAccountingType"
            val activeAccount = activeAccountFlow.value
            val client = activeAccount?.client
            val itsaSignupDetails = client?.let { getItsaSignupDetails(it) }
            // With no client or no signup details, the request goes ahead. Otherwise only
            // agent_type "main" may fetch the accounting type.
            val isAuthorised = if (client == null || itsaSignupDetails == null) {
                true
            } else {
                (itsaSignupDetails.agent_type == "main")
            }
            if (!isAuthorised) {
                Log.i { "Supporting agent not authorised to get Accounting Type for $businessId" }
                return@launch
            }
            val nino = ninoFlow.value
            val taxYear = taxYearFlow.value
            val testScenario = when (nino) {
                "XT342393B" -> "DEFAULT"
                else -> "STATEFUL"
            }
            val result2 = hmrcService.getAccountingType(
                nino = nino,
                businessId = businessId,
                taxYear = taxYear,
                testScenario = testScenario
            )
            result2.onSuccess {accountType ->
                Log.i("Received accounting type $accountType for $nino and $businessId")
                // This is a new map for each result, keyed by businessId. A later result for the
                // same id overwrites the earlier one.
                _accountingTypeMapFlow.value += Pair(businessId,accountType)
            }.onFailure { bd ->
                postWarningMessage("Failed to $fnTag for $nino and $businessId: ${bd.message}")
            }
        }
    }

}

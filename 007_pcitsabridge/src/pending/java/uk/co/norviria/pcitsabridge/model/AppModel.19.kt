package uk.co.norviria.pcitsabridge.model

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import uk.co.norviria.common.log.Log
import uk.co.norviria.pcitsabridge.data.BusinessSummary
import uk.co.norviria.pcitsabridge.data.BusinessType
import uk.co.norviria.pcitsabridge.data.ForeignPropertyDetail
import uk.co.norviria.pcitsabridge.data.IncomeAndExpenditureObligations
import uk.co.norviria.pcitsabridge.network.HMRCService
import uk.co.norviria.pcitsabridge.settings.SettingsManager
import uk.co.norviria.util.PeriodUtil
import kotlin.time.Duration.Companion.seconds

class AppModel {

    private val settingsManager = SettingsManager

    internal lateinit var hmrcService: HMRCService

    private lateinit var appModelScope: CoroutineScope // coroutineScope for child-coroutines

    private lateinit var businessSummariesFlow :StateFlow<List<BusinessSummary>?>

    private val _ieObligationsFlow = MutableStateFlow(IncomeAndExpenditureObligations.Empty)

    lateinit var taxYearFlow: StateFlow<String>
        private set

    fun setActiveTaxYear(taxYear: String) {
        settingsManager.setActiveTaxYear(taxYear)
    }

    fun setActiveQuarterChoice(businessId: String, quarterChoice: String) {
        // The nino and tax year are read from their flows when the coroutine runs, not when this
        // method is called.
        appModelScope.launch {
            val resp = hmrcService.putQuarterlyPeriodType(
                nino = ninoFlow.value,
                businessId = businessId,
                taxYear = taxYearFlow.value,
                qtrType = quarterChoice,
                testScenario = "STATEFUL")
            if (resp.isSuccess) {
                // Waits a fixed 5 seconds after a successful update before re-reading the business
                // detail and obligations. Their results are not used here.
                delay(5.seconds)
                // refresh business details
                getBusinessDetail(businessId)
                // refresh the income and expenditure obligations
                getIncomeAndExpendObligations(nino = ninoFlow.value, testScenario ="STATEFUL")
            }
            // This is null on success, so the warning is posted only when the put failed. A failed
            // put also skips the refresh above.
            resp.exceptionOrNull()
                ?.let { postWarningMessage("Failed to update Quarterly Period Type Choice for '$businessId' : $it") }
        }
    }

    // pick the data sources on the Main dispatcher
    suspend fun pickDataSources(): Result<List<String>>
        = withContext(Dispatchers.Main) { pickDataSources2() }

    fun getBusinessType(businessId : String) : BusinessType? {
        // Returns whatever BusinessType.find gives for null when the summaries are not loaded yet
        // or no summary has this businessId.
        return  BusinessType.find(businessSummariesFlow.value?.find { it.businessId == businessId} ?.typeOfBusiness)
    }

///////////////////////////////////////////////////////////////////////////////////
/// Foreign Property
///////////////////////////////////////////////////////////////////////////////////

    fun updateForeignPropertyDetails(nino: String, businessId: String, taxYear: String, newDetail: ForeignPropertyDetail) {
        // One specific nino is sent with the "DEFAULT" test scenario. Every other nino gets
        // "STATEFUL".
        appModelScope.launch {
            val resp = hmrcService.upsertForeignPropertyDetails(
                nino= nino,
                businessId = businessId,
                taxYear = taxYear,
                foreignPropertyDetail = newDetail,
                testScenario = when (nino) {
                    "XT342393B" -> "DEFAULT"
                    else -> "STATEFUL"
                }
            )
            if (resp.isSuccess) {
                // This cannot throw, because isSuccess was checked above.
                val correlationId = resp.getOrThrow()
                Log.i("Saved propertyDetails with correlation ID: $correlationId")
                postInfoMessage("Saved foreign property details for '${newDetail.propertyName}' with corellation ID $correlationId")
                // refresh props details
                getForeignPropertyDetails(businessId = businessId)
            }
            resp.exceptionOrNull()
                ?.let { postWarningMessage("Failed to post foreign property details for '${newDetail.propertyName}' : $it") }
        }
    }

///////////////////////////////////////////////////////////////////////////////////
/// Income and Expenditure obligations
///////////////////////////////////////////////////////////////////////////////////

    suspend fun getIncomeAndExpendObligations(nino: String, testScenario: String?): Result<IncomeAndExpenditureObligations> {
        // The date range comes from the tax year in the flow at the moment of the call.
        val period = PeriodUtil.datesFromTaxYear(taxYearFlow.value)
        val resp = hmrcService.getItsaIncomeAndExpendObligations(
                                        nino = nino,
                                        fromDate = period.first.toString(),
                                        toDate = period.second.toString(),
                                        testScenario = testScenario
                                    )
        if (resp.isSuccess) {
            val ieObs = resp.getOrThrow()
            Log.i("Received obligations list of size: ${ieObs.obligations.size}")
            // The flow changes only on success. After a failure it keeps the previous obligations,
            // and the failed Result is still returned to the caller.
            _ieObligationsFlow.value = ieObs
            ieObs.obligations.forEach {
                // Only the part of each correlation ID before its first '-' is logged, so
                // "ab12-cd34" becomes "ab12". An ID with no '-' is logged whole.
                Log.i(
                    "Received obligations for business ${it.businessId} for periods " +
                            "${it.obligationDetails.joinToString { periodDetail ->
                                "[" + periodDetail.periodKey + " / " +periodDetail.status + " for " +
                                        periodDetail.inboundCorrelationId.substringBefore('-') + "]"
                            }}"
                )
            }
        }
        return resp
    }

}

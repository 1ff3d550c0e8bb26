package uk.co.norviria.pcitsabridge.model

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

import uk.co.norviria.common.log.Log
import uk.co.norviria.pcitsabridge.data.FPPeriodSubmission
import uk.co.norviria.pcitsabridge.data.UKPPeriodSubmission
import uk.co.norviria.pcitsabridge.network.HMRCService
import uk.co.norviria.pcitsabridge.network.HmrcDataStructResult

class AppModel() {

    val appModelScope = CoroutineScope(Dispatchers.Default)

    private val hmrcService: HMRCService = HMRCService(baseURL,clientID, secret)

    private val auditFileName = "audit.json"
    private val cachePath: String = getCachePath()
    val encryptedStorageFactory = EncryptedStorageFactory(fileName = auditFileName, directory = cachePath, password = null)
    val pcitsState = PCITSState(encryptedStorageFactory)
    private val ninoFlow: StateFlow<String> = pcitsState.ninoFlow
    private val taxYearFlow: StateFlow<String> = pcitsState.taxYearFlow

    internal val _ukpPeriodSubmissionFlow = MutableStateFlow<Pair<String,UKPPeriodSubmission?>>(Pair("", null))
    internal val _submissionProgressFlow = MutableSharedFlow<SubmissionProgress>()


    fun putForeignPropPeriodSubmission(nino:String, businessId: String, fpPeriodSubmission: FPPeriodSubmission) {
        val tag = "putForeignPropPeriodSubmission"

        // Empty nino is checked before businessId, so at most one warning is posted, and no
        // request is sent when either is empty.
        if (nino.isEmpty()) {
            postWarningMessage("$tag: No valid NI number")
        } else if(businessId.isEmpty()) {
            postWarningMessage("$tag: No valid business id")
        } else {
            // Only this exact nino selects the "DEFAULT" test scenario; every other nino uses
            // "STATEFUL".
            val callTestServer: Boolean = (nino == "XT342393B")
            val testScenario = if (callTestServer) "DEFAULT" else "STATEFUL"

            // The function returns before the HMRC call finishes; the outcome reaches callers only
            // through _submissionProgressFlow and the posted messages.
            appModelScope.launch {
                // A MutableSharedFlow with no replay drops emissions when nothing is collecting,
                // so progress sent before a collector subscribes is lost.
                _submissionProgressFlow.emit(SubmissionProgress.HmrcWait(isTestMode()))
                val result = hmrcService.putForeignPropPeriodSubmission(nino, businessId, fpPeriodSubmission, testScenario = testScenario)

                result.onSuccess { correlationId: String ->
                    _submissionProgressFlow.emit(SubmissionProgress.Success(correlationId, isTestMode()))
                    postInfoMessage("Success submitting cumulative Foreign Property for ${fpPeriodSubmission.period} with ID : $correlationId")

                    // once successful, retrieve what we've submitted
                    getFPPeriodSubmission(businessId)
                }.onFailure { exception: Throwable ->
                   _submissionProgressFlow.emit(
                       SubmissionProgress.Failure(
                           exception,
                           isTestMode()
                       )
                   )
                    postErrorMessage("Failed submitting cumulative Foreign Property for ${fpPeriodSubmission.period} with error : ${exception.message.toString()}")
                }
            }
        }
    }



    /*==========================================================================*/
    // getUKPPeriodSubmission() retrieves UK Property period submissions from HMRC
    // submissions will be associated with the income source id (aka business id).
    /*==========================================================================*/
    suspend fun getUKPPeriodSubmission(businessId: String) {
        // nino and tax year are read once here, so later changes to either flow do not affect this
        // request. Unlike the put call, an empty nino is not rejected.
        val nino = ninoFlow.value
        val taxYear = taxYearFlow.value

        val callTestServer: Boolean = (nino == "XT342393B")
        val testScenario =  if(callTestServer) "DEFAULT" else "STATEFUL"
        val tag = "getUkpPeriodSubmission"

        val result =  hmrcService.getUKPPeriodSubmission(nino, businessId, taxYear, testScenario = testScenario)

        when(result) {

            is HmrcDataStructResult.Success -> {
                Log.i("Received UKP Period Submission for $businessId and $taxYear")
                val ukpPeriodSubmission = UKPPeriodSubmission(result.dataStruct)
                // The pair carries businessId so collectors can tell which business the submission
                // belongs to.
                _ukpPeriodSubmissionFlow.emit(Pair(businessId, ukpPeriodSubmission))
            }

            is HmrcDataStructResult.NotFound -> {
                // Nothing is emitted on NotFound, so the flow keeps its previous pair, which may
                // belong to another business.
                Log.i("No UKP Period Submissions have been made for $businessId in $taxYear")
            }

            is HmrcDataStructResult.NotAuthorized -> {
                postWarningMessage("Not authorized to access ITSA service for ${nino}")
            }

            is HmrcDataStructResult.Failure -> {
                postWarningMessage("Failed to $tag for $nino and $taxYear: ${result.error.message}")
            }

        }
    }
}

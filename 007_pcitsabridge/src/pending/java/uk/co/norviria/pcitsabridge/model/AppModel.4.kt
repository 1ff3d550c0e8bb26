package uk.co.norviria.pcitsabridge.model

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import uk.co.norviria.pcitsabridge.data.TestBusiness
import uk.co.norviria.pcitsabridge.network.HMRCService
import uk.co.norviria.pcitsabridge.ui.CreateBusinessDetailsInput
import uk.co.norviria.util.PeriodUtil
import kotlin.time.Duration.Companion.milliseconds

class AppModel(private val appModelScope: CoroutineScope, internal val hmrcService: HMRCService) {

    fun createTestBusiness(input: CreateBusinessDetailsInput) {
        val (date1,date2) = PeriodUtil.datesFromTaxYear(input.firstMtdTaxYear)

        // Latency details are sent only if the end date or a tax year is given; indicators alone
        // are dropped.
        val latencyDetails = if(input.latencyEndDate.isBlank() && input.taxYear1.isBlank() && input.taxYear2.isBlank()) {
            null
        } else {
            TestBusiness.LatencyDetails(
                input.latencyEndDate.ifBlank { null },
                input.taxYear1.ifBlank { null },
                input.latencyIndicator1.ifBlank { null },
                input.taxYear2.ifBlank { null },
                input.latencyIndicator2.ifBlank { null }
            )
        }

        // Sent only when the period type or the tax year of choice is set.
        val qarterlyTypeChoice = if(input.quarterlyPeriodType.isBlank() && input.taxYearOfChoice.isBlank()) {
            null
        } else {
            TestBusiness.QuarterlyTypeChoice(
                input.quarterlyPeriodType.ifBlank { null },
                input.taxYearOfChoice.ifBlank { null }
            )
        }


        val tb = TestBusiness(
            input.typeOfBusiness.ifBlank { null },
            input.tradingName.ifBlank { null },
            date1.toString(),
            date2.toString(),
            latencyDetails,
            qarterlyTypeChoice,
            input.accountingType.ifBlank { null },
            input.commencementDate.ifBlank { null },
            input.cessationDate.ifBlank { null },
            input.businessAddressLineOne.ifBlank { null },
            input.businessAddressLineTwo.ifBlank { null },
            input.businessAddressLineThree.ifBlank { null },
            input.businessAddressLineFour.ifBlank { null },
            input.businessAddressPostcode.ifBlank { null },
            input.businessAddressCountryCode.ifBlank { null },
        )
        // Returns at once; the request and the refresh run in appModelScope.
        appModelScope.launch {
            val nino = settingsManager.ninoFlow.value
            val r = hmrcService.createTestBusiness(nino, tb)
            r.onSuccess {
                val idString = it.bodyText
                if(idString.isNotBlank()) {
                    // A body that is not a JSON object makes this parse throw inside the
                    // coroutine.
                    val root = Json.Default.parseToJsonElement(idString).jsonObject
                    // Without a businessId the success path ends silently: no toast and no
                    // refresh.
                    val businessId: String = root["businessId"]?.jsonPrimitive?.content ?: return@onSuccess
                    postToastMessage("Created test business ID : ${businessId}")

                    delay(100.milliseconds)
                    // The lists are refreshed only for the NINO the business was created under.
                    if(settingsManager.ninoFlow.value != nino) {
                        return@onSuccess // NINO has changed while the delay was running
                    }

                    getBusinessSummariesList(nino)
                    getIncomeAndExpendObligations(nino, "CUMULATIVE")
                } else {
                    postWarningMessage("Failed to create test business : blank body text")
                }
            }
            r.onFailure {
                postWarningMessage("Failed to create test business : ${it.message}")
            }
        }
    }

    fun deleteTestData() {
        appModelScope.launch {
            // Runs once; the labelled do-while(false) lets break@r skip the refresh after a failed
            // delete or a NINO change.
            r@ do {
                val nino = settingsManager.ninoFlow.value
                val r = hmrcService.deleteTestData(nino)
                r.onSuccess {
                    postToastMessage("Deleted test data for ${nino}")
                }
                r.onFailure {
                    postInfoMessage("Failed to delete test data for ${nino} : ${it.message}")
                    break@r
                }
                // The refresh waits two seconds after a successful delete, against 100 ms after a
                // create.
                delay(2000.milliseconds)
                // The NINO is captured before the delay, so a change during the wait stops the
                // refresh instead of loading lists for a different NINO.
                if(settingsManager.ninoFlow.value != nino) {
                    break@r// NINO has changed while the delay was running
                }

                getBusinessSummariesList(nino)
                getIncomeAndExpendObligations(nino, "CUMULATIVE")
            } while (false)
        }
    }
}

package uk.co.norviria.pcitsabridge.model

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate
import kotlinx.datetime.Month

import uk.co.norviria.common.log.Log
import uk.co.norviria.pcitsabridge.data.BusinessType
import uk.co.norviria.pcitsabridge.data.FPAnnualAllowAndAdjust
import uk.co.norviria.pcitsabridge.data.FinalDeclarationObligations
import uk.co.norviria.pcitsabridge.data.HMRCAssist
import uk.co.norviria.pcitsabridge.data.SEAnnualAllowAndAdjust
import uk.co.norviria.pcitsabridge.data.TaxCalculations
import uk.co.norviria.pcitsabridge.data.UKPAnnualAllowAndAdjust
import uk.co.norviria.pcitsabridge.network.HMRCService
import uk.co.norviria.pcitsabridge.network.HmrcDataStructResult
import uk.co.norviria.pcitsabridge.settings.SettingsManager

/**
 * Holds the latest fetched HMRC data in private mutable flows. Every lateinit field must be
 * assigned before any method here runs, or access throws UninitializedPropertyAccessException.
 */
class AppModel {

    //  Private  ----------------------------------------------------------

    private lateinit var appModelScope: CoroutineScope
    private lateinit var settingsManager: SettingsManager
    private lateinit var ninoFlow: StateFlow<String>
    private lateinit var taxYearFlow: StateFlow<String>


    //  Other  -------------------------------------------------------------

    private lateinit var hmrcService: HMRCService
    /**
     * Null means nothing has been received, or nothing was found for the current business.
     */
    private lateinit var _finalObligationsFlow: MutableStateFlow<FinalDeclarationObligations?>
    private lateinit var _seAAAFlow: MutableStateFlow<SEAnnualAllowAndAdjust?>
    private lateinit var _ukpAAAFlow: MutableStateFlow<UKPAnnualAllowAndAdjust?>
    private lateinit var _fpAAAFlow: MutableStateFlow<FPAnnualAllowAndAdjust?>
    private lateinit var _hmrcAssistFlow: MutableStateFlow<Pair<TaxCalculations.Calculation, HMRCAssist>?>


    suspend fun getAnnualAdjustAndAllow(businessId: String) {

        val tag = "getAnnualAdjustAndAllow"

        // NINO and tax year are read once, so a change made while the request is suspended does
        // not affect this call.
        val nino = ninoFlow.value
        val taxYear = taxYearFlow.value

        val businessType = getBusinessType(businessId)

        // One particular NINO gets a type-specific testScenario; every other NINO uses "STATEFUL".
        val result: HmrcDataStructResult =
            if (businessType == BusinessType.SELF_EMPLOYMENT) {
                hmrcService.getSEAnnualAllowAndAdjust(
                    nino,
                    businessId,
                    taxYear,
                    testScenario = if (nino == "XT342393B") "SELF-EMPLOYMENT" else "STATEFUL"
                )
            }
            else if (businessType == BusinessType.UK_PROPERTY) {
                hmrcService.getUKPAnnualAllowAndAdjust(
                    nino,
                    businessId,
                    taxYear,
                    testScenario = if (nino == "XT342393B") "UK_PROPERTY" else "STATEFUL"
                )
            }
            else if (businessType == BusinessType.FOREIGN_PROPERTY) {
                hmrcService.getFPAnnualAllowAndAdjust(
                    nino,
                    businessId,
                    taxYear,
                    testScenario = if (nino == "XT342393B") "FOREIGN_PROPERTY" else "STATEFUL"
                )
            }
            else {
                // An unrecognised business type becomes a Failure, so the user is warned through
                // the Failure branch below without any request being made.
                HmrcDataStructResult.Failure(Exception("Invalid business type"))
            }

        when (result) {
            is HmrcDataStructResult.Success -> {
                Log.i("Received AAA for $businessId and $taxYear")
                when (getBusinessType(businessId)) {
                    BusinessType.SELF_EMPLOYMENT -> {
                        _seAAAFlow.value = SEAnnualAllowAndAdjust(result.dataStruct)
                    }

                    BusinessType.UK_PROPERTY -> {
                        _ukpAAAFlow.value = UKPAnnualAllowAndAdjust(result.dataStruct)
                    }

                    BusinessType.FOREIGN_PROPERTY -> {
                        _fpAAAFlow.value = FPAnnualAllowAndAdjust(result.dataStruct)
                    }

                    null -> {
                        postWarningMessage("Invalid business type for ${businessId} in ${taxYear}")
                    }
                }
            }

            is HmrcDataStructResult.NotAuthorized -> {
                postWarningMessage("Not authorized to access ITSA service for ${nino}")
            }

            is HmrcDataStructResult.NotFound -> {
                // Clearing the matching flow to null lets observers see "no submission" instead of
                // a value left over from an earlier fetch.
                Log.i("No AAA Submissions have been made for $businessId in $taxYear")
                when (getBusinessType(businessId)) {
                    BusinessType.SELF_EMPLOYMENT -> {
                        _seAAAFlow.value = null
                    }

                    BusinessType.UK_PROPERTY -> {
                        _ukpAAAFlow.value = null
                    }

                    BusinessType.FOREIGN_PROPERTY -> {
                        _fpAAAFlow.value = null
                    }

                    null -> {
                        postWarningMessage("Invalid business type for ${businessId} in ${taxYear}")
                    }
                }
            }

            is HmrcDataStructResult.Failure -> {
                postWarningMessage("Failed to $tag for ${nino} and $taxYear: ${result.error.message}")
            }
        }

    } // getAnnualAdjustAndAllow ----------------------------------------------------------------------------------------


    suspend fun getFinalObligations() {

        val tag = "getFinalObligations"

        val nino = settingsManager.ninoFlow.value
        val testScenario = if (nino == "XT342393B") "MULTIPLE" else "DEFAULT"

        // A blank NINO stops the call here, before any request goes to HMRC.
        if (nino.isBlank()) {
            postWarningMessage("No NINO, cannot $tag.")
            return
        }

        val result = hmrcService.getFinalDeclarationObligations(nino, testScenario = testScenario)

        // In test mode the received obligations are not published. One synthetic open obligation
        // built from the selected tax year is published instead.
        result.onSuccess { finalObs ->
            if (isTestMode) {
                val taxYear = taxYearFlow.value
                // A tax year shorter than four characters leaves the flow unchanged in test mode.
                if (taxYear.length >= 4) {

                    val startYear = taxYear.substring(0, 4).toInt()

                    val periodStart = LocalDate(startYear, Month.APRIL, 6)
                    val periodEnd = LocalDate(startYear + 1, Month.APRIL, 5)

                    // Worked example: taxYear "2024-25" gives start year 2024, so the period runs
                    // 2024-04-06 to 2025-04-05 and is due 2026-01-31.
                    val dueDate = LocalDate(year = startYear + 2, month = Month.JANUARY, day =  31)

                    val testObligationDetail = FinalDeclarationObligations(
                        obligations = listOf(
                            FinalDeclarationObligations.Obligation(
                                periodStartDate = periodStart.toString(),
                                periodEndDate = periodEnd.toString(),
                                dueDate = dueDate.toString(),
                                status = "open"
                            )
                        )
                    )

                    _finalObligationsFlow.value = testObligationDetail
                }
            } else {
                Log.i("Received final declaration obligations: $finalObs")
                _finalObligationsFlow.value = finalObs
            }
        }

        result.onFailure { e ->
            postWarningMessage("Failed to $tag: ${e.message}")
        }

    } // getFinalObligations ----------------------------------------------------------------------------------------------



    /**
     * Returns at once. The result arrives later on _hmrcAssistFlow, paired with the calculation it
     * was requested for.
     */
    fun getHmrcAssistMessages(ac: ActiveAccount, calculation: TaxCalculations.Calculation) {

        val tag = "getHmrcAssistMessages"

        appModelScope.launch {

            val hmrcAssistMessages = hmrcService.getHmrcAssistMessages(ac.nino, ac.taxYear, calculation.calculationId)

            hmrcAssistMessages.onSuccess { r ->
                val hmrcAssist: HMRCAssist = r
                Log.i("Received HMRC Assist message ${hmrcAssist.reportId}")
                _hmrcAssistFlow.value = Pair(calculation, hmrcAssist)
            }

            hmrcAssistMessages.onFailure { e ->
                if (e?.message != null && e.message!!.contains("INVALID_SCOPE")) {
                    startupModel.resetHmrcTokens()
                    postWarningMessage("Please re-grant HMRC authority to get access to HMRC Assist facility.")
                }
                else {
                    postWarningMessage("Failed to $tag: ${e.message}")
                }
            }

        }

    } //----------------------------------------------------------------------------------------------------------------


}

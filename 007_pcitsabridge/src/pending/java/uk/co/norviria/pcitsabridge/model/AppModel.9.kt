package uk.co.norviria.pcitsabridge.model

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import uk.co.norviria.common.log.Log
import uk.co.norviria.pcitsabridge.data.IndividualCalculation
import uk.co.norviria.pcitsabridge.data.TaxCalculations
import uk.co.norviria.pcitsabridge.data.getItsaSignupDetails
import uk.co.norviria.pcitsabridge.network.HMRCService
import uk.co.norviria.util.PeriodUtil
import kotlin.time.Duration.Companion.seconds

class AppModel(
    private val appModelScope: CoroutineScope,
    private val activeAccountFlow: StateFlow<ActiveAccount?>,
    private val hmrcService: HMRCService,
) {
    /**
     * Null means not yet loaded or currently being refreshed.
     */
    private val _taxCalculationsFlow = MutableStateFlow<TaxCalculations?>(null)
    /**
     * With no replay, an ID emitted while nothing is collecting is dropped rather than buffered.
     */
    private val _taxCalculationIdFlow = MutableSharedFlow<String>()
    private val _taxIndividualCalculationFlow = MutableStateFlow<IndividualCalculation?>(null)

    /**
     * Trigger a tax calculation and then refresh the list of tax calculations.
     *
     * @param ac ActiveAccount with nino etc for the request
     * @param calculationType String type of calculation to request
     */
    fun triggerTaxCalculation(ac: ActiveAccount, calculationType: String) {
        val tag = "triggerTaxCalculation"
        appModelScope.launch {
            val result =
                hmrcService.triggerTaxCalculation(ac.nino, ac.taxYear, calculationType)
            result.onSuccess {
                Log.i("Received tax calculation ID $it")
                _taxCalculationIdFlow.emit(it)
                if (isTestMode()) {
                    // In test mode the synthesised entry is appended only when a list is already
                    // loaded; if the flow holds null, nothing is added.
                    _taxCalculationsFlow.value?.calculations?.let { c ->
                        // Synthesize a tax calculation result
                        val (tys, tye) = PeriodUtil.datesFromTaxYear(ac.taxYear, true)
                        // A fixed total of 123.45 and status PROCESSED let the list show a
                        // complete row without calling the service.
                        _taxCalculationsFlow.value = TaxCalculations(
                            calculations = c + TaxCalculations.Calculation(
                                calculationId = it,
                                requestedDateTime = PeriodUtil.isoDateTimeNow(),
                                calculationType = calculationType,
                                calculationMode = "attended",
                                status = "PROCESSED",
                                totalIncomeTaxAndNicsDue = 123.45,
                                taxYearStart = PeriodUtil.isoDate(tys),
                                taxYearEnd = PeriodUtil.isoDate(tye)
                            )
                        )
                    }
                } else {
                    // Wait a bit for the new calculation to be triggered on HMRC end
                    delay(5.seconds)
                    // see if its there
                    getTaxCalculations(ac.nino, ac.taxYear)
                }
            }
            // A failed trigger leaves both lists unchanged and only posts a warning.
            result.onFailure {
                postWarningMessage("Failed to $tag: ${it.message}")
            }
        }
    }


    /**
     * Retrieve all the current Tax Calculations for the nino in the tax-year.
     *
     * @param nino The National Insurance number as String
     * @param taxYear as String
     */
    suspend fun getTaxCalculations(nino: String, taxYear: String) {
        val tag = "getTaxCalculations"
        // Cleared first so observers see null while fetching. It stays null when the agent is not
        // authorised, the NINO is blank or the request fails.
        _taxCalculationsFlow.value = null
        val clientPcitsa =
            activeAccountFlow.value?.client?.let { getItsaSignupDetails(it) }
        val isAuthorised = if (clientPcitsa != null) {
            // Only a "main" agent may fetch; any other agent_type is refused.
            clientPcitsa.agent_type == "main"
        } else {
            // No ITSA signup details, treated as authorised
            true
        }
        if (!isAuthorised) {
            Log.i { "Supporting agent not authorised to get Tax Calculations" }
            return
        }
        val testScenario = null
        if (nino.isNotBlank()) {
            val result = hmrcService.getTaxCalculations(nino, taxYear, testScenario = testScenario)
            result.onSuccess { taxCalcs ->
                Log.i("Received tax calculations")
                _taxCalculationsFlow.value = taxCalcs
            }
            result.onFailure { error ->
                postWarningMessage("Failed to $tag: ${error.message}")
            }
        } else {
            postWarningMessage("No NINO, cannot $tag.")
        }
    }

    /**
     * Retrieve the Individual Tax Calculation for the supplied ID the nino and tax-year.
     *
     * @param ac Active Account with nino etc
     * @param calculation Calculation from the taxCalculationsFlow
     */
    fun getTaxIndividualCalculation(ac: ActiveAccount, calculation: TaxCalculations.Calculation) {
        val tag = "getTaxIndividualCalculation"
        // Cleared before the NINO check, so a stale detail never stays on screen after a refused
        // request.
        _taxIndividualCalculationFlow.value = null
        if (ac.nino.isBlank()) {
            postWarningMessage("No NINO, cannot $tag.")
            return
        }
        // Pick a test scenario when in test mode
        val scenario = if (!isTestMode()) {
            null // live run, no scenario
        } else if (calculation.calculationId.endsWith("2")) {
            "ERROR_MESSAGES_EXIST"
        } else if (calculation.calculationId.endsWith("3")) {
            "UK_MULTIPLE_INCOMES_EXAMPLE"
        } else if (calculation.calculationId.endsWith("4")) {
            "UK_PROP_DIVIDENDS_EXAMPLE"
        } else if (calculation.calculationId.endsWith("5")) {
            "UK_PROP_GIFTAID_EXAMPLE"
        } else {
            // Any ID not ending in 2 to 5 gets a random pick on every call, so reopening the same
            // calculation can return different data. A null pick sends no scenario.
            listOf(
                null, // null is also an option
                "UK_PROP_SAVINGS_EXAMPLE",
                "UK_SE_GIFTAID_EXAMPLE",
                "UK_SE_SAVINGS_EXAMPLE",
                "SCOT_SE_DIVIDENDS_EXAMPLE",
            ).random()
        }
        // The scenario is fixed before launch, so the request uses the value chosen at call time.
        appModelScope.launch {
            val result =
                hmrcService.getTaxIndividualCalculation(
                    ac.nino,
                    ac.taxYear,
                    calculation.calculationId,
                    testScenario = scenario
                )
            result.onSuccess { tic ->
                Log.i("Received tax individual calculation")
                _taxIndividualCalculationFlow.value = tic
            }
            result.onFailure { error ->
                postWarningMessage("Failed to $tag: ${error.message}")
            }
        }
    }

    /**
     * Clear the currently selected Individual Tax Calculation
     */
    fun clearSelectedTaxCalculation() {
        _taxIndividualCalculationFlow.value = null
    }
}

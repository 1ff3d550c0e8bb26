/*
 * Loads the newly active account's income tax and VAT data into the shared app model once the
 * account's access scope allows it. The account and scope arrive together as a pair. Income tax
 * work runs only when the account has a NINO and its ITSA status names a mandated or voluntary
 * entry. Otherwise the loading state is set to loaded directly. The VAT flows are then reset and
 * either filled with empty values or loaded from the network when a VRN is present.
 */
package uk.co.norviria.pcitsabridge.model

import kotlinx.coroutines.coroutineScope
import uk.co.norviria.common.log.Log
import uk.co.norviria.pcitsabridge.data.IndividualItsaStatus
import uk.co.norviria.pcitsabridge.data.VatCustomerInfo
import uk.co.norviria.pcitsabridge.data.VatLiabilities
import uk.co.norviria.pcitsabridge.data.VatObligations
import uk.co.norviria.pcitsabridge.data.VatPayments
import uk.co.norviria.pcitsabridge.data.VatPenalties
import uk.co.norviria.pcitsabridge.network.HmrcAccessScope
import uk.co.norviria.pcitsabridge.settings.SettingsManager

internal class AccountInitializer(private val appModel: AppModel) {

    suspend operator fun invoke(pair: Pair<ActiveAccount?, HmrcAccessScope>) {
        val ac = pair.first
        val access = pair.second
        Log.i { "Active account is now ${ac?.name} with access $access"}
        // A null account or a blank name returns before any flow is touched.
        if (ac == null || ac.name.isBlank()) return
        // An account that still needs a grant for this scope loads nothing, and the loading state
        // is left unchanged.
        if (ac.requiresGrant(access)) return

        if (ac.isAgent) Log.i { "Initializing client account ${ac.client?.name ?: "none"} for agent ${ac.topLevelAccount.name}" } else Log.i { "Initializing account details for ${ac.topLevelAccount.name}"}
        val nino = ac.nino
        // Nested statuses are flattened into one string joined by ", ", so statuses "MTD Mandated"
        // and "Annual" give "MTD Mandated, Annual". Missing data gives "".
        val itsaStatus = appModel.startupModel.individualItsaStatusFlow.value?.getOrNull()?.statusList
            ?.joinToString { it.itsaStatusDetails?.joinToString { it.status } ?: "" } ?: ""

        // The ITSA check is a substring test, so one mandated or voluntary entry among several
        // statuses is enough to load income tax data.
        when {
            nino.isBlank() -> {
                appModel._loadingStateFlow.value = AppModel.LoadingState.LOADED
            }
            // Not signed up for MTD ITSA: warn and skip the income tax data
            !listOf("MTD Mandated", "MTD Voluntary").any { itsaStatus.contains(it) } -> {
                Log.i { "${ac.name} has MTD ITSA status $itsaStatus for ${ac.nino}" }
                if (!appModel.isTestMode()) {
                    appModel.postAlertMessage("${ac.name} (${ac.nino}) status '$itsaStatus' is not signed up for MTD ITSA!\n\nYou will need to sign up before the App can access Income Tax data\n\n" +
                        "https://www.gov.uk/guidance/sign-up-for-making-tax-digital-for-income-tax")
                }
                appModel._loadingStateFlow.value = AppModel.LoadingState.LOADED
            }
            else -> {
                // Summaries are fetched only when none are cached. A failure only posts a warning,
                // and loading carries on.
                if (appModel.businessSummariesFlow.value == null) {
                    appModel.getBusinessSummariesList(nino).onFailure { appModel.postWarningMessage("Failed 2: ${it.message}") }
                }
                val testScenario = "CUMULATIVE"
                appModel.getIncomeAndExpendObligations(nino, testScenario).onFailure { appModel.postWarningMessage("Failed 3: ${it.message}") }
                appModel.getFinalObligations()
                // Clearing the calculations first keeps observers from showing the previous
                // account's results while the new ones load.
                appModel._taxCalculationsFlow.value = null
                Log.i { "Initializing TAX calc details for ${ac.name} and NI ${nino}"}
                // coroutineScope waits for all work launched inside loadTaxCalculations to finish
                // before the VAT steps start.
                coroutineScope { appModel.loadTaxCalculations(nino, ac) }
            }
        }
        // The VAT flows are reset for every account that gets past the early returns, so an
        // account with a blank VRN leaves them null.
        appModel.startupModel._vatCustomerInfoFlow.value = null
        appModel._vatObligationsFlow.value = null
        appModel._vatPaymentsFlow.value = null
        appModel._vatLiabilitiesFlow.value = null
        appModel._vatPenaltiesFlow.value = null
        val vrn = ac.vrn
        if (vrn.isNotBlank()) {
            Log.i { "Initializing VAT details for ${ac.name} and VRN $vrn" }
            // When this settings flag is set, the VAT flows receive empty values instead of
            // network calls.
            if (SettingsManager.WAITING_FOR_HMRC) {
                appModel.startupModel._vatCustomerInfoFlow.value = VatCustomerInfo(VatCustomerInfo.CustomerDetails(
                    "2026-04-01"))
                appModel._vatObligationsFlow.value = VatObligations(listOf())
                appModel._vatPaymentsFlow.value = VatPayments(listOf())
                appModel._vatLiabilitiesFlow.value = VatLiabilities(listOf())
                appModel._vatPenaltiesFlow.value = VatPenalties()
            } else {
                coroutineScope { appModel.loadVatData(ac, vrn) }
            }
        }
    }
}

/*
 * Resets and reloads the model's tax data for the account that has just become active, given the
 * account, its access scope and its income tax status as one nested pair. Work proceeds only when
 * access is settled (a failure message exists or no grant is needed) and either the account has no
 * NINO or a status string exists. Income tax data loads only with a NINO and VAT data only with a
 * VRN. Each launcher runs inside coroutineScope, which waits for whatever is launched into it.
 */
package uk.co.norviria.pcitsabridge.model

import kotlinx.coroutines.coroutineScope

import uk.co.norviria.common.log.Log
import uk.co.norviria.pcitsabridge.data.IndividualItsaStatus
import uk.co.norviria.pcitsabridge.network.HmrcAccessScope

internal class AccountInitialiser(private val model: AppModel) {

    suspend fun initialise(details: Pair<ActiveAccount?, Pair<HmrcAccessScope?, IndividualItsaStatus?>>) {
        val ac = details.first;
        val access = details.second.first;
        val itsaStatus = details.second.second

        val failureMessage = access?.failureMessage
        // Detail statuses are comma-joined per entry. With no status object or list, the access
        // failure message is used instead, so null means neither source gave text.
        val statusStr = itsaStatus?.statusList?.joinToString { it.itsaStatusDetails?.joinToString { status -> status.status} ?: "" } ?: failureMessage
        Log.i { "Active account is now ${ac?.name} with access $access and itsaStatus $statusStr" }

        if (ac == null || ac.name.isBlank()) {
            return
        }
        if (
            (!failureMessage.isNullOrEmpty() || !ac.requiresGrant(access))
            &&
            (ac.nino.isBlank() || statusStr != null)
        ) {
            if (ac.isAgent) {
                val name = ac.client?.name  ?: "none"
                Log.i("Initializing client account $name for agent ${ac.topLevelAccount.name}")
            } else {
                Log.i("Initializing account details for ${ac.topLevelAccount.name}")
            }

            val nino = ac.nino
            if (nino.isNotBlank() && statusStr != null) {
                // A 403 is treated as the NINO not being signed up, so loading ends without
                // fetching any income tax data.
                if (failureMessage != null && failureMessage.contains("403 Forbidden")) {
                    Log.i { "${ac.name} is forbidden to access for ${ac.nino}" }
                    // Test mode suppresses only the alert; loading is still marked LOADED.
                    if (!model.isTestMode()) {
                        model.postAlertMessage("${ac.name} (${ac.nino}) does not appear to be signed up for MTD ITSA!\n\nThis is separate to granting HMRC authority to 100PcMTD.\n\nYou need to sign up to MTD with HMRC before the 100PcMTD can access Income Tax data\n\nhttps://www.gov.uk/guidance/sign-up-for-making-tax-digital-for-income-tax")
                    }
                    model._loadingStateFlow.value = AppModel.LoadingState.LOADED
                } else {
                    // Summaries are fetched only while the flow is still null, and a failure only
                    // posts a warning.
                    if (model.businessSummariesFlow.value == null) {
                        model.getBusinessSummariesList(nino)
                            .onFailure { e ->
                                model.postWarningMessage("Failed 2: ${e.message}")
                            }
                    }
                    val testScenario: String? = "CUMULATIVE"
                    model.getIncomeAndExpendObligations(nino, testScenario)
                        .onFailure { e ->
                            model.postWarningMessage("Failed 3: ${e.message}")
                        }

                    model.getFinalObligations()
                    // Cleared first so the previous account's calculations do not stay in the flow
                    // while new ones load.
                    model._taxCalculationsFlow.value = null
                    Log.i("Initializing TAX calc details for ${ac.name} and NI ${nino}")
                    coroutineScope { TaxCalculationsLauncher(model, nino, ac).launchIn(this) }
                }
            } else {
                model._loadingStateFlow.value = AppModel.LoadingState.LOADED
            }

            // Cleared for every initialised account, even one without a VRN, so no earlier
            // account's VAT data remains.
            model.startupModel._vatCustomerInfoFlow.value = null
            model._vatObligationsFlow.value = null
            model._vatPaymentsFlow.value = null
            model._vatLiabilitiesFlow.value = null
            model._vatPenaltiesFlow.value = null

            val vrn = ac.vrn
            if (vrn.isNotBlank()) {
                Log.i("Initializing VAT details for ${ac.name} and VRN ${vrn}")
                coroutineScope { VatDataLauncher(model, vrn).launchIn(this) }
            }
        }
    }

}

/*
 * Event handlers that turn screen actions into calls on AppModel, or on its startupModel and
 * settingsManager, and update the Compose state the screens hold. Several handlers change local
 * state first and then call the model, for example hiding a dialog or clearing process data before
 * the model's submission result is cleared. The agent and test-mode invitation handlers act only
 * when an active account is set. The last function is a composable button that clears cached VAT
 * financial details.
 */
package uk.co.norviria.pcitsabridge.ui

import SelbeVan.AccountSettings
import SelbeVan.AgentSettings
import SelbeVan.ClientSettings
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import uk.co.norviria.pcitsabridge.data.FPPeriodSubmission
import uk.co.norviria.pcitsabridge.data.IEReturnProcessData
import uk.co.norviria.pcitsabridge.data.VatReturn
import uk.co.norviria.pcitsabridge.model.ActiveAccount
import uk.co.norviria.pcitsabridge.model.AppModel

/**
 * Sets allowUpdateOld to false first, then stores the new foreign property period submission under
 * the NINO and business id taken from the process data.
 */
fun onForeignPropPeriodSubmitted(appModel: AppModel, ieReturnData: IEReturnProcessData, allowUpdateOld: MutableState<Boolean>, newFPPeriodSubmission: FPPeriodSubmission) {
    allowUpdateOld.value = false
    appModel.putForeignPropPeriodSubmission(
        nino = ieReturnData.nino,
        businessId = ieReturnData.businessSummary.businessId,
        fpPeriodSubmission = newFPPeriodSubmission
    )
}

/**
 * Sets the screen's process data to null before clearing the model's submission result.
 */
fun onSubmissionResultCleared(appModel: AppModel, ieReturnProcessData: MutableState<IEReturnProcessData?>) {
    ieReturnProcessData.value = null
    appModel.clearSubmissionResult()
}

/**
 * Does nothing when no account is active; the account is only checked for null and is not passed
 * to the model.
 */
fun onAgentDeletesInvitation(activeAccount: State<ActiveAccount?>, appModel: AppModel, agent: AgentSettings, inviteId: String) {
    activeAccount.value?.let { account ->
        appModel.agentDeletesInvitationById(
            agent = agent,
            inviteId = inviteId
        )
    }
}

/**
 * Skipped entirely when no account is active.
 */
fun onAgentDeauthorisesClient(activeAccount: State<ActiveAccount?>, client: ClientSettings, appModel: AppModel, agent: AgentSettings, service: String) {
    activeAccount.value?.let { account ->
        // The client identifier depends on the service: NINO for income tax, VRN for VAT
        val clientId = if (service == "MTD-IT") client.nino else if (service == "MTD-VAT") client.vrn else ""
        // Any service other than "MTD-IT" or "MTD-VAT" gives an empty clientId, which is still
        // sent; for example "MTD-VAT" sends client.vrn.
        appModel.agentDeauthorisesClient(
            service = service,
            agent = agent,
            clientId = clientId
        )
    }
}

/**
 * The invitation response is sent only while an account is active.
 */
fun onTestModeInviteResponded(activeAccount: State<ActiveAccount?>, appModel: AppModel, inviteId: String, accepted: Boolean) {
    activeAccount.value?.let { account ->
        appModel.actionTestModeInviteResponse(inviteId, accepted)
    }
}

/**
 * The test-mode flag is read from the model each time a client is added.
 */
fun onAddClientForAgent(appModel: AppModel, clientSettings: ClientSettings) {
    appModel.addClientForAgent(
        newClient = clientSettings,
        testMode = appModel.isTestMode()
    )
}

fun onRemoveClientFromAvailable(appModel: AppModel, clientSettings: ClientSettings) {
    appModel.settingsManager.removeClientFromAvailable(clientSettings)
}

fun onSelectClientAccount(appModel: AppModel, clientSettings: ClientSettings) {
    appModel.selectActiveClientAccount(clientSettings.name)
}

/**
 * The client is made the active client account by name before the manage dialog is shown.
 */
fun onManageClientAccountSelected(appModel: AppModel, showManageClientAccountDialog: MutableState<Boolean>, clientSettings: ClientSettings) {
    appModel.selectActiveClientAccount(clientSettings.name)
    showManageClientAccountDialog.value = true
}

fun onDeleteAccount(appModel: AppModel, accountName: String) {
    appModel.startupModel.deleteAccount(accountName)
}

/**
 * The dialog is hidden after the account is selected.
 */
fun onSelectAccount(appModel: AppModel, showSelectAccountDialog: MutableState<Boolean>, accountName: String) {
    appModel.selectAccount(accountName = accountName)
    showSelectAccountDialog.value = false
}

fun onAddAccount(appModel: AppModel, account: AccountSettings) {
    appModel.startupModel.addAccount(account)
}

fun onServiceNamesChosen(scope: CoroutineScope, appModel: AppModel, serviceNames: List<String>) {
    // Returns at once; the test user is created in the given scope and stops if that scope is cancelled.
    scope.launch {
        TestUserCreator(
            appModel.startupModel,
            serviceNames
        ).createTestUser()
    }
}

/**
 * selectAccount is called with an empty name before configureTestMode runs.
 */
fun onTestModeConfigured(appModel: AppModel, enabled: Boolean) {
    appModel.selectAccount(accountName = "")
    appModel.startupModel.configureTestMode(enabled)
}

fun onVatReturnSubmitted(appModel: AppModel, vrn: String, newVatReturn: VatReturn) {
    appModel.postVatReturn(vrn, newVatReturn)
}

/**
 * Hides the dialog, then clears the model's submission result.
 */
fun onVatReturnDialogDismissed(appModel: AppModel, showVatReturnDialog: MutableState<Boolean>) {
    showVatReturnDialog.value = false
    appModel.clearSubmissionResult()
}

/**
 * Each click calls clearVatFinancialDetails on the model.
 */
@Composable
fun ClearVatButton(appModel: AppModel) {
    Button(onClick = {
        appModel.clearVatFinancialDetails()
    }) {
        Text("Delete all cached data")
    }
}

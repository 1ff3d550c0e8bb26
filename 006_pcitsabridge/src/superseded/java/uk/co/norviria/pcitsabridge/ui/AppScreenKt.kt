/*
 * Turns the app model's flows into Compose state, keeps the screen's local dialog and selection
 * state, and passes all of it to AppScreenContent. Toast messages from the startup model's shared
 * flow are collected into currentToast, exposed to descendants through LocalToastState, and
 * cleared by the remembered dismiss action. Several local states are keyed on the nino or the
 * active account's vrn, so they reset when that identity changes. Print requests go to the PDF
 * generator.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.ImageBitmap
import uk.co.norviria.pcitsabridge.model.AppMessage
import uk.co.norviria.pcitsabridge.model.AppModel
import uk.co.norviria.pcitsabridge.model.SubmissionProgress

// Sets up the state and effects for the screen and hands the layout to AppScreenContent.
@Composable
fun AppScreen(appModel: AppModel) {
    val alertMessages = appModel.alertMessages
    val nino = appModel.settingsManager.ninoFlow.collectAsState()
    // The initial Pending value, built with the model's test-mode flag, gives the first
    // composition a result before the flow emits.
    val result =
        appModel.submissionResultFlow.collectAsState(initial = SubmissionProgress.Pending(appModel.isTestMode))
    val appSettings = appModel.startupModel.settingsManager.appSettingsFlow.collectAsState()
    val activeAccount = appModel.activeAccountFlow.collectAsState()
    val availableAccounts = appModel.startupModel.settingsManager.availableAccountsFlow.collectAsState()
    val vatFinancialDetails = appModel.vatFinancialDetailFlow.collectAsState()
    val lossesAndClaims = appModel.lossesAndClaimsFlow.collectAsState()


    val ieReturnProcessData = remember { mutableStateOf<IEReturnProcessData?>(null) }
    val anualAdjustmentProcessData = remember { mutableStateOf<IApiOneDataItem.ApiBSReviewData?>(null) }
    val triggerSummaryData = remember { mutableStateOf<IDataItemListComponent.TriggerSummaryData?>(null) }
    // Keyed on nino.value, so a new nino discards this holder and the summary goes back to null;
    // the other nino-keyed flags and id below reset the same way.
    val showLossClaimBusinessSummary = remember(nino.value) { mutableStateOf<BusinessSummaryDetails?>(null) }
    val selectedBusinessTaxSummary = remember { mutableStateOf<BusinessSummaryDetails?>(null) }
    val selectedVatObligation = remember { mutableStateOf<VatObligationDetailData?>(null) }
    val isBsAdjustableSummaryDialogVisible = remember(nino.value) { mutableStateOf(false) }
    // Keyed on the active account's vrn, so switching to an account with a different vrn closes
    // the VAT return dialog.
    val showVatReturnDialog = remember(activeAccount.value?.vrn) { mutableStateOf(false) }

    val showSelectDataDialog = remember(nino.value) { mutableStateOf(false) }
    val managedPropertyId = remember(nino.value) { mutableStateOf("") }

    // Starts at null, so no data-source error is shown until the flow emits one.
    val dataError = appModel.dataSourceErrorFlow.collectAsState(initial = null)
    // Controls the visibility of the modal account selection dialog
    val showSelectAccountDialog = remember { mutableStateOf(false) }


    // If null, no message is shown.
    val currentToast = remember { mutableStateOf<AppMessage?>(null) }

    // Keeps the settings' client account mode in step with the account selection dialog.
    LaunchedEffect(showSelectAccountDialog.value) {
        // The effect restarts on every change of the flag, including the first composition, so the
        // client-account mode is set to false at startup.
        appModel.settingsManager.setManageClientAccountsMode(showSelectAccountDialog.value)
    }

    // An empty list does nothing; otherwise every image goes into one PDF with a fixed file name
    // for the current target platform.
    val doPrint: (List<ImageBitmap>) -> Unit = { images ->
        if (images.isNotEmpty()) {
            appModel.startupModel.pdfGenerator.generateAndLaunchPdf(
                images = images,
                fileName = "IE_Return_Data.pdf",
                targetPlatform = appModel.startupModel.targetPlatform
            )
        }
    }

    // LaunchedEffect to update the message state when a new event is received on the shared flow.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so one collector runs for as long as AppScreen stays composed; each new
        // message replaces the one currently held, even if it has not been dismissed.
        appModel.startupModel.toastMessageFlow.collect { appMessage ->
            currentToast.value = appMessage // Update the state holder on receipt
        }
    }


    // Remembered, so the same lambda instance is handed down on every recomposition; it only
    // clears the held message.
    val dismissToastAction = remember {
        {
            currentToast.value = null
        }
    }

    // Rebuilt on each recomposition from the current message, so readers of LocalToastState always
    // see the latest toast.
    val toastManagerProviderValue = ToastState(currentToast.value, dismissToastAction)

    CompositionLocalProvider(LocalToastState provides toastManagerProviderValue) {
        AppScreenContent(
            appModel = appModel,
            nino = nino,
            doPrint = doPrint,
            isBsAdjustableSummaryDialogVisible = isBsAdjustableSummaryDialogVisible,
            showVatReturnDialog = showVatReturnDialog,
            alertMessages = alertMessages,
            showSelectDataDialog = showSelectDataDialog,
            managedPropertyId = managedPropertyId,
            showLossClaimBusinessSummary = showLossClaimBusinessSummary,
            showSelectAccountDialog = showSelectAccountDialog,
            ieReturnProcessData = ieReturnProcessData,
            anualAdjustmentProcessData = anualAdjustmentProcessData,
            triggerSummaryData = triggerSummaryData,
            selectedBusinessTaxSummary = selectedBusinessTaxSummary,
            selectedVatObligation = selectedVatObligation,
            activeAccount = activeAccount,
            result = result,
            lossesAndClaims = lossesAndClaims,
            appSettings = appSettings,
            availableAccounts = availableAccounts,
            vatFinancialDetails = vatFinancialDetails,
            dataError = dataError,
            currentToast = currentToast
        )
    }
}

/*
 * Builds the app's root screen state and hands it to AppScreenContent. The app model's flows are
 * collected with collectAsState, and the selection and dialog state is held in remembered mutable
 * state. Some of that state is keyed to the NINO or the active account's VRN, so it resets when
 * either changes. Toast messages from the startup model's flow go into a single slot exposed
 * through LocalToastState, whose dismiss callback clears it.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import java.awt.image.BufferedImage
import uk.co.norviria.pcitsabridge.data.AAAProcessData
import uk.co.norviria.pcitsabridge.data.BSAdjustableSummaries
import uk.co.norviria.pcitsabridge.data.BusinessSummary
import uk.co.norviria.pcitsabridge.data.IEReturnProcessData
import uk.co.norviria.pcitsabridge.data.LossesAndClaims
import uk.co.norviria.pcitsabridge.data.VatObligations
import uk.co.norviria.pcitsabridge.model.AppMessage
import uk.co.norviria.pcitsabridge.model.AppModel
import uk.co.norviria.pcitsabridge.model.SubmissionProgress

@Composable
fun AppScreen(
    appModel: AppModel
) {
    val selectedMessages = appModel.alertMessages

    // The model's flows are collected as state before being displayed.
    val nino = appModel.settingsManager.ninoFlow.collectAsState(null)
    // Until the flow emits, progress shows as Pending, built with the model's current test-mode
    // flag.
    val summaryGenerationProgress = appModel.submissionResultFlow.collectAsState(SubmissionProgress.Pending(appModel.isTestMode()))
    val appSettings = appModel.startupModel.settingsManager.appSettingsFlow.collectAsState()
    val activeAccount = appModel.activeAccountFlow.collectAsState(null)
    val accounts = appModel.startupModel.settingsManager.availableAccountsFlow.collectAsState(null)
    val vatFinancialDetails = appModel.vatFinancialDetailFlow.collectAsState(null)
    val ieReturnProcessData = remember { mutableStateOf<IEReturnProcessData?>(null) }
    val aaaProcessData = remember { mutableStateOf<AAAProcessData?>(null) }
    val triggerSummaryProcessData = remember { mutableStateOf<AAAProcessData?>(null) }
    val selectedLAC = remember { mutableStateOf<LossesAndClaims?>(null) }
    // Keyed on the NINO: when it changes, remember drops this holder and creates a fresh null one,
    // so a summary picked for one taxpayer is not carried over to the next.
    val showLossClaimBusinessSummary = remember(nino.value) { mutableStateOf<BusinessSummary?>(null) }
    val selectedBSAdjustableSummary = remember { mutableStateOf<BSAdjustableSummaries.BusinessSourceSummary?>(null) }
    val selectedVatObligation = remember { mutableStateOf<VatObligations.VatObligation?>(null) }
    val showBSAdjustableSummaryDialog = remember(nino.value) { mutableStateOf(false) }
    // Keyed on the active account's VRN instead, so switching to an account with a different VRN
    // closes the VAT return dialog.
    val showVatReturnDialog = remember(activeAccount.value?.vrn) { mutableStateOf(false) }
    val showSelectDataDialog = remember(nino.value) { mutableStateOf(false) }
    val managePropertyId = remember (nino.value) { mutableStateOf("") }
    val invalidDataSourceError = appModel.dataSourceErrorFlow.collectAsState(null)

    // Dialogs.
    val showSelectAccountDialog = remember { mutableStateOf(false) }
    // These two flags have no key, so they keep their value when the NINO or account changes.
    val showManageClientAccountDialog = remember { mutableStateOf(false) }

    // Remembered against appModel so the same lambda instance goes down to the children on every
    // recomposition and is rebuilt only if the model changes.
    val doPrint = remember(appModel) {
        { data: List<BufferedImage> ->
             printPagesAction(appModel, data)
        }
    }

    /** Toast message currently shown, or null when none is shown. */
    val currentToast = remember { mutableStateOf<AppMessage?>(null) }

    // A Unit key starts collection once, when the screen enters composition, and it runs until the
    // screen leaves. Each emitted message replaces any toast already showing.
    LaunchedEffect(Unit) {
        appModel.startupModel.toastMessageFlow.collect { currentToast.value = it }
    }

    // A new ToastState is built on each recomposition from the current toast value, and its
    // dismiss callback empties the shared slot.
    CompositionLocalProvider(
        LocalToastState provides ToastState(currentToast.value) {
            currentToast.value = null
        }
    ) {
        // State holders are passed rather than their values, so the children read and write the
        // same state this screen owns.
        AppScreenContent(
            appModel,
            nino,
            doPrint,
            showBSAdjustableSummaryDialog,
            showVatReturnDialog,
            selectedMessages,
            showSelectDataDialog,
            managePropertyId,
            showLossClaimBusinessSummary,
            showSelectAccountDialog,
            ieReturnProcessData,
            aaaProcessData,
            triggerSummaryProcessData,
            selectedLAC,
            selectedBSAdjustableSummary,
            selectedVatObligation,
            activeAccount,
            summaryGenerationProgress,
            showManageClientAccountDialog,
            appSettings,
            accounts,
            vatFinancialDetails,
            invalidDataSourceError,
            currentToast,
        )
    }
}

package uk.co.norviria.pcitsabridge.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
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
    // Until the flow emits, progress shows as pending, carrying the model's test-mode flag.
    val summaryGenerationProgress = appModel.submissionResultFlow.collectAsState(SubmissionProgress.Pending(appModel.isTestMode))
    val appSettings = appModel.startupModel.settingsManager.appSettingsFlow.collectAsState(null)
    val activeAccount = appModel.activeAccountFlow.collectAsState(null)
    val accounts = appModel.startupModel.settingsManager.availableAccountsFlow.collectAsState(null)
    val vatFinancialDetails = appModel.vatFinancialDetailFlow.collectAsState(null)
    var showSelectedImpairmentReliefSummary by remember { mutableStateOf<WorkingsForImpairmentReliefReportData?>(null) }
    var showSelectedLossClaimAdjustableProfitSummary by remember { mutableStateOf<WorkingsForAdjustableSummaryReportData?>(null) }
    var showSelectedAmendAbroadSummary by remember { mutableStateOf<WorkingsForAmendmentReportData?>(null) }
    var selectedLAC by remember { mutableStateOf<Any?>(null) }
    // Keyed on the NINO, so switching to another NINO drops the selected business summary.
    var showLossClaimBusinessSummary by remember(nino.value) { mutableStateOf<BusinessSummary?>(null) }
    var selectedBSAdjustableSummary by remember { mutableStateOf<BSAdjustableSummary?>(null) }
    var selectedVatObligation by remember { mutableStateOf<Obligation?>(null) }
    var showBSAdjustableSummaryDialog by remember(nino.value) { mutableStateOf(false) }
    // Keyed on the active account's VRN, so changing accounts closes the VAT return dialog.
    var showVatReturnDialog by remember(activeAccount.value?.vrn) { mutableStateOf(false) }
    var showSelectDataDialog by remember(nino.value) { mutableStateOf(false) }
    // Also reset whenever the NINO changes; an empty string means no property is being managed.
    var managePropertyId by remember (nino.value) { mutableStateOf("") }
    val invalidDataSourceError = appModel.dataSourceErrorFlow.collectAsState(null)

    // Dialogs.
    var showSelectAccountDialog by remember { mutableStateOf(false) }
    var showManageClientAccountDialog by remember { mutableStateOf(false) }

    // Remembered per model, so the same print lambda is passed down on every recomposition.
    val doPrint = remember(appModel) {
        { data: List<*> ->
             handlePrintList(appModel, data)
        }
    }

    /** Toast message currently shown, or null when none is shown. */
    var currentToast by remember { mutableStateOf<AppMessage?>(null) }

    // Keyed on Unit, so the collector starts once and keeps running across recompositions; each
    // new toast replaces any toast still shown.
    LaunchedEffect(Unit) {
        appModel.startupModel.toastMessageFlow.collect { currentToast = it }
    }

    CompositionLocalProvider(
        LocalToastState provides ToastState(currentToast) {
            // Dismissing the toast clears it, so nothing is shown until the flow emits again.
            currentToast = null
        }
    ) {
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
            showSelectedImpairmentReliefSummary,
            showSelectedLossClaimAdjustableProfitSummary,
            showSelectedAmendAbroadSummary,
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

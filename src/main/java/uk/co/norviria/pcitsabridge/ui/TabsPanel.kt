/*
 * Builds the main window: a tab row and menu buttons across the top, a card holding the active
 * account body, and a set of dialogs composed after it. Most values come from AppModel flows
 * collected as Compose state, so each new emission recomposes the panel. A dialog opens either
 * from a remembered local flag (About, headers, ITSA status, adjustments) or from a nullable value
 * being non-null (password file, business detail, calculation, HMRC assist), and it closes when
 * that flag or value is cleared. The view mode, adjustments flag and business detail are passed as
 * MutableState objects so ActiveAccountBody can open dialogs owned here. TestApiViews draws one
 * test result as a title over a card coloured by its state.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import uk.co.norviria.pcitsabridge.data.AAAProcessData
import uk.co.norviria.pcitsabridge.data.BSAdjustableSummaries
import uk.co.norviria.pcitsabridge.data.BusinessDetail
import uk.co.norviria.pcitsabridge.data.BusinessSummary
import uk.co.norviria.pcitsabridge.data.HMRCAssist
import uk.co.norviria.pcitsabridge.data.IEReturnProcessData
import uk.co.norviria.pcitsabridge.data.IndividualCalculation
import uk.co.norviria.pcitsabridge.data.IndividualItsaStatus
import uk.co.norviria.pcitsabridge.data.LossesAndClaims
import uk.co.norviria.pcitsabridge.data.TaxCalculations
import uk.co.norviria.pcitsabridge.data.TaxLiabilityDataModel
import uk.co.norviria.pcitsabridge.data.VatObligations
import uk.co.norviria.pcitsabridge.model.ActiveAccount
import uk.co.norviria.pcitsabridge.model.AppModel
import uk.co.norviria.pcitsabridge.model.SubmissionProgress
import uk.co.norviria.pcitsabridge.settings.AboutDialog

@Composable
fun TabsPanel(
    appModel: AppModel,
    onSelectDataSource: () -> Unit,
    onManagePropertyDetails: (String) -> Unit,
    onManageAccountDetails: () -> Unit,
    onSelectIEReturn: (IEReturnProcessData) -> Unit,
    onSelectAllowAndAdjust: (AAAProcessData) -> Unit,
    onTriggerAdjustableSummary: (AAAProcessData) -> Unit,
    onCreateLossAndClaim: (BusinessSummary, LossesAndClaims?) -> Unit,
    onSelectBSAdjustableSummary: (BSAdjustableSummaries.BusinessSourceSummary) -> Unit,
    onSelectVatObligation: (VatObligations.VatObligation) -> Unit
) {
    val activeUser by appModel.activeUserFlow.collectAsState()
    val nino by appModel.ninoFlow.collectAsState()
    val taxYear by appModel.taxYearFlow.collectAsState()
    val loading by appModel.loadingStateFlow.collectAsState()
    val activeAccount by appModel.activeAccountFlow.collectAsState()
    val dataSourcePaths = appModel.dataSourcePathsFlow.collectAsState(emptyList())
    // When this pair is non-null, the HMRC assist dialog is composed further down; its second half
    // is the message that gets acknowledged on dismiss.
    val calculationsAssist: Pair<TaxCalculations.Calculation, HMRCAssist>? by appModel.hmrcAssistFlow.collectAsState()
    val taxCalculations by appModel.taxCalculationsFlow.collectAsState()
    val vatCustomerInformation by appModel.vatCustomerInfoFlow.collectAsState()
    val vatObligationDataModel by appModel.vatObligationsFlow.collectAsState()
    val vatPaymentDataModel by appModel.vatPaymentsFlow.collectAsState()
    val vatLiabilityDataModel by appModel.vatLiabilitiesFlow.collectAsState()
    val vatPenaltyDataModel by appModel.vatPenaltiesFlow.collectAsState()
    val vatFinalObligations by appModel.finalObligationsFlow.collectAsState()
    val isAllowanceAndAdjust by appModel.seAAAFlow.collectAsState()
    val ukpAllowanceAndAdjust  by appModel.ukpAAAFlow.collectAsState()
    val foreignPd by appModel.foreignPropertyDetailsFlow.collectAsState()
    val fpAllowanceAndAdjust by appModel.fpAAAFlow.collectAsState()

    var showAbout by remember { mutableStateOf(false) }
    var showFPHeaderResults by remember { mutableStateOf(false) }
    val tabTitles by appModel.tabTitlesFlow.collectAsState()
    val selectedTab by appModel.selectedTabFlow.collectAsState()
    // Reading .value directly still subscribes this composable, so a new emission recomposes it
    // just as the delegated reads above do.
    val lossesAndClaims: LossesAndClaims? = appModel.lossesAndClaimsFlow.collectAsState().value
    val taxLiabilityAdjustments = appModel.taxLiabilityAdjustmentsFlow.collectAsState().value
    val businessSourceSummaries = appModel.bsasFlow.collectAsState().value
    val itsaStatus  by appModel.startupModel.individualItsaStatusFlow.collectAsState()
    // An empty string means no file is waiting; any non-empty path opens the password dialog
    // below.
    var passwordProtectedFile by remember { mutableStateOf("") }
    // The model only tells of each password-protected file it meets; saving or ignoring clears the
    // name here, which dismisses the dialog.
    LaunchedEffect(appModel) {
        // Keyed on appModel, so collection restarts against a new model if a different one is
        // passed, and it stops when the panel leaves composition.
        appModel.sourceDataModel.passwordProtectedFileFlow.collect { passwordProtectedFile = it }
    }

    // The dialog stays up while a file path is pending. Saving a password or ignoring the file
    // clears the path and so dismisses the dialog. The password state lives inside this branch, so it is reset
    // each time the dialog closes.
    if (passwordProtectedFile.isNotEmpty()) {
    var password by remember { mutableStateOf("") }
    PasswordFileDialog(passwordProtectedFile,
            { enteredPassword ->
                password = enteredPassword
                // The path must be passed before it is cleared on the next line; clearing first
                // would hand an empty path to setExcelPassword.
                appModel.sourceDataModel.setExcelPassword(passwordProtectedFile, password)
                passwordProtectedFile = ""
            },
            {
                passwordProtectedFile = ""
            })
    }


    // Kept as a MutableState object rather than only delegated, so ActiveAccountBody can write to
    // it; a non-null value opens BusinessDetailDialog at the end.
    val businessDetailState = remember { mutableStateOf<BusinessDetail?>(null) }
    var businessDetail: BusinessDetail? by businessDetailState
    var showItsaStatus by remember { mutableStateOf(false) }
    // The flag alone does not draw the dialog: nothing shows until getOrNull yields a status, and
    // because the flag stays set, the dialog appears as soon as the status arrives.
    val isr: IndividualItsaStatus? = itsaStatus?.getOrNull()
    if (showItsaStatus && isr != null) {
            ItsaStatusDialog(
                nino, isr
            ) { showItsaStatus = false }
    } // end showITSAStatus
    // This Pending value, built with the current test mode, is shown until the flow first emits.
    val submissionProgress by appModel.submissionResultFlow.collectAsState(SubmissionProgress.Pending(appModel.isTestMode()))
    val showTaxAdjustmentsState = remember { mutableStateOf(false) }
    var showTaxAdjustments by showTaxAdjustmentsState
    val calculation: IndividualCalculation? by appModel.taxIndividualCalculationFlow.collectAsState()
    // indexOf gives -1 when the selected tab is not in the titles, for example titles [A, B] with
    // C selected, or an empty list; coerceAtLeast(0) turns that into 0 so PrimaryTabRow always
    // gets a non-negative index.
    val selectedTabIndex = tabTitles.indexOf(selectedTab).coerceAtLeast(0)
    // Passed as state plus a setter, so ActiveAccountBody both reads and changes the view mode
    // while this panel keeps it across recompositions.
    val viewModeState = remember{ mutableIntStateOf(0) }
    var viewMode by viewModeState
    val setViewMode : (Int) -> Unit = {
        viewMode = it
    }
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(color = MaterialTheme.colorScheme.surface),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // The weight lets the tab row take the width left over once the unweighted menu
            // buttons are measured.
            PrimaryTabRow(selectedTabIndex = selectedTabIndex, modifier = Modifier.weight(0.9f)) {
                tabTitles.forEach { item ->

                    Tab(selected = (item == selectedTab), onClick = {
                        appModel.selectTab(item)
                    }, text = { Text(item.toString()) })
                }
            }
            // The six callbacks are matched by position: ITSA status, reset tokens,
            // fraud-prevention headers, About and logout, in that order after the account.
            menuButtons(activeAccount, {
                // Nothing happens when there is no active account or it has no nino; otherwise the
                // status fetch starts before the flag is set, and the dialog waits for the result
                // as described above.
                activeAccount?.nino?.let {
                    appModel.getIndividualItsaStatus(it)
                    showItsaStatus = true
                }
            }, { appModel.startupModel.resetHmrcTokens() }, {
                showFPHeaderResults = true
            }, {
                showAbout = true
            }, {
                appModel.logout()
            })
        }
        Card(
            modifier = Modifier
                .fillMaxSize()
                .padding(4.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceDim)
        ) {
            // The account body is drawn at once; the business source summaries are handed on as
            // they load (null until then).
            businessSourceSummaries.let {
                Column {

                    ActiveAccountBody(appModel, activeAccount, it, viewModeState, setViewMode,
                        showTaxAdjustmentsState, businessDetailState, onSelectDataSource,
                        onManagePropertyDetails, onManageAccountDetails, onSelectIEReturn,
                        onSelectAllowAndAdjust, onTriggerAdjustableSummary, onCreateLossAndClaim,
                        onSelectBSAdjustableSummary, onSelectVatObligation)
                }
            }

        }

    }
    // Setting the shared state to null closes the dialog, and ActiveAccountBody sees the same
    // cleared value.
    businessDetail?.let {
        BusinessDetailDialog(it) {
            businessDetail = null
        }
    }

    // The dialog needs both a calculation and an active account; if either is null, it is not
    // composed.
    calculation?.let { taxCalc ->
        activeAccount?.let { ac ->
            IndividualTaxCalculationDialog(
                activeAccount = ac, isTestMode =  appModel.isTestMode(),
                submissionProgress = submissionProgress,
                individualTaxCalculation = taxCalc,
                { calculationId, calculationType ->
                    confirmTaxDeclaration(appModel, ac, calculationId, calculationType)
                },
                { images ->
                    showPrintPending(appModel, images)
                },
                {
                    // As for the adjustments dialog: the next dialog must not open showing this declaration's result.
                    appModel.clearSubmissionResult()
                    // Clearing the selected calculation makes the calculation flow null, which
                    // removes this dialog on the next recomposition.
                    appModel.clearSelectedTaxCalculation()
                }
            )
        }
    }
    calculationsAssist?.let { calcAssist ->
        activeAccount?.let { ac ->
            HMRCAssistDialog(ac, calcAssist, { images ->
                printImages(appModel, images)
            }) { appModel.acknowledgeHMRCAssistMessage(ac, calcAssist.second) }
        }

    }
    // Every remember below lives inside this branch, so its values start fresh each time the
    // adjustments dialog opens.
    if (showTaxAdjustments) {
        var allowUpdateOldData by remember { mutableStateOf(true) }
        val currentTaxYear by appModel.taxYearFlow.collectAsState()
        val dataSourceUpdate by appModel.sourceDataModel.dataSourcesUpdatedFlow.collectAsState(0L)
        var newTaxAdjustments: TaxLiabilityDataModel.TaxLiabilityAdjustments? by remember { mutableStateOf(null) }
        var submitAdjustments: TaxLiabilityDataModel.TaxLiabilityAdjustments? by remember { mutableStateOf(null) }
        var finishedSubmitting by remember { mutableStateOf(false) }
        // Generation starts straight away only when no stored adjustments exist; otherwise it
        // waits until the dialog's request callback sets this flag.
        var loadNewTaxAdjustments by remember { mutableStateOf(taxLiabilityAdjustments == null) }
        // Regenerate the adjustments from the data sources whenever they are updated
        if (loadNewTaxAdjustments && !finishedSubmitting) {
            // Keyed on the data-source update stamp (0 until the flow emits), so it re-runs each
            // time sources change; it is cancelled once the branch condition turns false, such as
            // after a submission.
            LaunchedEffect(dataSourceUpdate) {
                appModel.sourceDataModel.createTaxLiabilityAdjustments()
                    .onSuccess {
                        newTaxAdjustments = it
                    }.onFailure {
                        newTaxAdjustments = null
                        appModel.postAlertMessage("Failed to generate Tax Liability Adjustments data:\n${it.message}")
                    }
            }
        }
        // Track the stored adjustments until a submission has been made
        if (allowUpdateOldData) {
            // This assignment runs on every recomposition while tracking is allowed, so the dialog
            // follows the model's stored adjustments until a submit stops it.
            submitAdjustments = taxLiabilityAdjustments
        }
        // While the adjustments dialog is flagged open and no account is active, it is not shown,
        // but the About and headers dialogs below are still composed.
        val account = activeAccount
        // isAgent falls back to false when there is no active account.
        if (account != null) TaxLiabilityAdjustmentsDialog(account, appModel.isTestMode(), activeAccount?.isAgent ?: false,
            submitAdjustments,
            newTaxAdjustments,
            submissionProgress = submissionProgress,
            { },
            { updatedData ->
                allowUpdateOldData = false
                // Setting this also removes the regeneration effect above, so a later data-source
                // update cannot replace the data that was just submitted.
                finishedSubmitting = true
                appModel.postTaxLiabilityAdjustments(currentTaxYear, updatedData)
            },
            {
                loadNewTaxAdjustments = true
            },
            {
                // Deletion uses the NINO from ninoFlow together with the tax year collected inside
                // this dialog.
                appModel.deleteTaxLiabilityAdjustments(nino, currentTaxYear)
            },
            {
                // The submission result is cleared before closing, so a reopened dialog does not
                // start by showing the previous outcome.
                appModel.clearSubmissionResult()
                showTaxAdjustments = false
            }
        )
    }


    if (showAbout) {
        // This scope belongs to the About dialog's composition, so closing the dialog cancels a
        // zip job still running in it.
        val coroutineScope = rememberCoroutineScope()
        // The parent of the settings folder is passed as the folder the dialog shows.
        AboutDialog(appModel.settingsManager.settingsFolder.parent, {
            coroutineScope.launch {
                appModel.zipAppDataToDesktop()
            }
        }, {
            showAbout = false
        }) { appModel.postErrorMessage(it) }
    }
    if (showFPHeaderResults) {
        FPHeadersDialog(appModel) {
            showFPHeaderResults = false
        }
    }
}

@Composable
fun TestApiViews(item: TestApiResult) {
    Column {
        Text(item.item, fontWeight = FontWeight.Bold)
        // Success and Failed each map to a fixed dark card background, so the two outcomes can be
        // told apart at a glance.
        val stateColour = when (item.state) {
            is TestApiResult.State.Success -> Color(35, 42, 61, 255)
            is TestApiResult.State.Failed -> Color(56, 42, 43, 255)
        }
        Card(
            modifier = Modifier.fillMaxWidth(),
            elevation = CardDefaults.cardElevation(4.dp),
            colors = CardDefaults.outlinedCardColors(containerColor = stateColour)
        ) {
            // Lets the user select and copy the result text, which plain Text does not allow.
            SelectionContainer {
                Text(item.data)
            }
        }
    }
}

//.. TESTING
@Composable
fun TestApiFrame(items: List<TestApiResult>, mutableUIState: MutableUIState? = null) {

    val frameRef = remember { mutableStateOf(null) }
    // Keyed on the reference, so the effect re-runs whenever it changes and passes it to
    // allowScrollHome only when it is non-null and a UI state was given.
    LaunchedEffect(frameRef.value) {
        if (frameRef.value != null) {
            mutableUIState?.allowScrollHome(frameRef.value!!)
        }

    }
}

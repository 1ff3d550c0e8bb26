/*
 * Composes the screen body from state holders passed in by the caller: a tab panel whose callbacks
 * only write those holders, and a series of conditional blocks that each show a dialog while its
 * holder is set. Each flow block (allowances and adjustments, losses and claims, adjustable
 * summaries, period returns, VAT returns) collects the model's flows, picks a dialog by business
 * type where types differ, and launches loads in LaunchedEffect keyed on the data-source update
 * value. The dialogs get callbacks that call helper functions with the model. Closing a dialog
 * clears its holder, so the block leaves composition and its remembered state is dropped. The
 * blocks are checked independently, so more than one dialog can be composed at the same time.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateSet
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import uk.co.norviria.pcitsabridge.data.AAAProcessData
import uk.co.norviria.pcitsabridge.data.AccountSettings
import uk.co.norviria.pcitsabridge.data.AppSettings
import uk.co.norviria.pcitsabridge.data.BSAdjustableSummaries
import uk.co.norviria.pcitsabridge.data.BusinessSummary
import uk.co.norviria.pcitsabridge.data.BusinessType
import uk.co.norviria.pcitsabridge.data.FPAnnualAllowAndAdjust
import uk.co.norviria.pcitsabridge.data.FPBSAdjustments
import uk.co.norviria.pcitsabridge.data.FPPeriodSubmission
import uk.co.norviria.pcitsabridge.data.IEReturnProcessData
import uk.co.norviria.pcitsabridge.data.LossesAndClaims
import uk.co.norviria.pcitsabridge.data.SEAnnualAllowAndAdjust
import uk.co.norviria.pcitsabridge.data.SEBSAdjustments
import uk.co.norviria.pcitsabridge.data.SEPeriodSubmission
import uk.co.norviria.pcitsabridge.data.UKPAnnualAllowAndAdjust
import uk.co.norviria.pcitsabridge.data.UKPBSAdjustments
import uk.co.norviria.pcitsabridge.data.UKPPeriodSubmission
import uk.co.norviria.pcitsabridge.data.VatFinancialDetails
import uk.co.norviria.pcitsabridge.data.VatObligations
import uk.co.norviria.pcitsabridge.data.VatReturn
import uk.co.norviria.pcitsabridge.model.ActiveAccount
import uk.co.norviria.pcitsabridge.model.AppMessage
import uk.co.norviria.pcitsabridge.model.AppModel
import uk.co.norviria.pcitsabridge.model.SubmissionProgress

// This file shows the final part of the AppScreen composable: the content that
// lays out the dialogs, the business-type specific submission flows and the toast host.

@Composable
private fun AppScreenContent(
	appModel: AppModel,
	nino: State<String?>,
	doPrint: (data: String) -> Unit,
	showBSAdjustableSummaryDialog: MutableState<Boolean>,
	showVatReturnDialog: MutableState<Boolean>,
	alertMessages: SnapshotStateSet<String>,
	showSelectDataDialog: MutableState<Boolean>,
	managePropertyId: MutableState<String>,
	showLossClaimBusinessSummary: MutableState<BusinessSummary?>,
	showSelectAccountDialog: MutableState<Boolean>,
	ieReturnProcessData: MutableState<IEReturnProcessData?>,
	aaaProcessData: MutableState<AAAProcessData?>,
	triggerSummaryProcessData: MutableState<AAAProcessData?>,
	selectedBSAdjustableSummary: MutableState<BSAdjustableSummaries.BusinessSourceSummary?>,
	selectedVatObligation: MutableState<VatObligations.VatObligation?>,
	activeAccount: State<ActiveAccount?>,
	submissionProgress: State<SubmissionProgress?>,
	lossesAndClaim: State<LossesAndClaims?>,
	appSettings: State<AppSettings>,
	availableAccounts: State<List<AccountSettings>>,
	vatFinancialDetails: State<VatFinancialDetails?>,
	invalidDataSourceError: State<AppModel.SourceDataError?>,
	currentToast: MutableState<AppMessage?>,

) {
	// The tab panel does no work itself: each callback only writes one of the state holders, and
	// that write recomposes this function so the matching block below starts or stops showing.
	// setBsasDialog and showVatReturnDialog store the chosen item before raising the show flag, so
	// the dialog block finds the selection already set.
	Box(modifier = Modifier.fillMaxSize()) {
		TabsPanel(
			appModel = appModel,
			onSelectData = { showSelectDataDialog.value = true },
			managePropertyId = { managePropertyId.value = it },
			onSelectAccount = { showSelectAccountDialog.value = true },
			startIeProcess = { ieReturnProcessData.value = it },
			startAAA = { aaaProcessData.value = it },
			triggerSubmitAAA = { triggerSummaryProcessData.value = it },
			startLossClaim = { showLossClaimBusinessSummary.value = it },
			setBsasDialog = { selectedBSAdjustableSummary.value = it; showBSAdjustableSummaryDialog.value = true },
			showVatReturnDialog = { selectedVatObligation.value = it; showVatReturnDialog.value = true },
		)
	}

	// The annual allowance and adjustment flow is composed only while aaaProcessData holds a
	// value; setting it back to null drops this whole block, together with every value remembered
	// inside it.
	aaaProcessData.value?.let { pData ->
		val bizId = pData.businessSummary.businessId
		val taxYear = pData.taxYear
		// Remembered with the ids as keys, so the lambda is rebuilt when the business or tax year
		// changes, while nino is read through its State when the delete runs, so the latest value
		// is used.
		val onDeleteAAA : () -> Unit = remember(appModel, nino, bizId, taxYear) { {
			appModel.launchModelApi(false) { this.deleteBSAS(nino.value, bizId, taxYear) }
		} }
		// Clearing the process record closes the dialog by removing this block on the next
		// recomposition.
		val onCloseAAA : () -> Unit = remember(appModel) { {
			aaaProcessData.value = null
		} }

		// Shared by all three branches and handed to the change callbacks as a state; while it is
		// true, oldAAA is copied from the model flow on each recomposition, and once it is false
		// oldAAA keeps the last value copied.
		val allowUpdateOld = remember { mutableStateOf(true) }

		// The business type string picks the flow, the record types and the dialog; a type outside
		// the three handled branches only shows a placeholder text.
		when(BusinessType.find(pData.businessSummary.typeOfBusiness)) {
                BusinessType.SELF_EMPLOYMENT -> {
                    val aaaFlow = appModel.seAAAFlow.collectAsState()
					// Starts at 0 before the first emission; any new value changes the effect key
					// below and restarts the load.
					val dataSourceUpdate by appModel.sourceDataModel.dataSourcesUpdatedFlow.collectAsState(0L)
					var newAAA by remember { mutableStateOf<SEAnnualAllowAndAdjust?>(null) }
					var oldAAA by remember { mutableStateOf<SEAnnualAllowAndAdjust?>(null) }
					val readAAA = remember { mutableStateOf(false) }
					// remember keeps only the first value, so data is fetched straight away only
					// when the model had no stored allowances at first composition; otherwise it
					// waits until the dialog calls doGetData.
					var loadData by remember { mutableStateOf(aaaFlow.value == null) }
					// The effect is composed only while loading is wanted and nothing has been
					// read yet; once readAAA turns true it leaves composition and is cancelled,
					// and while it stays, a change of business id or data-source value restarts
					// it.
					if (loadData && !readAAA.value) LaunchedEffect(pData.businessSummary.businessId, dataSourceUpdate) {
						appSeSubmitAAA(appModel, pData) { newAAA = it }
					}
					// Copied during composition rather than collected, so the dialog sees the
					// stored record as of this recomposition.
					if (allowUpdateOld.value) oldAAA = aaaFlow.value
					ProcessSEAAADialog(
						currentAAA = pData,
						isTestMode = appModel.isTestMode(),
						isViaAgent = activeAccount.value?.isAgent() == true,
						readAnnualAllowAndAdjust = oldAAA,
						newAnnualAllowAndAdjust = newAAA,
						currentProgress = submissionProgress.value,
						doPrint = doPrint,
						doGetData = { loadData = true },
						deleteAAA = onDeleteAAA,
						callBack = { it -> appSeChanged(appModel, pData, allowUpdateOld, readAAA, nino, it) },
						close = onCloseAAA
					)
				}
                // Same steps as self employment, with the UK property flow, record type, submit
                // helper and dialog.
                BusinessType.UK_PROPERTY -> {
                    val aaaFlow = appModel.ukpAAAFlow.collectAsState()
					val dataSourceUpdate by appModel.sourceDataModel.dataSourcesUpdatedFlow.collectAsState(0L)
					var newAAA by remember { mutableStateOf<UKPAnnualAllowAndAdjust?>(null) }
					var oldAAA by remember { mutableStateOf<UKPAnnualAllowAndAdjust?>(null) }
					val readAAA = remember { mutableStateOf(false) }
					var loadData by remember { mutableStateOf(aaaFlow.value == null) }
					if (loadData && !readAAA.value) LaunchedEffect(pData.businessSummary.businessId, dataSourceUpdate) {
						appUkpSubmitAAA(appModel, pData) { newAAA = it }
					}
					if (allowUpdateOld.value) oldAAA = aaaFlow.value
					ProcessUKPAAADialog(
						currentAAA = pData,
						isTestMode = appModel.isTestMode(),
						isViaAgent = activeAccount.value?.isAgent() == true,
						readAnnualAllowAndAdjust = oldAAA,
						newAnnualAllowAndAdjust = newAAA,
						currentProgress = submissionProgress.value,
						doPrint = doPrint,
						doGetData = { loadData = true },
						deleteAAA = onDeleteAAA,
						callBack = { it -> appUkpChanged(appModel, pData, allowUpdateOld, readAAA, nino, it) },
						close = onCloseAAA
					)
				}
                // Same steps again, but the foreign property details flow is also collected and
                // passed to the dialog beside the two records.
                BusinessType.FOREIGN_PROPERTY -> {
                    val aaaFlow = appModel.fpAAAFlow.collectAsState()
					val fpDetailsFlow = appModel.foreignPropertyDetailsFlow.collectAsState()
					val dataSourceUpdate by appModel.sourceDataModel.dataSourcesUpdatedFlow.collectAsState(0L)
					var newAAA by remember { mutableStateOf<FPAnnualAllowAndAdjust?>(null) }
					var oldAAA by remember { mutableStateOf<FPAnnualAllowAndAdjust?>(null) }
					val readAAA = remember { mutableStateOf(false) }
					var loadData by remember { mutableStateOf(aaaFlow.value == null) }
					if (loadData && !readAAA.value) LaunchedEffect(pData.businessSummary.businessId, dataSourceUpdate) {
						appFpSubmitAAA(appModel, pData) { newAAA = it }
					}
					if (allowUpdateOld.value) oldAAA = aaaFlow.value
					ProcessFPAAADialog(
						currentAAA = pData,
						isTestMode = appModel.isTestMode(),
						isViaAgent = activeAccount.value?.isAgent() == true,
						readAnnualAllowAndAdjust = oldAAA,
						newAnnualAllowAndAdjust = newAAA,
						foreignPropertyDetails = fpDetailsFlow.value,
						currentProgress = submissionProgress.value,
						doPrint = doPrint,
						doGetData = { loadData = true },
						deleteAAA = onDeleteAAA,
						callBack = { it -> appFpChanged(appModel, pData, allowUpdateOld, readAAA, nino, it) },
						close = onCloseAAA
					)
				}
                else -> Text("Not yet implemented!")
			}
	}
	// The losses and claims flow shows while a business summary is set, with the same old and new
	// record handling as above and the model's losses state as the stored record.
	showLossClaimBusinessSummary.value?.let {bSummary ->
        val allowUpdateOld = remember { mutableStateOf(true) }
		// The tax year comes from the model's tax year flow rather than from a process record, so
		// delete and callback use the year current at recomposition.
		val taxYear by appModel.taxYearFlow.collectAsState()
		val dataSourceUpdate by appModel.sourceDataModel.dataSourcesUpdatedFlow.collectAsState(0L)

        var newAAA by remember { mutableStateOf<LossesAndClaims?>(null) }
        var oldAAA by remember { mutableStateOf<LossesAndClaims?>(null) }
        val readAAA = remember { mutableStateOf(false) }
        // Fetches straight away only when no losses and claims were held at first composition.
        var loadData by remember { mutableStateOf(lossesAndClaim.value == null) }
        // Keyed only on the data-source value, so a different business summary set while this
        // block stays composed does not restart the load.
        if (loadData && !readAAA.value) LaunchedEffect(dataSourceUpdate) {
            appLossSubmit(appModel, bSummary) { newAAA = it }
        }
        if (allowUpdateOld.value) oldAAA = lossesAndClaim.value
        // The trailing lambda is the dialog's close action.
        ProcessLossClaimDialog(
            bSummary = bSummary,
            taxYear = taxYear,
            isTestMode = appModel.isTestMode(),
            isViaAgent = activeAccount.value?.isAgent()?: false,
            readLossesAndClaims = oldAAA,
            newLossesAndClaims = newAAA,
            currentProgress = submissionProgress.value,
            doPrint = doPrint,
            doGetData = { loadData = true },
            deleteLossesAndClaims = {
                appModel.launchModelApi(false) { this.deleteLossesAndClaims(nino.value, bSummary.businessId, taxYear) }
            },
            callBack = { it -> appLossChanged(appModel, bSummary, allowUpdateOld, readAAA, taxYear, it) }
        ) {
            // Any pending dialog entry in the model is cancelled before the summary is cleared; ?.
            // skips the cancel when there is no entry.
            appModel.currentDialogEntry?.cancel()
            showLossClaimBusinessSummary.value = null
        }
	}

	// process data for triggering a submission
	triggerSummaryProcessData.value?.let { appModel.postTriggerAdjustableSummary(it); triggerSummaryProcessData.value = null }

	// The labelled run gives a return target, so an early return leaves only this adjustable
	// summary block and the dialogs after it still compose.
	if (showBSAdjustableSummaryDialog.value) run<Unit> bsas@{
		// All three process flows are collected on every pass, whichever business type is chosen
		// below.
		val bsasProcessFlow = appModel.seBSASProcessDataFlow.collectAsState()
		val ukBsasProcessFlow = appModel.ukpBSASProcessDataFlow.collectAsState()
        val fpBsasProcessFlow = appModel.fpBSASProcessDataFlow.collectAsState()
		val bsFlow = appModel.businessSourceFlow.collectAsState()
		val bsasSelected = selectedBSAdjustableSummary.value
		// Without a selected calculation nothing further in this block is composed
		val calc = bsasSelected?.calculationId ?: return@bsas
		// Shared by all branches and passed to the load helpers as a state; the dialog's
		// declareZeroAdjustments callback sets it true and requests a load in one step.
		val declareZeroAdjustments = remember { mutableStateOf(false) }
		// Finds the first business source whose summaries contain the selected calculation id;
		// with no match bs is null and a null type is looked up.
		val bs = bsFlow.value.values.find {
			it.summaries.any { sum -> sum.calculationId == calc }
		}
		val bizType = BusinessType.find(bs?.typeOfBusiness)
		when (bizType) {
			BusinessType.SELF_EMPLOYMENT -> {
				val bsasProcess = bsasProcessFlow.value
				// Keyed on the selection, so the submit helper runs once per chosen summary, apart
				// from the later load.
				LaunchedEffect(selectedBSAdjustableSummary.value) {
					appSeBsasSubmit(appModel, calc)
				}
				val dataSourceUpdate by appModel.sourceDataModel.dataSourcesUpdatedFlow.collectAsState(0L)
				var newSEBSAdjustments by remember { mutableStateOf<SEBSAdjustments?>(null) }
				val readSEBsas = remember { mutableStateOf(false) }
				// Starts false, so adjustments load only after the dialog calls doGetData or
				// declareZeroAdjustments.
				var doLoadData by remember { mutableStateOf(false) }

				// Restarts when the process record or the data-source value changes; the helper
				// gets the flow value read at launch time together with the zero-adjustments and
				// read flags.
				if (doLoadData) LaunchedEffect(bsasProcess, dataSourceUpdate) {
					appSeBsasLoad(appModel, bsasProcessFlow.value, declareZeroAdjustments,
						readSEBsas) { newSEBSAdjustments = it }
				}
				ProcessSEBSASDialog(
					currentBSAS = bsasProcessFlow.value,
					isTestMode = appModel.isTestMode(),
					isViaAgent = activeAccount.value?.isAgent() ?: false,
					newBSAdjustments = newSEBSAdjustments,
					currentProgress = submissionProgress.value,
					doPrint = doPrint,
					doGetData = { doLoadData = true },
					declareZeroAdjustments = { declareZeroAdjustments.value = true; doLoadData = true },
					callBack = { it -> appSeBsasChanged(bsasProcessFlow.value, appModel, it) },
					close = { appScreenBsasCallback(appModel, selectedBSAdjustableSummary, showBSAdjustableSummaryDialog) }
				)
			}
			// Same steps as self employment with the UK property process flow and types.
			BusinessType.UK_PROPERTY -> {
				val bsasProcess = ukBsasProcessFlow.value
				LaunchedEffect(selectedBSAdjustableSummary.value) {
					appUkpBsasSubmit(appModel, calc)
				}
				val dataSourceUpdate by appModel.sourceDataModel.dataSourcesUpdatedFlow.collectAsState(0L)
				var newUKPBSAdjustments by remember { mutableStateOf<UKPBSAdjustments?>(null) }
				val readUKPBsas = remember { mutableStateOf(false) }
				var doLoadData by remember { mutableStateOf(false) }

				if (doLoadData) LaunchedEffect(bsasProcess, dataSourceUpdate) {
					appUkpBsasLoad(appModel, ukBsasProcessFlow.value, declareZeroAdjustments,
						readUKPBsas) { newUKPBSAdjustments = it }
				}
				ProcessUKPBSASDialog(
					currentBSAS = ukBsasProcessFlow.value,
					isTestMode = appModel.isTestMode(),
					isViaAgent = activeAccount.value?.isAgent() ?: false,
					newBSAdjustments = newUKPBSAdjustments,
					currentProgress = submissionProgress.value,
					doPrint = doPrint,
					doGetData = { doLoadData = true },
					declareZeroAdjustments = { declareZeroAdjustments.value = true; doLoadData = true },
					callBack = { it -> appUkpBsasChanged(ukBsasProcessFlow.value, appModel, it) },
					close = { appScreenBsasCallback(appModel, selectedBSAdjustableSummary, showBSAdjustableSummaryDialog) }
				)
			}
            // Same steps again for foreign property.
            BusinessType.FOREIGN_PROPERTY -> {
                // Foreign Property Business Source Adjustable Summary (FPBSAS)
                val fpBsasProcess = fpBsasProcessFlow.value
                // Load the FP BSAS data for the selected calculation
                LaunchedEffect(selectedBSAdjustableSummary.value) {
                    appFpBsasSubmit(appModel, calc)
                }
                val dataSourceUpdate by appModel.sourceDataModel.dataSourcesUpdatedFlow.collectAsState(0L)
                var newFPBSAdjustments by remember { mutableStateOf<FPBSAdjustments?>(null) }
                val readFPBsas = remember { mutableStateOf(false) }
                var doLoadData by remember { mutableStateOf(false) }

                if (doLoadData) LaunchedEffect(fpBsasProcess, dataSourceUpdate) {
                    appFpBsasLoad(appModel, fpBsasProcessFlow.value, declareZeroAdjustments,
                        readFPBsas) { newFPBSAdjustments = it }
                }
                ProcessFPBSASDialog(
                    currentBSAS = fpBsasProcessFlow.value,
                    isTestMode = appModel.isTestMode(),
                    isViaAgent = activeAccount.value?.isAgent() ?: false,
                    newBSAdjustments = newFPBSAdjustments,
                    currentProgress = submissionProgress.value,
                    doPrint = doPrint,
                    doGetData = { doLoadData = true },
                    declareZeroAdjustments = { declareZeroAdjustments.value = true; doLoadData = true },
                    callBack = { it -> appFpBsasChanged(fpBsasProcessFlow.value, appModel, it) },
                    close = { appScreenBsasCallback(appModel, selectedBSAdjustableSummary, showBSAdjustableSummaryDialog) }
                )
            }
            // Reached when the type lookup gives null, for example when no business source holds
            // the calculation. The warning and the reset run inside an effect keyed on the
            // calculation id, so they are not done during composition and run once per id;
            // clearing both holders then removes this block.
            null -> {
				LaunchedEffect(calc) {
					appModel.postWarningMessage("Invalid business type for ${bs?.businessId}")
					selectedBSAdjustableSummary.value = null
					showBSAdjustableSummaryDialog.value = false
				}
			}
		}
	}

	// The return-process flow shows while a process record is set.
	ieReturnProcessData.value?.let { irData ->
		val dataSourceUpdate by appModel.sourceDataModel.dataSourcesUpdatedFlow.collectAsState(0L)
		// An open return starts loading at once; a closed one waits for doGetData.
		var doLoadData by remember { mutableStateOf(irData.ieReturn.isOpen()) }
        // While true, the old submission is copied on each recomposition; the change callbacks
        // receive this state, and once it is false the old submission keeps its last value.
        val allowUpdateOld = remember { mutableStateOf(true) }

        when(BusinessType.find(irData.businessSummary.typeOfBusiness)) {
			BusinessType.SELF_EMPLOYMENT -> {
				// Stored submissions are held per business id, so the one for this business is
				// picked out of the map.
				val sePeriodSubmissions = appModel.sePeriodSubmissionFlow.collectAsState().value
                val oldSePeriodSubmission = sePeriodSubmissions[irData.businessSummary.businessId]
                // This return leaves only this return-process block, so the account, VAT, alert
                // and toast content below still shows while a closed return has no earlier
                // submission.
                if (!irData.ieReturn.isOpen() && oldSePeriodSubmission == null) return@let
				var newSePeriodSubmission by remember { mutableStateOf<SEPeriodSubmission?>(null) }
                var oldSePeriodSubmissionS by remember { mutableStateOf<SEPeriodSubmission?>(null) }
                if (doLoadData) LaunchedEffect(irData.businessSummary.businessId, dataSourceUpdate) {
					appSeObligationSubmit(appModel, irData) { newSePeriodSubmission = it }
				}
                // For an open return the old value is null; for a closed return it is the stored
                // submission.
                if (allowUpdateOld.value) oldSePeriodSubmissionS = if (irData.ieReturn.isOpen()) null else oldSePeriodSubmission
                ProcessSEObligationDialog(
                    currentIEReturn = irData,
                    isTestMode = appModel.isTestMode(),
                    isViaAgent = activeAccount.value?.isAgent() ?: false,
                    oldPeriodSubmission = oldSePeriodSubmissionS,
                    newPeriodSubmission = newSePeriodSubmission,
                    currentProgress = submissionProgress.value,
					doPrint = doPrint,
					doGetData = { doLoadData = true },
                    callBack = { it -> appSeObligationChanged(appModel, irData, allowUpdateOld, it) },
                    close = { appScreenIeCallback(appModel, ieReturnProcessData) }
					)
			}
			BusinessType.UK_PROPERTY -> {
				// The UK property flow holds a pair and only its second element is used as the
				// stored submission.
				val ukPeriodSubmission = appModel.ukpPeriodSubmissionFlow.collectAsState().value?.second
                // As with self employment, this return leaves only this return-process block, so
                // the content below still shows until a submission for a closed return arrives.
                if (!irData.ieReturn.isOpen() && ukPeriodSubmission == null) return@let
				// Same data-source flow as dataSourceUpdate above, collected again under its own
				// name for the effect key.
				val ukpDataSourceUpdate by appModel.sourceDataModel.dataSourcesUpdatedFlow.collectAsState(0L)
				var newUkPeriodSubmission by remember { mutableStateOf<UKPPeriodSubmission?>(null) }
                var oldUkPeriodSubmission by remember { mutableStateOf<UKPPeriodSubmission?>(null) }
                if (doLoadData) LaunchedEffect(irData.businessSummary.businessId, ukpDataSourceUpdate) {
					appUkpObligationSubmit(appModel, irData) { newUkPeriodSubmission = it }
				}
                if (allowUpdateOld.value) oldUkPeriodSubmission = if (irData.ieReturn.isOpen()) null else ukPeriodSubmission
				ProcessUKPObligationDialog(
					currentIEReturn = irData,
					isTestMode = appModel.isTestMode(),
					isViaAgent = activeAccount.value?.isAgent() ?: false,
					oldPeriodSubmission = oldUkPeriodSubmission,
					newPeriodSubmission = newUkPeriodSubmission,
					currentProgress = submissionProgress.value,
					doPrint = doPrint,
					doGetData = { doLoadData = true },
					callBack = { it -> appUkpObligationChanged(appModel, irData, allowUpdateOld, it) },
					close = { appScreenIeCallback(appModel, ieReturnProcessData) }
				)
			}
            BusinessType.FOREIGN_PROPERTY -> {
                // Read like the UK flow, taking the second element of the pair.
                val fpPeriodSubmission = appModel.fpPeriodSubmissionFlow.collectAsState().value?.second
                // As above, a closed return with no earlier submission composes nothing more in
                // this block.
                if (!irData.ieReturn.isOpen() && fpPeriodSubmission == null) return@let
                val fpPropertyDetails by appModel.foreignPropertyDetailsFlow.collectAsState()
                var newFpPeriodSubmission by remember { mutableStateOf<FPPeriodSubmission?>(null) }
                var oldFpPeriodSubmission by remember { mutableStateOf<FPPeriodSubmission?>(null) }
                // fpPropertyDetails is passed by value when the effect starts and is not a key, so
                // a later change to the details alone does not restart the load.
                if (doLoadData) LaunchedEffect(irData.businessSummary.businessId, dataSourceUpdate) {
                    appFpObligationSubmit(appModel, irData, fpPropertyDetails) { newFpPeriodSubmission = it }
                }
                if (allowUpdateOld.value) oldFpPeriodSubmission = if (irData.ieReturn.isOpen()) null else fpPeriodSubmission
                ProcessForeignPropObligationDialog(
                    currentIEReturn = irData,
                    isTestMode = appModel.isTestMode(),
                    isViaAgent = activeAccount.value?.isAgent() ?: false,
                    oldPeriodSubmission = oldFpPeriodSubmission,
                    newPeriodSubmission = newFpPeriodSubmission,
                    fpPropertyDetails = fpPropertyDetails,
                    currentProgress = submissionProgress.value,
                    doPrint = doPrint,
                    doGetData = { doLoadData = true },
                    callBack = { it -> appFpObligationChanged(appModel, irData, allowUpdateOld, it) },
                    close = { appScreenIeCallback(appModel, ieReturnProcessData) }
                )
            }
			else -> Text("Not yet implemented!")
		}

	}

	// The account dialog shows while its flag is set; confirming an account selects it and lowers
	// the flag.
	if (showSelectAccountDialog.value) {
		// The scope belongs to this block's composition and is handed to the account list helper,
		// so coroutines launched in it are cancelled when the dialog leaves composition.
		val scope = rememberCoroutineScope()
		SelectAccountDialog(
			currentAccount = appSettings.value.activeAccountName,
			accounts = availableAccounts.value,
			isTestMode = appModel.isTestMode(),
			onClose = { showSelectAccountDialog.value = false },
			onAccountSelected = { accountName -> appScreenSelectAccount(appModel, accountName) },
			onAccountConfirmed = { accountName ->
				appModel.selectAccount(accountName)
				showSelectAccountDialog.value = false
			},
			onAccountSettingChange = { accountSettings -> appScreenSelectAccountSettings(appModel, accountSettings) },
			onAccountChange = { accounts -> appScreenSelectAccountList(scope, appModel, accounts) },
			onRequestAgent = { appModel.startupModel.createTestAgent() },
			isViaAgent = { viaAgent -> appScreenSelectBoolean(appModel, viaAgent) },
			onSignOut = { appModel.selectAccount(""); appModel.startupModel.logout() }
		)
	}

		// Read on every pass; the VAT dialog needs the show flag, a selected obligation and a VAT
		// number together, and if any is missing nothing in this block composes.
		val currentVatProcess = selectedVatObligation.value
		val vrn = activeAccount.value?.vrn
		if (showVatReturnDialog.value && currentVatProcess != null && vrn != null) {
			// As in the other flows, a new data-source value restarts the submit effect below.
			val sourceFilesUpdated by appModel.sourceDataModel.dataSourcesUpdatedFlow.collectAsState(0L)
			// Remembered without keys, so the prepared return is kept across recompositions while
			// the dialog stays composed; the submit helper gets the state holder itself.
			val periodSubmission = remember { mutableStateOf<VatReturn?>(null) }
			// The helper also receives the show flag and the obligation holder besides the VAT
			// number.
			LaunchedEffect(selectedVatObligation.value, sourceFilesUpdated) {
				appVatSubmit(appModel, vrn, periodSubmission, showVatReturnDialog, selectedVatObligation)
			}
			// The model's stored VAT return, passed as the current report beside the newly
			// prepared one.
			val report = appModel.vatReturnFlow.collectAsState().value
			// isFlatRateScheme below is true only when customer info is present and has a flat
			// rate scheme value, so it is false until that info arrives.
			val vatInfo = appModel.vatCustomerInfoFlow.collectAsState().value
			ProcessVatReturnDialog(
				vatAccountSettings = activeAccount.value!!,
				isFlatRateScheme = vatInfo?.flatRateScheme != null,
				vatObligation = currentVatProcess,
				isTestMode = appModel.isTestMode(),
				isViaAgent = activeAccount.value?.isAgent() ?: false,
				currentReport = report,
				newReport = periodSubmission.value,
				currentProgress = submissionProgress.value,
				doPrint = doPrint,
				callBack = { appVatChanged(appModel, vrn, it) },
				close = { appScreenVatCallback(appModel, showVatReturnDialog) }
			)
		}

	// The details dialog shows while the model holds financial details; dismissing and the Close
	// button both call clearVatFinancialDetails.
	vatFinancialDetails.value?.let {details ->

		val clearVatFinancialDetails = remember(appModel) { {
			appModel.clearVatFinancialDetails()
		} }
		AlertDialog(
			onDismissRequest = clearVatFinancialDetails,
			confirmButton = {
				TextButton(onClick = { appModel.clearVatFinancialDetails() }) { Text("Close") }
			},
			title = { Text("VAT Financial Details") },
			text = { Text(details.toString()) }
		)
	}


	// Both OK and dismiss clear the model's error and drop any running return process, so that
	// block leaves composition with its dialog.
	invalidDataSourceError.value?.let { error ->
		val onRetryRead = remember(appModel) { {
			appModel.clearDataError()
			ieReturnProcessData.value = null // cancel this
		} }
		AlertDialog(
			onDismissRequest = onRetryRead,
			confirmButton = {
				TextButton(onClick = onRetryRead) { Text("OK") }
			},
			title = { Text("Data source error") },
			text = { Text(error.toString()) }
		)
	}

	// The dialog's close callback lowers the flag that keeps it shown.
	if (showSelectDataDialog.value) {
		Box {
			SelectDataDialog(appModel) { showSelectDataDialog.value = false }
		}
	}

	// A blank property id means no property is being managed, so the close callback resets it to
	// an empty string.
	if (managePropertyId.value.isNotBlank()) {
		Box {
			ManagePropertyDetailsDialog(appModel, propertyId = managePropertyId.value,
				{ managePropertyId.value = ""})
		}
	}

	// The set is not changed here; clearing goes through the model's clearPersistWarning.
	if (alertMessages.isNotEmpty()) {
		DisplayAlertMessages(
			messages = alertMessages,
			onClearMessages = {appModel.clearPersistWarning() }
		)
	}

	// Show the current toast message, if any.
	ToastHost(
		appMessage = currentToast.value,
		onDismiss = { currentToast.value = null }
	)
}

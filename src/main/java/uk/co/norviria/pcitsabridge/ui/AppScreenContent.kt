/*
 * Composes the main screen: a tabs panel inside a full-size box, then each dialog whose
 * controlling state holds a value. TabsPanel's callbacks only write into the MutableState
 * parameters; each write recomposes this function, and the matching block shows its dialog. Annual
 * allowance (AAA), loss claims, adjustable summaries (BSAS), period returns (IE) and VAT returns
 * share one pattern. A remembered firstRun flag gates a LaunchedEffect that builds new data from
 * the data sources. That effect reruns whenever dataSourcesUpdatedFlow emits. Each dismiss
 * callback calls clearSubmissionResult and clears the controlling state, which removes the block
 * from composition.
 */
package uk.co.norviria.pcitsabridge.ui

import SelbeVan.AccountSettings
import SelbeVan.AppSettings
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateSet
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch
import java.awt.image.BufferedImage
import uk.co.norviria.pcitsabridge.data.AAAProcessData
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

/**
 * Owns no state of its own beyond what its blocks remember; every dialog is opened and closed
 * through the parameters passed in. Remembered values inside a block are tied to that block's
 * place in composition. They are dropped, and start fresh, only when its controlling state goes
 * back to null or false.
 */
@Composable
internal fun AppScreenContent(
    appModel: AppModel,
    nino: State<String?>,
    doPrint: (images: List<BufferedImage>) -> Unit,
    showBSAdjustableSummaryDialog: MutableState<Boolean>,
    showVatReturnDialog: MutableState<Boolean>,
    alertMessages: SnapshotStateSet<AppMessage>,
    showSelectDataDialog: MutableState<Boolean>,
    managePropertyId: MutableState<String>,
    showLossClaimBusinessSummary: MutableState<BusinessSummary?>,
    showSelectAccountDialog: MutableState<Boolean>,
    ieReturnProcessData: MutableState<IEReturnProcessData?>,
    aaaProcessData: MutableState<AAAProcessData?>,
    triggerSummaryProcessData: MutableState<AAAProcessData?>,
    selectedLAC: MutableState<LossesAndClaims?>,
    selectedBSAdjustableSummary: MutableState<BSAdjustableSummaries.BusinessSourceSummary?>,
    selectedVatObligation: MutableState<VatObligations.VatObligation?>,
    activeAccount: androidx.compose.runtime.State<ActiveAccount?>,
    submissionProgress: androidx.compose.runtime.State<SubmissionProgress>,
    showManageClientAccountDialog: MutableState<Boolean>,
    appSettings: androidx.compose.runtime.State<AppSettings>,
    availableAccounts: androidx.compose.runtime.State<List<AccountSettings>?>,
    vatFinancialDetails: androidx.compose.runtime.State<VatFinancialDetails?>,
    invalidDataSourceError: androidx.compose.runtime.State<AppModel.SourceDataError?>,
    currentToast: MutableState<AppMessage?>,
) {
    // TopStart alignment pins the tabs panel to the top left of the full-size box; all dialogs are
    // composed after this box, outside it.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // The arguments are positional lambdas, so their order must match TabsPanel's parameter
        // order exactly.
        TabsPanel(
            appModel,
            { showSelectDataDialog.value = true },
            { managePropertyId.value = it },
            { showSelectAccountDialog.value = true },
            { ieReturnProcessData.value = it },
            { aaaProcessData.value = it },
            { triggerSummaryProcessData.value = it },
            { businessSummary, lossesAndClaims ->
                selectedLAC.value = lossesAndClaims
                // Both values are written in the same callback before the next recomposition, so
                // the loss-claim block first composes with selectedLAC already set, and its
                // firstRun starts from it.
                showLossClaimBusinessSummary.value = businessSummary
            },
            { summary ->
                selectedBSAdjustableSummary.value = summary
                // The summary is written before the flag, so the BSAS block finds a calculation id
                // on its first pass and does not return early.
                showBSAdjustableSummaryDialog.value = true
            },
            { obligation ->
                selectedVatObligation.value = obligation
                // The VAT block below needs the obligation, the flag and the account's vrn all
                // present before it shows anything.
                showVatReturnDialog.value = true
            },
        )
    }

    // While aaaProcessData holds a value this block is composed; dismissAAA setting it to null is
    // the only way it leaves composition here.
    aaaProcessData.value?.let { processData ->
        val businessId = processData.businessSummary.businessId
        val taxYear = processData.taxYear
        // A missing NINO posts "Invalid NINO"; with a NINO present, test mode only posts a warning
        // and never reaches deleteAnnualAllowAndAdjust.
        val deleteAAA: () -> Unit = {
            nino.value?.let { nino ->
                if (appModel.isTestMode()) {
                    appModel.postWarningMessage("Not allowed in test mode")
                } else {
                    appModel.deleteAnnualAllowAndAdjust(nino, businessId, taxYear)
                }
            } ?: appModel.postWarningMessage("Invalid NINO")
        }
        // Clears the process data before the submission result; both are state writes, so the
        // dialog disappears on the next recomposition.
        val dismissAAA: () -> Unit = {
            aaaProcessData.value = null
            appModel.clearSubmissionResult()
        }
        // Remembered outside the when, so the flag is shared by whichever business-type branch is
        // shown and keeps its value across recompositions.
        val dialogOpen = remember {
            mutableStateOf(true)
        }
        val businessSummary = processData.businessSummary
        // Only the three types handled below get a dialog; any other result of find shows the
        // placeholder text instead.
        val businessType = BusinessType.find(businessSummary.typeOfBusiness)
        when (businessType) {
            BusinessType.SELF_EMPLOYMENT -> {
                // The stored annual data for this business, as last published by the model; it
                // fills the old-data side of the dialog.
                val seAAAFlow = appModel.seAAAFlow.collectAsState()
                // The 0L initial value only serves as the first effect key; each later emission
                // changes the key and restarts the build effect.
                val sourcesUpdatedFlow =
                    appModel.sourceDataModel.dataSourcesUpdatedFlow.collectAsState(0L)
                // Holds the newly built data; it stays null until createSEAnnualAllowAndAdjust
                // fills it.
                val aaaData = remember {
                    mutableStateOf<SEAnnualAllowAndAdjust?>(null)
                }
                val oldData = remember {
                    mutableStateOf<SEAnnualAllowAndAdjust?>(null)
                }
                val done = remember {
                    mutableStateOf(false)
                }
                // Read only on the first composition of this block. Example: no stored data (flow
                // value null) gives true, so new data is built at once. With stored data it stays
                // false until the dialog invokes the callback in the eighth argument position.
                val firstRun = remember {
                    mutableStateOf(seAAAFlow.value == null)
                }
                // Once done is set by a submit, the effect leaves composition and is cancelled.
                // Later data-source updates then no longer rebuild aaaData.
                if (firstRun.value && !done.value) {
                    LaunchedEffect(businessSummary.businessId, sourcesUpdatedFlow.value) {
                        // Builds the new data from the data sources.
                        createSEAnnualAllowAndAdjust(appModel, processData, aaaData)
                    }
                }
                // Copied on every recomposition while dialogOpen is true, so the shown old data
                // follows the flow until a submit freezes it.
                if (dialogOpen.value) {
                    oldData.value = seAAAFlow.value
                }
                // Arguments are positional: process data, test mode, agent flag, old data, new
                // data, progress, print, the build trigger, delete, submit and dismiss.
                ProcessSEAAADialog(processData,
                    appModel.isTestMode(),
                    activeAccount.value?.isAgent ?: false,
                    oldData.value,
                    aaaData.value,
                    submissionProgress.value,
                    doPrint,
                    { firstRun.value = true },
                    deleteAAA,
                    submitAAA@{ adjustments ->
                        nino.value?.let { nino ->
                            done.value = true
                            // done is set before the call so the reload effect stops during the
                            // submission; the model reports the result through the submission
                            // progress.
                            // dialogOpen is read only where oldData is refreshed, so
                            // this freezes the shown old data. It does not remove the
                            // dialog; dismissAAA does that.
                            dialogOpen.value = false
                            // The NINO comes from the nino state parameter, not from processData;
                            // without it nothing is submitted and done and dialogOpen are left
                            // unchanged.
                            appModel.putSEAnnualAllowAndAdjust(nino, processData, adjustments)
                        } ?: appModel.postWarningMessage("Invalid NINO")
                    },
                    dismissAAA)
            }

            // Same state machine as the self-employment branch, using the UK property flow and
            // builder.
            BusinessType.UK_PROPERTY -> {
                val ukpAAAFlow = appModel.ukpAAAFlow.collectAsState()
                val sourcesUpdatedFlow =
                    appModel.sourceDataModel.dataSourcesUpdatedFlow.collectAsState(0L)
                val aaaData = remember {
                    mutableStateOf<UKPAnnualAllowAndAdjust?>(null)
                }
                val oldData = remember {
                    mutableStateOf<UKPAnnualAllowAndAdjust?>(null)
                }
                val done = remember {
                    mutableStateOf(false)
                }
                // True only when the model holds no UK property annual data for this business when
                // the block first composes.
                val firstRun = remember {
                    mutableStateOf(ukpAAAFlow.value == null)
                }
                if (firstRun.value && !done.value) {
                    LaunchedEffect(businessSummary.businessId, sourcesUpdatedFlow.value) {
                        // Restarts when the business id changes or the data sources report an
                        // update, refilling aaaData.
                        generateUkpAnnualAllowAndAdjust(appModel, processData, aaaData)
                    }
                }
                if (dialogOpen.value) {
                    oldData.value = ukpAAAFlow.value
                }
                ProcessUKPAAADialog(processData,
                    appModel.isTestMode(),
                    activeAccount.value?.isAgent ?: false,
                    oldData.value,
                    aaaData.value,
                    submissionProgress.value,
                    doPrint,
                    { firstRun.value = true },
                    deleteAAA,
                    submitAAA@{ adjustments ->
                        nino.value?.let { nino ->
                            done.value = true
                            // Set before the put, like the self-employment branch, so oldData no
                            // longer copies ukpAAAFlow after the submit.
                            dialogOpen.value = false
                            appModel.putUKPAnnualAllowAndAdjust(nino, processData, adjustments)
                        } ?: appModel.postWarningMessage("Invalid NINO")
                    },
                    dismissAAA)
            }

            // Same state machine again, except that foreign property details are also collected
            // and handed to the dialog.
            BusinessType.FOREIGN_PROPERTY -> {
                val fpAAAFlow = appModel.fpAAAFlow.collectAsState()
                // Collected here so the dialog recomposes when property details change; the
                // builder call below does not receive them.
                val foreignPropertyDetailsFlow =
                    appModel.foreignPropertyDetailsFlow.collectAsState()
                val sourcesUpdatedFlow =
                    appModel.sourceDataModel.dataSourcesUpdatedFlow.collectAsState(0L)
                val aaaData = remember {
                    mutableStateOf<FPAnnualAllowAndAdjust?>(null)
                }
                val oldData = remember {
                    mutableStateOf<FPAnnualAllowAndAdjust?>(null)
                }
                val done = remember {
                    mutableStateOf(false)
                }
                val firstRun = remember {
                    mutableStateOf(fpAAAFlow.value == null)
                }
                if (firstRun.value && !done.value) {
                    LaunchedEffect(businessSummary.businessId, sourcesUpdatedFlow.value) {
                        // Fills aaaData for the foreign property business; the effect key pair is
                        // identical to the other two branches.
                        generateFpAnnualAllowAndAdjust(appModel, processData, aaaData)
                    }
                }
                if (dialogOpen.value) {
                    oldData.value = fpAAAFlow.value
                }
                // Differs from the other AAA dialogs only by the extra foreign property details
                // argument after the new data.
                ProcessFPAAADialog(
                    processData,
                    appModel.isTestMode(),
                    activeAccount.value?.isAgent ?: false,
                    oldData.value,
                    aaaData.value,
                    foreignPropertyDetailsFlow.value,
                    submissionProgress.value,
                    doPrint,
                    { firstRun.value = true },
                    deleteAAA,
                    submitAAA@{ adjustments ->
                        nino.value?.let { nino ->
                            done.value = true
                            dialogOpen.value = false
                            appModel.putFPAnnualAllowAndAdjust(nino, processData, adjustments)
                        } ?: appModel.postWarningMessage("Invalid NINO")
                    },
                    dismissAAA)
            }

            else -> {
                // No dismiss control is composed here, so this text stays until aaaProcessData is
                // cleared elsewhere.
                Text("Not yet implemented!")
            }
        }
    }

    // A non-null business summary is the open signal; the dismiss callback clears it together with
    // selectedLAC.
    showLossClaimBusinessSummary.value?.let { businessSummary ->
        val taxYear = appModel.taxYearFlow.collectAsState()
        val sourcesUpdatedFlow =
            appModel.sourceDataModel.dataSourcesUpdatedFlow.collectAsState(0L)
        // Holds the claims built from the data sources; null until createLossesAndClaims sets it.
        val newLossAndClaim = remember {
            mutableStateOf<LossesAndClaims?>(null)
        }
        val done = remember {
            mutableStateOf(false)
        }
        // Example: if TabsPanel supplied no existing claims (selectedLAC null), firstRun is true
        // and the build runs immediately. Otherwise it waits for the dialog's build callback.
        val firstRun = remember {
            mutableStateOf(selectedLAC.value == null)
        }
        // Unlike the AAA branches there is no done guard on this condition, so the effect keeps
        // rerunning on each data-source update after submission as well.
        if (firstRun.value) {
            LaunchedEffect(sourcesUpdatedFlow.value) {
                createLossesAndClaims(appModel, businessSummary, newLossAndClaim)
                done.value = false
            }
        }
        // The tax year comes from the model's taxYearFlow, not from the selected claims.
        ProcessLossClaimDialog(businessSummary,
            taxYear.value,
            appModel.isTestMode(),
            activeAccount.value?.isAgent ?: false,
            selectedLAC.value,
            newLossAndClaim.value,
            submissionProgress.value,
            doPrint,
            {
                // Setting firstRun brings the LaunchedEffect into composition, which runs
                // createLossesAndClaims at once.
                firstRun.value = true
            },
            {
                nino.value?.let { nino ->
                    appModel.deleteLossesAndClaims(nino, businessSummary, taxYear.value)
                } ?: appModel.postWarningMessage("Invalid NINO")
            },
            { lossAndClaims ->
                appModel.postLossesAndClaims(businessSummary, taxYear.value, lossAndClaims)
            },
            {
                // Order matters only for state: clearing showLossClaimBusinessSummary is what
                // removes this block and drops its remembered values.
                appModel.clearSubmissionResult()
                selectedLAC.value = null
                showLossClaimBusinessSummary.value = null
            })
    }
    // Acts as a one-shot request: the model call runs while composing, and clearing the state
    // right after means the next recomposition skips it.
    triggerSummaryProcessData.value?.let { triggerSummaryPD ->
        appModel.postTriggerAdjustableSummary(triggerSummaryPD)
        triggerSummaryProcessData.value = null
    }
    // The bsas label lets the calculation-id check below leave only this block without ending the
    // whole function.
    if (showBSAdjustableSummaryDialog.value) run<Unit> bsas@{
        // All three process-data flows are collected on each pass, whatever the business type,
        // before the early return can happen.
        val seBSASProcessDataFlow = appModel.seBSASProcessDataFlow.collectAsState()
        val ukpBSASProcessDataFlow = appModel.ukpBSASProcessDataFlow.collectAsState()
        val fpBSASProcessDataFlow = appModel.fpBSASProcessDataFlow.collectAsState()
        val businessSources = appModel.businessSourceFlow.collectAsState()
        // Without a selected summary and calculation id nothing further is composed in this block
        val calculationId = selectedBSAdjustableSummary.value?.calculationId ?: return@bsas
        // Shared by the three branches; the zero-adjustments callback sets it and the create
        // functions receive it alongside newAdjustments.
        val declareZeroAdjustments = remember {
            mutableStateOf(false)
        }
        // Find the matching business source
        val matchedBS = businessSources.value.values.firstOrNull { bs ->
            bs.summaries.any { it.calculationId == calculationId }
        }
        // When no business source holds the calculation id, matchedBS is null and find receives
        // null.
        val businessType = BusinessType.find(matchedBS?.typeOfBusiness)
        when (businessType) {
            BusinessType.SELF_EMPLOYMENT -> {
                // Keyed on the selection, so choosing another summary fetches that calculation's
                // self-employment summary into seBSASProcessDataFlow.
                LaunchedEffect(selectedBSAdjustableSummary.value) {
                    appModel.getSEBSAdjustableSummary(calculationId)
                }
                val sourcesUpdatedFlow =
                    appModel.sourceDataModel.dataSourcesUpdatedFlow.collectAsState(0L)
                val newAdjustments = remember {
                    mutableStateOf<SEBSAdjustments?>(null)
                }
                val done = remember {
                    mutableStateOf(false)
                }
                val firstRun = remember {
                    // Starts false in all three BSAS branches, so adjustments are only built after
                    // the dialog asks through one of its two build callbacks.
                    mutableStateOf(false)
                }
                // The effect is keyed on the fetched process data as well, so it reruns when the
                // summary fetched above arrives.
                if (firstRun.value) {
                    LaunchedEffect(seBSASProcessDataFlow.value, sourcesUpdatedFlow.value) {
                        if (!done.value) {
                            // done is passed in so the create function can stop later reruns; this
                            // block never sets it itself.
                            createSEBSAdjustments(appModel, done, seBSASProcessDataFlow, declareZeroAdjustments, newAdjustments)
                        }
                    }
                }
                // The dialog receives the fetched process data, which may still be null right
                // after the fetch starts.
                ProcessSEBSASDialog(seBSASProcessDataFlow.value,
                    appModel.isTestMode(),
                    activeAccount.value?.isAgent ?: false,
                    newAdjustments.value,
                    submissionProgress.value,
                    doPrint,
                    { firstRun.value = true },
                    {
                        // The zero flag is set before firstRun, so the effect that starts from
                        // this write already sees it.
                        declareZeroAdjustments.value = true
                        firstRun.value = true
                    },
                    { adjustments ->
                        seBSASProcessDataFlow.value?.let { pd ->
                            appModel.postSEBSAdjustments(pd.seBSAdjustableSummary, adjustments)
                        }
                    },
                    {
                        appModel.clearSubmissionResult()
                        selectedBSAdjustableSummary.value = null
                        showBSAdjustableSummaryDialog.value = false
                    })
            }

            // Mirrors the self-employment branch with the UK property fetch, flow, builder and
            // post call.
            BusinessType.UK_PROPERTY -> {
                LaunchedEffect(selectedBSAdjustableSummary.value) {
                    appModel.getUKPBSAdjustableSummary(calculationId)
                }
                val sourcesUpdatedFlow =
                    appModel.sourceDataModel.dataSourcesUpdatedFlow.collectAsState(0L)
                val newAdjustments = remember {
                    mutableStateOf<UKPBSAdjustments?>(null)
                }
                val done = remember {
                    mutableStateOf(false)
                }
                val firstRun = remember {
                    mutableStateOf(false)
                }
                if (firstRun.value) {
                    LaunchedEffect(ukpBSASProcessDataFlow.value, sourcesUpdatedFlow.value) {
                        if (!done.value) {
                            createUKPBSAdjustments(appModel, done, ukpBSASProcessDataFlow, declareZeroAdjustments, newAdjustments)
                        }
                    }
                }
                // The submit callback posts nothing while ukpBSASProcessDataFlow is still null.
                ProcessUKPBSASDialog(ukpBSASProcessDataFlow.value,
                    appModel.isTestMode(),
                    activeAccount.value?.isAgent ?: false,
                    newAdjustments.value,
                    submissionProgress.value,
                    doPrint,
                    { firstRun.value = true },
                    {
                        declareZeroAdjustments.value = true
                        firstRun.value = true
                    },
                    { adjustments ->
                        ukpBSASProcessDataFlow.value?.let { pd ->
                            appModel.postUKPBSAdjustments(pd.ukpBSAdjustableSummary, adjustments)
                        }
                    },
                    {
                        appModel.clearSubmissionResult()
                        selectedBSAdjustableSummary.value = null
                        showBSAdjustableSummaryDialog.value = false
                    })
            }

            // Mirrors the other two branches with the foreign property summary flow and post call.
            BusinessType.FOREIGN_PROPERTY -> {
                LaunchedEffect(selectedBSAdjustableSummary.value) {
                    appModel.getFPBSAdjustableSummary(calculationId)
                }
                val sourcesUpdatedFlow =
                    appModel.sourceDataModel.dataSourcesUpdatedFlow.collectAsState(0L)
                val newAdjustments = remember {
                    mutableStateOf<FPBSAdjustments?>(null)
                }
                val done = remember {
                    mutableStateOf(false)
                }
                val firstRun = remember {
                    mutableStateOf(false)
                }
                if (firstRun.value) {
                    LaunchedEffect(fpBSASProcessDataFlow.value, sourcesUpdatedFlow.value) {
                        if (!done.value) {
                            createFPBSAdjustments(appModel, done, fpBSASProcessDataFlow, declareZeroAdjustments, newAdjustments)
                        }
                    }
                }
                ProcessFPBSASDialog(fpBSASProcessDataFlow.value,
                    appModel.isTestMode(),
                    activeAccount.value?.isAgent ?: false,
                    newAdjustments.value,
                    submissionProgress.value,
                    doPrint,
                    { firstRun.value = true },
                    {
                        declareZeroAdjustments.value = true
                        firstRun.value = true
                    },
                    { adjustments ->
                        fpBSASProcessDataFlow.value?.let { pd ->
                            appModel.postFPBSAdjustments(pd.fpBSAdjustableSummary, adjustments)
                        }
                    },
                    {
                        appModel.clearSubmissionResult()
                        selectedBSAdjustableSummary.value = null
                        showBSAdjustableSummaryDialog.value = false
                    })
            }

            // Posted once from an effect, which then clears the selection and the flag to close
            // this block.
            null -> {
                // Runs once per calculation id. Clearing the selection makes the next pass return
                // early, and clearing the flag removes the block.
                LaunchedEffect(calculationId) {
                    appModel.postWarningMessage("Invalid business type for ${matchedBS?.businessId}")
                    selectedBSAdjustableSummary.value = null
                    showBSAdjustableSummaryDialog.value = false
                }
            }
        }
    }
    // Remembered values here reset only when ieReturnProcessData goes back to null through the
    // dismiss callback.
    ieReturnProcessData.value?.let { processData ->
        val sourcesUpdatedFlow =
            appModel.sourceDataModel.dataSourcesUpdatedFlow.collectAsState(0L)
        val firstRun = remember {
            // Example: an open return starts with firstRun true, so a new submission is generated
            // immediately; a closed return waits for the dialog's build callback.
            mutableStateOf(processData.ieReturn.isOpen)
        }
        // Cleared by a submit so the old submission shown stays fixed while the result comes back.
        val allowUpdate = remember {
            mutableStateOf(true)
        }
        val businessType = BusinessType.find(processData.businessSummary.typeOfBusiness)
        when (businessType) {
            BusinessType.SELF_EMPLOYMENT -> {
                val submissions = appModel.sePeriodSubmissionFlow.collectAsState()
                // The self-employment submissions are a map keyed by business id; a missing key
                // gives null.
                val sePeriodSubmission = submissions.value[processData.businessSummary.businessId]
                // A closed return without a submission has nothing to show
                if (!processData.ieReturn.isOpen && sePeriodSubmission == null) {
                    // This return leaves only the IE return block; the account, VAT, error,
                    // data, property, alert and toast UI below is still composed.
                    return@let
                }
                val newSubmission = remember {
                    mutableStateOf<SEPeriodSubmission?>(null)
                }
                val oldSubmission = remember {
                    mutableStateOf<SEPeriodSubmission?>(null)
                }
                // There is no done guard here, so the generation effect keeps rerunning on
                // data-source updates while firstRun is true.
                if (firstRun.value) {
                    LaunchedEffect(processData.businessSummary.businessId, sourcesUpdatedFlow.value) {
                        generateSePeriodSubmission(appModel, processData, newSubmission)
                    }
                }
                // An open return never shows an old submission; a closed one shows the model's
                // current submission for this business.
                if (allowUpdate.value) {
                    oldSubmission.value = if (processData.ieReturn.isOpen) null else sePeriodSubmission
                }
                ProcessSEObligationDialog(processData,
                    appModel.isTestMode(),
                    activeAccount.value?.isAgent ?: false,
                    oldSubmission.value,
                    newSubmission.value,
                    submissionProgress.value,
                    doPrint,
                    { firstRun.value = true },
                    dataToSubmit@{ submission ->
                        allowUpdate.value = false
                        // The NINO is taken from processData, so a null nino state does not block
                        // period submissions as it does in the AAA block.
                        appModel.putSEPeriodSubmission(processData.nino, processData.businessSummary.businessId, submission)
                    },
                    dismiss@{
                        appModel.clearSubmissionResult()
                        ieReturnProcessData.value = null
                    })
            }

            BusinessType.UK_PROPERTY -> {
                val submissions = appModel.ukpPeriodSubmissionFlow.collectAsState()
                // UK property submissions are held as a pair; only its second value is shown, and
                // a null pair gives null.
                val ukpPeriodSubmission = submissions.value?.second
                // A closed return without a submission has nothing to show
                if (!processData.ieReturn.isOpen && ukpPeriodSubmission == null) {
                    // This return leaves only the IE return block, so the UI below is still
                    // shown while a closed return has no UK property submission.
                    return@let
                }
                // The same dataSourcesUpdatedFlow collected again after the early return, so this
                // branch keys its effect on its own collected state.
                val ukpSourcesUpdatedFlow =
                    appModel.sourceDataModel.dataSourcesUpdatedFlow.collectAsState(0L)
                val newSubmission = remember {
                    mutableStateOf<UKPPeriodSubmission?>(null)
                }
                val oldSubmission = remember {
                    mutableStateOf<UKPPeriodSubmission?>(null)
                }
                if (firstRun.value) {
                    LaunchedEffect(processData.businessSummary.businessId, ukpSourcesUpdatedFlow.value) {
                        generateUkpPeriodSubmission(appModel, processData, newSubmission)
                    }
                }
                if (allowUpdate.value) {
                    // Same rule as self-employment: null for an open return, otherwise the model's
                    // current submission.
                    oldSubmission.value = if (processData.ieReturn.isOpen) null else ukpPeriodSubmission
                }
                ProcessUKPObligationDialog(processData,
                    appModel.isTestMode(),
                    activeAccount.value?.isAgent ?: false,
                    oldSubmission.value,
                    newSubmission.value,
                    submissionProgress.value,
                    doPrint,
                    { firstRun.value = true },
                    dataToSubmit@{ submission ->
                        allowUpdate.value = false
                        appModel.putUKPPeriodSubmission(processData.nino, processData.businessSummary.businessId, submission)
                    },
                    dismiss@{
                        appModel.clearSubmissionResult()
                        ieReturnProcessData.value = null
                    })
            }

            BusinessType.FOREIGN_PROPERTY -> {
                val submissions = appModel.fpPeriodSubmissionFlow.collectAsState()
                // Like UK property, the second value of the pair is the submission; a null pair
                // gives null.
                val fpPeriodSubmission = submissions.value?.second
                // A closed return without a submission has nothing to show
                if (!processData.ieReturn.isOpen && fpPeriodSubmission == null) {
                    // This return leaves only the IE return block, so the UI below is still
                    // shown while a closed return has no foreign property submission.
                    return@let
                }
                val foreignPropertyDetailsFlow =
                    appModel.foreignPropertyDetailsFlow.collectAsState()
                val newSubmission = remember {
                    mutableStateOf<FPPeriodSubmission?>(null)
                }
                val oldSubmission = remember {
                    mutableStateOf<FPPeriodSubmission?>(null)
                }
                if (firstRun.value) {
                    LaunchedEffect(processData.businessSummary.businessId, sourcesUpdatedFlow.value) {
                        // The details state object, not its value, is passed, so the generator
                        // reads the current details when it runs.
                        generateFpPeriodSubmission(appModel, processData, foreignPropertyDetailsFlow, newSubmission)
                    }
                }
                if (allowUpdate.value) {
                    oldSubmission.value = if (processData.ieReturn.isOpen) null else fpPeriodSubmission
                }
                ProcessForeignPropObligationDialog(processData,
                    appModel.isTestMode(),
                    activeAccount.value?.isAgent ?: false,
                    oldSubmission.value,
                    newSubmission.value,
                    foreignPropertyDetailsFlow.value,
                    submissionProgress.value,
                    doPrint,
                    { firstRun.value = true },
                    dataToSubmit@{ submission ->
                        allowUpdate.value = false
                        // allowUpdate is handed to the helper, so that helper can change it after
                        // this callback has cleared it.
                        onForeignPropPeriodSubmitted(appModel, processData, allowUpdate, submission)
                    },
                    dismiss@{
                        appModel.clearSubmissionResult()
                        ieReturnProcessData.value = null
                    })
            }

            else -> {
                Text("Not yet implemented!")
            }
        }
    }
    // An active agent account gets the agent and client dialogs; any other account state gets the
    // plain account selector.
    if (showSelectAccountDialog.value) {
        val activeAgentAccount = activeAccount.value?.agent
        if (activeAgentAccount != null) {
            val availableClients = appModel.availableClientsFlow.collectAsState()
            // The selected client is matched by name only; no match leaves selectedClient null.
            val selectedClient =
                availableClients.value?.firstOrNull { it.name == activeAgentAccount.selected_client_name }
            val authServices = appModel.authorisedServicesFlow.collectAsState()
            // With no matching client, nothing is composed while this flag stays set.
            if (showManageClientAccountDialog.value) {
                selectedClient?.let { client ->
                    LaunchedEffect(activeAccount.value) {
                        refreshAgentState(appModel, activeAgentAccount, client)
                    }
                    ManageClientAccountDialog(
                        client,
                        authServices.value,
                        appModel.isTestMode(),
                        { appModel.inviteClientForITSA(client) },
                        { appModel.inviteClientForVAT(client) },
                        { inviteId ->
                            onAgentDeletesInvitation(activeAccount, appModel, activeAgentAccount, inviteId)
                        },
                        { service ->
                            onAgentDeauthorisesClient(activeAccount, client, appModel, activeAgentAccount, service)
                        },
                        { inviteId, accepted ->
                            onTestModeInviteResponded(activeAccount, appModel, inviteId, accepted)
                        },
                        {
                            showManageClientAccountDialog.value = false
                        })
                }
            } else {
                // Reloads invitations whenever the active account changes while the agent dialog
                // is shown.
                LaunchedEffect(activeAccount.value) {
                    loadAgentInvitations(appModel)
                }
                ManageAgentAccountDialog(activeAccount.value,
                    availableClients.value ?: emptyList(),
                    appModel.isTestMode(),
                    { client -> onAddClientForAgent(appModel, client) },
                    { client -> onSelectClientAccount(appModel, client) },
                    { client -> onRemoveClientFromAvailable(appModel, client) },
                    { client ->
                        onManageClientAccountSelected(appModel, showManageClientAccountDialog, client)
                    },
                    {
                        appModel.selectAccount("")
                        showSelectAccountDialog.value = false
                    },
                    {
                        showSelectAccountDialog.value = false
                    })
            }
        } else {
            // The scope is cancelled with this block, so coroutines started through
            // onServiceNamesChosen stop when the selector leaves composition.
            val scope = rememberCoroutineScope()
            SelectAccountDialog(appSettings.value.active_account_name,
                availableAccounts.value.orEmpty(),
                appModel.isTestMode(),
                {
                    showSelectAccountDialog.value = false
                },
                { name -> onDeleteAccount(appModel, name) },
                { name ->
                    appModel.selectAccount(name)
                    showSelectAccountDialog.value = false
                },
                { account -> onAddAccount(appModel, account) },
                { serviceNames -> onServiceNamesChosen(scope, appModel, serviceNames) },
                { appModel.startupModel.createTestAgent() },
                { enabled -> onTestModeConfigured(appModel, enabled) },
                {
                    appModel.selectAccount("")
                    appModel.startupModel.logout()
                })
        }
    }
    val vatObligation = selectedVatObligation.value
    val vrn = activeAccount.value?.vrn
    // All three must hold at once. If the obligation or vrn becomes null the block leaves
    // composition and its effect is cancelled, while the flag keeps its value.
    if (showVatReturnDialog.value && vatObligation != null && vrn != null) {
        val sourcesUpdatedFlow =
            appModel.sourceDataModel.dataSourcesUpdatedFlow.collectAsState(0L)
        val newVatReturn = remember {
            mutableStateOf<VatReturn?>(null)
        }
        // Reruns when the obligation changes or the data sources report an update;
        // generateVatReturn also receives the flag, so it can close the dialog.
        LaunchedEffect(selectedVatObligation.value, sourcesUpdatedFlow.value) {
            selectedVatObligation.value?.let { obligation ->
                generateVatReturn(appModel, vrn, selectedVatObligation, newVatReturn, showVatReturnDialog)
            } ?: run {
                showVatReturnDialog.value = false
            }
        }
        val vatReturn = appModel.vatReturnFlow.collectAsState()
        val vatInfo = appModel.vatCustomerInfoFlow.collectAsState()
        // The existing return from vatReturnFlow and the newly generated one are passed side by
        // side. The flat-rate flag is true whenever the customer info has any flatRateScheme
        // value.
        ProcessVatReturnDialog(
            activeAccount.value!!,
            vatInfo.value?.flatRateScheme != null,
            vatObligation,
            appModel.isTestMode(),
            activeAccount.value?.isAgent ?: false,
            vatReturn.value,
            newVatReturn.value,
            submissionProgress.value,
            doPrint,
            { vatReturnToSubmit -> onVatReturnSubmitted(appModel, vrn, vatReturnToSubmit) },
            {
                appModel.clearSubmissionResult()
                showVatReturnDialog.value = false
            })
    }
    // Both the outside-dismiss and Close call clearVatFinancialDetails; the dialog stays until
    // that clears the state.
    vatFinancialDetails.value?.let { details ->
        AlertDialog(onDismissRequest = {
            appModel.clearVatFinancialDetails()
        }, text = {
            FinancialDetailsContent(details)
        }, confirmButton = {
            TextButton(onClick = { appModel.clearVatFinancialDetails() }) {
                Text("Close")
            }
        }, title = {
            Text("VAT Financial Details")
        })
    }
    // Dismissing also clears ieReturnProcessData, so a source-data error closes any open period
    // return dialog along with the alert.
    invalidDataSourceError.value?.let { sde ->
        val onDismiss = {
            appModel.clearDataError()
            ieReturnProcessData.value = null
        }
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = {
                TextButton(onClick = onDismiss) {
                    Text("OK")
                }
            },
            title = { Text(sde.title) },
            text = { Text(sde.message) })
    }
    // The dialog's close callback is the only path shown that resets this flag.
    if (showSelectDataDialog.value) {
        Box {
            SelectDataDialog(appModel) { showSelectDataDialog.value = false }
        }
    }
    // A blank id means no dialog; the close callback resets it to blank.
    if (managePropertyId.value.isNotBlank()) {
        Box {
            ManagePropertyDetailsDialog(appModel, managePropertyId.value) {
                managePropertyId.value = ""
            }
        }
    }
    // The dismiss callback only calls clearPersistWarning; this function does not remove entries
    // from alertMessages itself.
    if (alertMessages.isNotEmpty()) {
        DisplayAlertMessages(alertMessages) {
            appModel.clearPersistWarning()
        }
    }
    // Composed on every pass; the callback clears currentToast, and ToastHost receives null while
    // no toast is set.
    ToastHost(currentToast.value, { currentToast.value = null })
}

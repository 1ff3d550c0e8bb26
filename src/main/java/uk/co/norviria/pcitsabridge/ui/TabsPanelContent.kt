/*
 * Renders the body of the tab card by matching the selected tab name to a panel, and treats every
 * unrecognised tab name as a business tab. Business tabs first wait behind a loading screen that a
 * 10-second poller can lift. They then collect the selected business summary, its extended detail
 * and its return list from the app model's flows. Callbacks are built once with remember and take
 * State holders so they read current values when clicked, and the business type picks the foreign
 * property, UK property or self-employed panel. The private helpers below gate each action on
 * period start dates or on available data, then forward it to AppModel or the caller.
 */
package uk.co.norviria.pcitsabridge.ui

import SelbeVan.FilePair
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import kotlinx.coroutines.delay
import uk.co.norviria.pcitsabridge.data.AAAProcessData
import uk.co.norviria.pcitsabridge.data.BSAdjustableSummaries
import uk.co.norviria.pcitsabridge.data.BusinessDetail
import uk.co.norviria.pcitsabridge.data.BusinessDetailExtended
import uk.co.norviria.pcitsabridge.data.BusinessSummary
import uk.co.norviria.pcitsabridge.data.FPAnnualAllowAndAdjust
import uk.co.norviria.pcitsabridge.data.FinalDeclarationObligations
import uk.co.norviria.pcitsabridge.data.ForeignPropertyDetail
import uk.co.norviria.pcitsabridge.data.IEReturnDetail
import uk.co.norviria.pcitsabridge.data.IEReturnProcessData
import uk.co.norviria.pcitsabridge.data.IndividualItsaStatus
import uk.co.norviria.pcitsabridge.data.LossesAndClaims
import uk.co.norviria.pcitsabridge.data.PeriodsOfAccount
import uk.co.norviria.pcitsabridge.data.SEAnnualAllowAndAdjust
import uk.co.norviria.pcitsabridge.data.TaxCalculations
import uk.co.norviria.pcitsabridge.data.TaxLiabilityDataModel
import uk.co.norviria.pcitsabridge.data.UKPAnnualAllowAndAdjust
import uk.co.norviria.pcitsabridge.data.VatCustomerInfo
import uk.co.norviria.pcitsabridge.data.VatLiabilities
import uk.co.norviria.pcitsabridge.data.VatObligations
import uk.co.norviria.pcitsabridge.data.VatPayments
import uk.co.norviria.pcitsabridge.data.VatPenalties
import uk.co.norviria.pcitsabridge.model.ActiveAccount
import uk.co.norviria.pcitsabridge.model.AppModel
import uk.co.norviria.pcitsabridge.model.UserModel
import uk.co.norviria.common.log.Log
import uk.co.norviria.util.PeriodUtil

// Content of the tabs card: picks the tab panel for the selected tab and, for
// the business tabs, shows the loading screen and the business-level panels.
@Composable
fun ColumnScope.TabsPanel(
    appModel: AppModel,
    selectedTab: State<String>,
    activeUser: State<UserModel?>,
    dataSourcePaths: State<List<FilePair>?>,
    onSelectDataSource: () -> Unit,
    activeAccount: State<ActiveAccount?>,
    onSelectIEReturn: (IEReturnProcessData) -> Unit,
    nino: State<String>,
    taxYear: State<String>,
    loadingState: State<AppModel.LoadingState>,
    viewMode: MutableIntState,
    taxCalculations: State<TaxCalculations?>,
    taxLiabilityAdjustments: TaxLiabilityDataModel.TaxLiabilityAdjustments?,
    showTaxLiabilityAdjustments: MutableState<Boolean>,
    onManageAccountDetails: () -> Unit,
    vatCustomerInfo: State<VatCustomerInfo?>,
    vatObligations: State<VatObligations?>,
    vatPayments: State<VatPayments?>,
    vatLiabilities: State<VatLiabilities?>,
    vatPenalties: State<VatPenalties?>,
    onSelectVatObligation: (VatObligations.VatObligation) -> Unit,
    finalObligations: State<FinalDeclarationObligations?>,
    bsAdjustableSummaries: BSAdjustableSummaries?,
    onSetViewMode: (Int) -> Unit,
    onManagePropertyDetails: (String) -> Unit,
    fpAnnualAllowAndAdjust: State<FPAnnualAllowAndAdjust?>,
    onSelectAllowAndAdjust: (AAAProcessData) -> Unit,
    ukpAnnualAllowAndAdjust: State<UKPAnnualAllowAndAdjust?>,
    seAnnualAllowAndAdjust: State<SEAnnualAllowAndAdjust?>,
    fPropertyDetails: State<List<ForeignPropertyDetail>>,
    lossesAndClaims: LossesAndClaims?,
    onTriggerAdjustableSummary: (AAAProcessData) -> Unit,
    onCreateLossAndClaim: (BusinessSummary, LossesAndClaims?) -> Unit,
    onSelectBSAdjustableSummary: (BSAdjustableSummaries.BusinessSourceSummary) -> Unit,
    showBusinessDetail: MutableState<BusinessDetail?>
) {
    // The tab name is read once per composition and matched in order: exact Home, any name
    // starting with Agent, exact Income Tax, VAT and Test Settings; any other name falls to the
    // business branch.
    val tab = selectedTab.value
    when {
        // A null data source list is passed on as an empty list. Logout and tax year changes go
        // straight to the app model.
        tab == "Home" -> {
            // Final declarations are not made here yet: picking a final obligation posts a warning
            // that points to other compatible software.
            UserTabPanel(
                user = activeUser.value,
                activeAccount = activeAccount.value,
                dataSourcePaths = dataSourcePaths.value.orEmpty(),
                finalObligations = finalObligations.value,
                onLogout = { appModel.logout() },
                onSelectDataSource = onSelectDataSource,
                onSelectNewTaxYear = { newTaxYear ->
                    appModel.setActiveTaxYear(newTaxYear)
                },
                onManageAccounts = onManageAccountDetails,
                onSelectFinalObligation = { obligation ->
                    appModel.postWarningMessage(
                        "# Not implemented yet.\n\nIf you can't wait, you can select an alternative solution from \n\n" +
                                "https://www.gov.uk/guidance/find-software-thats-compatible-with-making-tax-digital-for-income-tax\n"
                    )
                }
            )
        }
        // Any tab whose name begins with Agent gets this same panel. Test mode is read from the
        // app model on each recomposition.
        tab.startsWith("Agent") -> {
            AgentTabPanel(
                appModel = appModel,
                account = activeAccount.value,
                testMode = appModel.isTestMode()
            )
        }
        tab == "Income Tax" -> {
            // With no active account the composable returns here and the Income Tax tab draws
            // nothing. Every callback below captures this account, so requests go out for the
            // account shown when the panel was composed.
            val account = activeAccount.value ?: return
            IncomeTaxTabPanel(
                activeAccount = account,
                isTestMode = appModel.isTestMode(),
                taxLiabilityAdjustments = taxLiabilityAdjustments,
                taxCalculations = taxCalculations.value,
                onSelectTaxLiabilityAdjustment = { showTaxLiabilityAdjustments.value = true },
                onSelectTaxCalculation = { calculation ->
                    appModel.getTaxIndividualCalculation(account, calculation)
                },
                onGetHMRCAssist = { calculation ->
                    appModel.getHmrcAssistMessages(account, calculation)
                },
                onTriggerTaxCalculation = { calculationType ->
                    appModel.triggerTaxCalculation(account, calculationType)
                }
            )
        }
        tab == "VAT" -> {
            // The panel may receive a null account. Penalty details re-read the active account at
            // click time instead, do nothing if none is active by then, and key the request by the
            // account's VRN.
            VatTabPanel(
                account = activeAccount.value,
                isTestMode = appModel.isTestMode(),
                vatCustomerInfo = vatCustomerInfo.value,
                vatObligations = vatObligations.value,
                vatPayments = vatPayments.value,
                vatLiabilities = vatLiabilities.value,
                vatPenalties = vatPenalties.value,
                onViewDetails = onSelectVatObligation,
                onViewPenaltyDetails = { penalty ->
                    val account = activeAccount.value ?: return@VatTabPanel
                    appModel.getVatPenaltyFinancialDetails(account.vrn, penalty)
                }
            )
        }
        tab == "Test Settings" -> {
            // A status detail is wrapped as one ITSA status element for the current tax year and
            // sent with the current NINO. Both values are read from their State at click time.
            TestSettingsTabPanel(
                model = activeUser.value,
                account = activeAccount.value,
                onManageAccountDetails = onManageAccountDetails,
                onStatusDetail = { detail ->
                    appModel.startupModel.amendItsaTestStatus(
                        nino.value, taxYear.value,
                        IndividualItsaStatus(listOf(IndividualItsaStatus.ItsaStatusElement(taxYear.value, listOf(detail))))
                    )
                },
                onCreateBusiness = { input ->
                    appModel.createTestBusiness(input)
                },
                onDeleteTestData = { appModel.deleteTestData() }
            )
        }
        else -> {
            // Remembered across recompositions, so once set it stays set while this branch stays
            // composed, and the business panels then draw even while loading continues.
            var timedOut = remember { mutableStateOf(false) }
            // Keyed on Unit, so the polling coroutine starts once when this branch enters
            // composition and is cancelled when it leaves it, for example on switching to the Home
            // tab.
            LaunchedEffect(Unit) {
                timedOut.value = false
                // Checks every 10 seconds. While the state is still loading (neither LOADED nor
                // FAILED) it sets the flag and keeps looping. Any other state ends the loop and leaves the flag as it was. So a
                // load lasting over 10 seconds stops hiding the panels behind the loading screen.
                while ( true ) {
                    delay(10000L)
                    // Example: a load still running at the 10-second check sets the flag, so the
                    // loading screen gives way. A load that has become FAILED by then ends the
                    // loop with the flag still false, and the check below lets the panels through
                    // anyway.
                    if ( loadingState.value != AppModel.LoadingState.LOADED && loadingState.value != AppModel.LoadingState.FAILED ) {
                        timedOut.value = true
                    }
                    else {
                        break
                    }
                }
            }
            // The loading screen shows only while all three hold: no timeout yet, state not
            // LOADED, state not FAILED. A FAILED load therefore reaches the panels just as a
            // successful one does.
            if ( !timedOut.value  && loadingState.value != AppModel.LoadingState.LOADED &&
                loadingState.value != AppModel.LoadingState.FAILED
            ) {
                LoadingScreen(loadingState = loadingState.value)
                // Returning here means the business flows below are not collected until loading
                // ends or times out.
                return
            }
            // Both flows are collected as Compose state, so a new business selection in the app
            // model recomposes this branch.
            val bsState = appModel.selectedBusinessSummaryFlow.collectAsState()
            val bdState = appModel.selectedBusinessDetailExtendedFlow.collectAsState()
            // With no business selected nothing is drawn past the loading check, even after
            // loading has finished. The extended detail may still be null, and each panel receives
            // it as null.
            val businessSummary = bsState.value?:return
            val businessDetailEx = bdState.value
            val bid = businessSummary.businessId
            val ieReturnDetailsState = appModel.ieReturnDetailsFlow.collectAsState()
            // Dialog visibility survives recomposition. ieReturnOpened sets it and the dialog's
            // dismiss clears it.
            val showQuartersChoiceDialog = remember { mutableStateOf(false) }
            var onQuartersChoice: (()->Unit)? = null
            // Holds the quarters-choice callback handed to every panel; null means there is no
            // choice to offer.
            val qcc = remember { mutableStateOf<(()->Unit)?>(null) }
            // A quarters choice is offered only when exactly one return is listed, it is open, the
            // dialog is not already showing and the extended detail is loaded. Example: two listed
            // returns, or one closed return, leave the callback null, and so does an open dialog.
            if ( ieReturnDetailsState.value.size == 1 ) {
                val ieReturnDetail = ieReturnDetailsState.value[0]
                if ( ieReturnDetail.isOpen && !showQuartersChoiceDialog.value ) {
                    if ( businessDetailEx != null ) {
                        // The lambda holds State objects, so when invoked it reads the current
                        // return list rather than the list seen at composition.
                        onQuartersChoice = remember(ieReturnDetailsState, appModel) { {
                            ieReturnOpened(
                                appModel, ieReturnDetailsState, showQuartersChoiceDialog
                            )
                        }
                        }
                    }
                } else {
                    onQuartersChoice = null
                }
            } else {
                onQuartersChoice = null
            }
            // Copied into remembered state on every composition, so the panels get null as soon as
            // any condition above stops holding.
            qcc.value = onQuartersChoice
            // Rebuilt only when a key changes, such as a new business summary or callback. nino
            // and the return list are State holders read at click time, so a new NINO reaches the
            // handler without rebuilding it.
            val onSelectIEReturnX = remember(
                ieReturnDetailsState, appModel, onSelectIEReturn,
                businessSummary, nino, onSelectDataSource
            ) {
                { detail: IEReturnDetail ->
                    ieReturnSelected(
                        appModel, onSelectIEReturn, businessSummary,
                        ieReturnDetailsState, nino, onSelectDataSource, detail
                    )
                }
            }
            // Keeps only the adjustable-summary sources of the selected business. Example: sources
            // for businesses A and B with A selected leave A's source. A null summaries object or
            // null source list gives an empty list.
            val businessLevels = bsAdjustableSummaries?.businessSources?.filter {
                it.businessId == bid
            }
                ?: listOf()
            // The summaries of all matching sources are flattened into one list for the panel.
            val summaries = businessLevels.flatMap { it.summaries }
            // Only the two property type strings are matched exactly. Every other type, unknown
            // ones included, gets the self-employed panel.
            when (businessSummary.typeOfBusiness) {
                "foreign-property" -> {
                    // The only panel given the foreign property details and a manage-property
                    // action bound to this business ID.
                    ForeignPropertyTabPanel(
                        viewMode = viewMode.intValue,
                        businessDetailEx = businessDetailEx,
                        taxYear = taxYear.value,
                        ieReturnDetails = ieReturnDetailsState.value,
                        fpDetails = fPropertyDetails.value,
                        fpAnnualAllowAndAdjust = fpAnnualAllowAndAdjust.value,
                        lossesAndClaims = lossesAndClaims,
                        bsaSummaries = summaries,
                        onSelectViewMode = onSetViewMode,
                        onManagePropertyDetails = remember(onManagePropertyDetails, bid) {
                            { onManagePropertyDetails(bid) }
                        },
                        onMakeQuartersChoice = qcc.value,
                        onShowBusinessDetail = remember(businessDetailEx) { {
                            showBusinessDetailPanel(
                                businessDetailEx, showBusinessDetail
                            )
                        }
                        },
                        onPrepareSubmission = onSelectIEReturnX,
                        onSelectAllowAndAdjust = remember(
                            fpAnnualAllowAndAdjust, appModel, onSelectAllowAndAdjust,
                            businessSummary, taxYear, fPropertyDetails
                        ) {
                            {
                                // The foreign property details and existing allowances are read at
                                // click time and travel with the process data.
                                fpAllowanceSelected(
                                    appModel, onSelectDataSource, onSelectAllowAndAdjust, businessSummary,
                                    fpAnnualAllowAndAdjust, taxYear, fPropertyDetails
                                )
                            }
                        },
                        onTriggerAdjustableSummary = remember(onTriggerAdjustableSummary, businessSummary, taxYear) {
                            {
                                // The tax year is read at click time, so the process data carries
                                // the year current when clicked while the lambda stays cached
                                // until the callback or summary changes.
                                onTriggerAdjustableSummary(
                                    AAAProcessData(
                                        businessSummary, taxYear.value
                                    )
                                )
                            }
                        },
                        onCreateLossAndClaim = remember(onCreateLossAndClaim, businessSummary, lossesAndClaims) {
                            {
                                // lossesAndClaims is a plain value key, so a new object replaces
                                // the lambda and the latest one is sent. It may be null.
                                onCreateLossAndClaim(businessSummary, lossesAndClaims)
                            }
                        },
                        onSelectBSAdjustableSummary = remember(onSelectBSAdjustableSummary) {
                            {
                                // Keyed only on the callback. The argument is the summary the
                                // panel reports as clicked.
                                bsSummarySelected(
                                    onSelectBSAdjustableSummary, it
                                )
                            }
                        },
                        onChangeAccountingType = remember(appModel, bid) {
                            { path ->
                                businessSourceRequested(appModel, bid, path)
                            }
                        }
                    )
                }
                "uk-property" -> {
                    // Same wiring as the foreign property panel, without the property details and
                    // the manage-property action.
                    UkPropertyTabPanel(
                        viewMode = viewMode.intValue,
                        businessDetailEx = businessDetailEx,
                        taxYear = taxYear.value,
                        ieReturnDetails = ieReturnDetailsState.value,
                        ukpAnnualAllowAndAdjust = ukpAnnualAllowAndAdjust.value,
                        lossesAndClaims = lossesAndClaims,
                        bsaSummaries = summaries,
                        onSelectViewMode = onSetViewMode,
                        onMakeQuartersChoice = qcc.value,
                        onShowBusinessDetail = remember(businessDetailEx) { {
                            showBusinessDetailPanel(
                                businessDetailEx, showBusinessDetail
                            )
                        }
                        },
                        onPrepareSubmission = onSelectIEReturnX,
                        onSelectAllowAndAdjust = remember(
                            ukpAnnualAllowAndAdjust, appModel, onSelectAllowAndAdjust,
                            businessSummary, taxYear
                        ) {
                            {
                                // Only the UK property allowances are added, by named parameter,
                                // and the other optional parameters keep their defaults.
                                ukpAllowanceSelected(
                                    appModel, onSelectDataSource, onSelectAllowAndAdjust, businessSummary,
                                    ukpAnnualAllowAndAdjust, taxYear
                                )
                            }
                        },
                        onTriggerAdjustableSummary = remember(onTriggerAdjustableSummary, businessSummary, taxYear) {
                            {
                                onTriggerAdjustableSummary(
                                    AAAProcessData(
                                        businessSummary, taxYear.value
                                    )
                                )
                            }
                        },
                        onCreateLossAndClaim = remember(onCreateLossAndClaim, businessSummary, lossesAndClaims) {
                            {
                                onCreateLossAndClaim(businessSummary, lossesAndClaims)
                            }
                        },
                        onSelectBSAdjustableSummary = remember(onSelectBSAdjustableSummary) {
                            {
                                bsSummarySelected(
                                    onSelectBSAdjustableSummary, it
                                )
                            }
                        },
                        onChangeAccountingType = remember(appModel, bid) {
                            { path ->
                                businessSourceRequested(appModel, bid, path)
                            }
                        }
                    )
                }
                else -> {
                    // The self-employed panel also gets handlers for the late accounting date rule
                    // and for periods of account, both bound to this business ID.
                    SelfEmployedTabPanel(
                        viewMode = viewMode.intValue,
                        businessDetailEx = businessDetailEx,
                        taxYear = taxYear.value,
                        ieReturnDetails = ieReturnDetailsState.value,
                        seAnnualAllowAndAdjust = seAnnualAllowAndAdjust.value,
                        lossesAndClaims = lossesAndClaims,
                        bsaSummaries = summaries,
                        onSelectViewMode = onSetViewMode,
                        onMakeQuartersChoice = qcc.value,
                        onShowBusinessDetail = remember(businessDetailEx) { {
                            showBusinessDetailPanel(
                                businessDetailEx, showBusinessDetail
                            )
                        }
                        },
                        onPrepareSubmission = onSelectIEReturnX,
                        onSelectAllowAndAdjust = remember(
                            seAnnualAllowAndAdjust, appModel, onSelectAllowAndAdjust,
                            businessSummary, taxYear
                        ) {
                            {
                                // The existing self-employed allowances only decide whether the
                                // data check is skipped. The process data carries just the
                                // business and the tax year.
                                seAllowanceSelected(
                                    appModel, onSelectDataSource, onSelectAllowAndAdjust, businessSummary,
                                    seAnnualAllowAndAdjust, taxYear
                                )
                            }
                        },
                        onTriggerAdjustableSummary = remember(onTriggerAdjustableSummary, businessSummary, taxYear) {
                            {
                                onTriggerAdjustableSummary(
                                    AAAProcessData(
                                        businessSummary, taxYear.value
                                    )
                                )
                            }
                        },
                        onCreateLossAndClaim = remember(onCreateLossAndClaim, businessSummary, lossesAndClaims) {
                            {
                                onCreateLossAndClaim(businessSummary, lossesAndClaims)
                            }
                        },
                        onSelectBSAdjustableSummary = remember(onSelectBSAdjustableSummary) {
                            {
                                bsSummarySelected(
                                    onSelectBSAdjustableSummary, it
                                )
                            }
                        },
                        onChangeLateAcDateRule = remember(appModel, bid) {
                            { value ->
                                businessFieldChanged(appModel, bid, value)
                            }
                        },
                        onChangePeriodsOfAccount = remember(appModel, bid) {
                            { period: PeriodsOfAccount ->
                                periodOfAccountSelected(
                                    appModel, bid, period
                                )
                            }
                        },
                        onChangeAccountingType = remember(appModel, bid) {
                            { path ->
                                businessSourceRequested(appModel, bid, path)
                            }
                        }
                    )
                }
            }
            // Needs the extended detail, whose business detail seeds the dialog and whose business
            // ID receives the chosen quarter value.
            if ( showQuartersChoiceDialog.value && businessDetailEx != null ) {
                QuartersChoiceDialog(
                    businessDetailEx.businessDetail,
                    onSelectNewQuarterChoice = remember(appModel, businessDetailEx) { { value ->
                        detailFieldChanged(appModel, businessDetailEx, value)
                    }
                    },
                    onDismiss = remember { {
                        // Hiding the dialog also lets the quarters choice above be offered again,
                        // since that check requires the dialog to be closed.
                        showQuartersChoiceDialog.value = false
                    }
                    }
                )
            }
        }
    }
}

// Callbacks of the business tab panels.

/**
 * Quarters may only be changed once the first period of the return list has begun; before that a
 * warning is posted instead of opening the choice dialog.
 */
private fun ieReturnOpened(
    appModel: AppModel,
    ieReturnDetails: State<List<IEReturnDetail>>,
    showQuartersChoiceDialog: MutableState<Boolean>
) {
    // An empty return list leaves the dialog closed and posts nothing.
    val first = ieReturnDetails.value.firstOrNull() ?: return
    // The first listed return's start is compared with the clock in epoch milliseconds. A start
    // equal to the current millisecond counts as begun.
    if (PeriodUtil.millisFromIsoDate(first.periodStartIso) > System.currentTimeMillis()) {
        appModel.postWarningMessage("You cannot change accounting periods until the new tax year has started.")
    } else {
        showQuartersChoiceDialog.value = true
    }
}

/**
 * A return can be prepared once its period has started. A fulfilled return always opens; an open
 * one opens only when the data sources hold data, otherwise the data source selection is asked for.
 */
private fun ieReturnSelected(
    appModel: AppModel,
    onSelectIEReturn: (IEReturnProcessData) -> Unit,
    businessSummary: BusinessSummary,
    ieReturnDetails: State<List<IEReturnDetail>>,
    nino: State<String>,
    onSelectDataSource: () -> Unit,
    detail: IEReturnDetail
) {
    // Same start check as ieReturnOpened, but applied to the chosen return itself rather than the
    // first in the list. Example: a return whose period starts tomorrow only posts the warning.
    if (PeriodUtil.millisFromIsoDate(detail.periodStartIso) > System.currentTimeMillis()) {
        appModel.postWarningMessage("You cannot prepare the return before the period has started.")
    } else if (detail.isFulfilled || appModel.checkForAnyData(onSelectDataSource)) {
        // Because of the short-circuit, checkForAnyData runs only for returns that are not
        // fulfilled. The process data bundles the current NINO, the business summary and the
        // chosen return.
        onSelectIEReturn(IEReturnProcessData(nino.value, businessSummary, detail))
    }
}

/**
 * The foreign property allowances also carry the existing declaration and the property details.
 */
private fun fpAllowanceSelected(
    appModel: AppModel,
    onSelectDataSource: () -> Unit,
    onSelectAllowAndAdjust: (AAAProcessData) -> Unit,
    businessSummary: BusinessSummary,
    fpAnnualAllowAndAdjust: State<FPAnnualAllowAndAdjust?>,
    taxYear: State<String>,
    fPropertyDetails: State<List<ForeignPropertyDetail>>
) {
    // Existing allowances skip the data check. Otherwise checkForAnyData decides, and a false
    // result opens nothing here.
    if (fpAnnualAllowAndAdjust.value != null || appModel.checkForAnyData(onSelectDataSource)) {
        onSelectAllowAndAdjust(
            AAAProcessData(businessSummary, taxYear.value, fpAnnualAllowAndAdjust.value, fPropertyDetails.value)
        )
    }
}

/**
 * UK property version of the allowance gate: existing allowances or available data let the
 * selection through.
 */
private fun ukpAllowanceSelected(
    appModel: AppModel,
    onSelectDataSource: () -> Unit,
    onSelectAllowAndAdjust: (AAAProcessData) -> Unit,
    businessSummary: BusinessSummary,
    ukpAnnualAllowAndAdjust: State<UKPAnnualAllowAndAdjust?>,
    taxYear: State<String>
) {
    // Both the check and the process data read the State at click time.
    if (ukpAnnualAllowAndAdjust.value != null || appModel.checkForAnyData(onSelectDataSource)) {
        onSelectAllowAndAdjust(
            AAAProcessData(businessSummary, taxYear.value, ukpAAA = ukpAnnualAllowAndAdjust.value)
        )
    }
}

/**
 * Self-employed version of the allowance gate, with the same rule as the property versions.
 */
private fun seAllowanceSelected(
    appModel: AppModel,
    onSelectDataSource: () -> Unit,
    onSelectAllowAndAdjust: (AAAProcessData) -> Unit,
    businessSummary: BusinessSummary,
    seAnnualAllowAndAdjust: State<SEAnnualAllowAndAdjust?>,
    taxYear: State<String>
) {
    if (seAnnualAllowAndAdjust.value != null || appModel.checkForAnyData(onSelectDataSource)) {
        onSelectAllowAndAdjust(AAAProcessData(businessSummary, taxYear.value))
    }
}

/**
 * Stores the plain business detail in the shared state that the caller owns. A null extended
 * detail sets that state to null.
 */
private fun showBusinessDetailPanel(
    businessDetailEx: BusinessDetailExtended?,
    showBusinessDetail: MutableState<BusinessDetail?>
) {
    showBusinessDetail.value = businessDetailEx?.businessDetail
}

/**
 * Logs the calculation ID, then forwards the summary unchanged.
 */
private fun bsSummarySelected(
    onSelectBSAdjustableSummary: (BSAdjustableSummaries.BusinessSourceSummary) -> Unit,
    summary: BSAdjustableSummaries.BusinessSourceSummary
) {
    Log.i { "Selected BS Adjustable Summary with cid ${summary.calculationId}" }
    onSelectBSAdjustableSummary(summary)
}

/**
 * Forwards an accounting type change from the property and self-employed panels to the app model
 * for the business ID bound when the handler was remembered.
 */
private fun businessSourceRequested(appModel: AppModel, businessId: String, accountingType: String) {
    appModel.setAccountingType(businessId, accountingType)
}

/**
 * Forwards the late accounting date rule action, given by the self-employed panel, for the bound
 * business ID.
 */
private fun businessFieldChanged(appModel: AppModel, businessId: String, lateAcDateRuleAction: String) {
    appModel.setLateAcDateRuleAction(businessId, lateAcDateRuleAction)
}

/**
 * Forwards the chosen periods of account for the bound business ID.
 */
private fun periodOfAccountSelected(appModel: AppModel, businessId: String, periodsOfAccount: PeriodsOfAccount) {
    appModel.setPeriodsOfAccount(businessId, periodsOfAccount)
}

/**
 * Takes the business ID from the extended detail's business detail rather than from the selected
 * summary.
 */
private fun detailFieldChanged(appModel: AppModel, businessDetailEx: BusinessDetailExtended, quarterChoice: String) {
    appModel.setActiveQuarterChoice(businessDetailEx.businessDetail.businessId, quarterChoice)
}

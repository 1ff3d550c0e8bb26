package uk.co.norviria.pcitsabridge.ui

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
import uk.co.norviria.pcitsabridge.data.BusinessSummary
import uk.co.norviria.pcitsabridge.data.FPAnnualAllowAndAdjust
import uk.co.norviria.pcitsabridge.data.FinalDeclarationObligations
import uk.co.norviria.pcitsabridge.data.IEReturnDetail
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

// Content of the tabs card: picks the tab panel for the selected tab and, for
// the business tabs, shows the loading screen and the business-level panels.
@Composable
fun ColumnScope.TabsPanel(
    appModel: AppModel,
    selectedTab: State<String>,
    activeUser: State<UserModel?>,
    dataSourcePaths: State<List<String>>,
    onSelectDataSource: () -> Unit,
    activeAccount: State<ActiveAccount?>,
    onSelectIEReturn: (IEReturnDetail) -> Unit,
    nino: State<String>,
    taxYear: State<String>,
    loadingState: State<AppModel.LoadingState>,
    viewMode: MutableIntState,
    taxCalculations: State<TaxCalculations?>,
    taxLiabilityAdjustments: TaxLiabilityDataModel.TaxLiabilityAdjustments,
    showTaxLiabilityAdjustments: MutableState<Boolean>,
    onManageAccountDetails: () -> Unit,
    vatCustomerInfo: State<VatCustomerInfo?>,
    vatObligations: State<VatObligations?>,
    vatPayments: State<VatPayments?>,
    vatLiabilities: State<VatLiabilities?>,
    vatPenalties: State<VatPenalties?>,
    onSelectVatObligation: (VatObligations) -> Unit,
    finalObligations: State<FinalDeclarationObligations?>,
    bsAdjustableSummaries: BSAdjustableSummaries?,
    onSetViewMode: (Int) -> Unit,
    onManagePropertyDetails: (String) -> Unit,
    fpAnnualAllowAndAdjust: State<FPAnnualAllowAndAdjust?>,
    onSelectAllowAndAdjust: (Any) -> Unit,
    ukpAnnualAllowAndAdjust: State<UKPAnnualAllowAndAdjust?>,
    seAnnualAllowAndAdjust: State<SEAnnualAllowAndAdjust?>,
    fPropertyDetails: State<List<String>>,
    lossesAndClaims: LossesAndClaims,
    onTriggerAdjustableSummary: (AAAProcessData) -> Unit,
    onCreateLossAndClaim: (BusinessSummary) -> Unit,
    onSelectBSAdjustableSummary: (BSAdjustableSummaries.BusinessSourceSummary) -> Unit,
    showBusinessDetail: MutableState<Boolean>
) {
    val tab = selectedTab.value
    // Tabs are matched by title. Any title not listed here is treated as a business tab.
    when {
        tab == "Home" -> {
            // Picking a final obligation also clears the extended business detail, so no detail
            // from another business stays selected.
            UserTabPanel(
                model = activeUser.value,
                account = activeAccount.value,
                testMode = appModel.isTestMode(),
                dataSources = dataSourcePaths.value,
                obligations = finalObligations.value,
                onLogout = { appModel.logout() },
                onSelectDataSource = onSelectDataSource,
                onSelectPath = { path ->
                    appModel.dataSourcePath = path
                },
                onManageAccountDetails = onManageAccountDetails,
                onSelectAccount = { appModel.selectAccount("") },
                onSelectObligation = { obligation ->
                    appModel.selectedFinalObligation = obligation
                    appModel.selectedBusinessDetailExtended = null
                }
            )
        }
        // This is a prefix match, so any tab whose title starts with "Agent" goes to the agent
        // panel.
        tab.startsWith("Agent") -> {
            AgentTabPanel(
                appModel = appModel,
                account = activeAccount.value,
                testMode = appModel.isTestMode()
            )
        }
        tab == "Income Tax" -> {
            // Without an active account, the Income Tax tab draws nothing.
            val account = activeAccount.value ?: return
            IncomeTaxTabPanel(
                account = account,
                testMode = appModel.isTestMode(),
                adjustments = taxLiabilityAdjustments,
                calculations = taxCalculations.value,
                onShowAdjustments = { showTaxLiabilityAdjustments.value = true },
                onSelectCalculation = { calculation ->
                    if (calculation.futures.isNotEmpty()) {
                        // The futures list is known to be non-empty here, so the detail is never
                        // null and an event is always built from the first future.
                        val detail = calculation.futures.firstOrNull()
                        appModel.triggerManageCalculationEvent(
                            detail?.let { CalculationDetailsEvent(calculation, it) }
                        )
                    } else {
                        appModel.selectedCalculation = calculation
                        // In this branch the futures list is empty, so the detail stored is null.
                        val detail = calculation.futures.firstOrNull()
                        appModel.selectedCalculationDetail = detail
                        // Clears any selected liability id so it does not carry over from an
                        // earlier calculation.
                        appModel.selectedCalcIdLiabilityId = ""
                        // Uses the nino flow's current value and the tax year the model has
                        // selected, not the values passed into this composable.
                        appModel.triggerSelectCalculation(appModel.ninoFlow.value, appModel.selectedTaxYear)
                    }
                },
                onManageDetail = { calculation ->
                    val detail = calculation.futures.firstOrNull()
                    appModel.triggerManageCalculationEvent(
                        detail?.let { CalculationDetailsEvent(calculation, it) }
                    )
                },
                onNoteChanged = { note ->
                    appModel.triggerCalculationNoteEvent(
                        CalculationNoteEvent(note, account.nino, account.taxYear)
                    )
                }
            )
        }
        tab == "VAT" -> {
            VatTabPanel(
                account = activeAccount.value,
                testMode = appModel.isTestMode(),
                info = vatCustomerInfo.value,
                obligations = vatObligations.value,
                payments = vatPayments.value,
                liabilities = vatLiabilities.value,
                penalties = vatPenalties.value,
                onSelectObligation = onSelectVatObligation,
                onSelectPenalty = { penalty ->
                    val account = activeAccount.value ?: return@VatTabPanel
                    appModel.triggerManageVatPenaltiesEvent(ManageVatPenaltiesEvent(penalty, account.vrn))
                }
            )
        }
        tab == "Test Settings" -> {
            // Creating a business sends a loop count one higher than the input, as a string; for
            // example, 2 becomes "3".
            TestSettingsTabPanel(
                model = activeUser.value,
                account = activeAccount.value,
                onManageAccountDetails = onManageAccountDetails,
                onStatusDetail = { detail ->
                    appModel.statusDetailFlow.value = detail
                    appModel.statusDetailSelector.triggerEvent(StatusDetailEvent(detail, nino.value, taxYear.value))
                },
                onCreateBusiness = { input ->
                    appModel.createBusinessDetailsInputFlow.value = input
                    appModel.createBusinessDetails.triggerEvent(
                        CreateBusinessDetailsEvent(
                            nino = appModel.getNino(),
                            createBusinessDetailsData = CreateBusinessDetailsData(
                                nino = appModel.getNino(),
                                originalFieldValues = input.originalFieldValues,
                                loopCount = (input.loopCount + 1).toString()
                            )
                        )
                    )
                },
                onDeleteTestData = { appModel.deleteTestData() }
            )
        }
        else -> {
            // The timer below runs once each time this branch enters the composition, because it
            // is keyed on Unit. Moving between two tabs that both fall into this branch keeps the
            // same timer and flag. Once set to true, the flag stays true until the branch is left
            // and composed again.
            var timedOut = remember { mutableStateOf(false) }
            LaunchedEffect(Unit) {
                timedOut.value = false
                // Checks every 10 seconds. While the state is still LOADING it sets the flag and
                // keeps looping. Any other state ends the loop and leaves the flag as it was. So a
                // load lasting over 10 seconds stops hiding the panels behind the loading screen.
                while ( true ) {
                    delay(10000L)
                    if ( loadingState.value == AppModel.LoadingState.LOADING ) {
                        timedOut.value = true
                    }
                    else {
                        break
                    }
                }
            }
            // The loading screen shows only until the timer fires, and never once loading is
            // LOADED or FAILED. After a timeout the panels below render even though data may still
            // be loading.
            if ( !timedOut.value  && loadingState.value != AppModel.LoadingState.LOADED &&
                loadingState.value != AppModel.LoadingState.FAILED
            ) {
                LoadingScreen(state = loadingState.value)
                // Returning here skips every later call, including the flow collections, until the
                // next recomposition passes this check.
                return
            }
            val bsState = appModel.selectedBusinessSummaryFlow.collectAsState()
            val bdState = appModel.selectedBusinessDetailExtendedFlow.collectAsState()
            // No selected business summary means nothing is drawn for this tab.
            val businessSummary = bsState.value?:return
            val businessDetailEx = bdState.value
            val bid = businessSummary.businessId
            val ieReturnDetailsState = appModel.ieReturnDetailsFlow.collectAsState()
            val showQuartersChoiceDialog = remember { mutableStateOf(false) }
            // A quarters-choice callback is offered only when there is exactly one return detail,
            // that return is open, the dialog is not already showing and the extended business
            // detail is loaded. In every other case the callback is null.
            var onQuartersChoice: (()->Unit)? = null
            val qcc = remember { mutableStateOf<(()->Unit)?>(null) }
            if ( ieReturnDetailsState.value.size == 1 ) {
                val ieReturnDetail = ieReturnDetailsState.value[0]
                // While the dialog is open, this condition is false, so the panels get no
                // quarters-choice callback until the dialog closes.
                if ( ieReturnDetail.isOpen && !showQuartersChoiceDialog.value ) {
                    if ( businessDetailEx != null ) {
                        // The key is the State object, not its value, so the same lambda is kept
                        // across updates and reads the current details when it is called.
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
            // This is written again on each recomposition, so the panels always get the callback
            // worked out in this pass.
            qcc.value = onQuartersChoice
            // The State objects are keys here rather than their values, so the lambda is rebuilt
            // only when a holder, the model, the callback or the business summary changes. Current
            // values are read at call time.
            val onSelectIEReturnX = remember(
                ieReturnDetailsState, appModel, onSelectIEReturn,
                businessSummary, nino, selectedTab
            ) {
                { detail: IEReturnDetail ->
                    ieReturnSelected(
                        appModel, onSelectIEReturn, businessSummary,
                        ieReturnDetailsState, nino, selectedTab, detail
                    )
                }
            }
            // Only the adjustable summaries whose business id matches the selected business are
            // kept. If there are no summaries at all, the result is an empty list.
            val businessLevels = bsAdjustableSummaries?.businessSources?.filter {
                it.businessId == bid
            }
                ?: listOf()
            val summaries = businessLevels.flatMap { it.summaries }
            // Only "foreign-property" and "uk-property" get their own panels. Any other type,
            // including an unknown one, is shown as self-employment.
            when (businessSummary.typeOfBusiness) {
                "foreign-property" -> {
                    ForeignPropertyTabPanel(
                        viewMode = viewMode.intValue,
                        extended = businessDetailEx,
                        taxYear = taxYear.value,
                        ieReturnDetails = ieReturnDetailsState.value,
                        fPropertyDetails = fPropertyDetails.value,
                        fpAllowance = fpAnnualAllowAndAdjust.value,
                        claims = lossesAndClaims,
                        summaries = summaries,
                        onSetViewMode = onSetViewMode,
                        onManageProperty = remember(onManagePropertyDetails, bid) {
                            { onManagePropertyDetails(bid) }
                        },
                        onQuartersChoice = qcc.value,
                        onShowBusinessDetail = remember(businessDetailEx) { {
                            // Keyed on the extended detail, so the panel opens with the detail
                            // current at the last change rather than one captured earlier.
                            showBusinessDetailPanel(
                                businessDetailEx, showBusinessDetail
                            )
                        }
                        },
                        onSubmit = onSelectIEReturnX,
                        onAllowance = remember(
                            fpAnnualAllowAndAdjust, appModel, onSelectAllowAndAdjust,
                            businessSummary, taxYear, fPropertyDetails
                        ) {
                            {
                                fpAllowanceSelected(
                                    appModel, onSelectAllowAndAdjust, businessSummary,
                                    fpAnnualAllowAndAdjust, taxYear, fPropertyDetails
                                )
                            }
                        },
                        onTrigger = remember(onTriggerAdjustableSummary, businessSummary, taxYear) {
                            {
                                // The tax year is read when the action is clicked, not when the
                                // lambda is remembered, because taxYear is a State.
                                onTriggerAdjustableSummary(
                                    AAAProcessData(
                                        businessSummary, taxYear.value
                                    )
                                )
                            }
                        },
                        onCreateLoss = remember(onCreateLossAndClaim, businessSummary) {
                            {
                                onCreateLossAndClaim(businessSummary)
                            }
                        },
                        onSelectBusinessSource = remember(onSelectBSAdjustableSummary) {
                            {
                                // This lambda depends only on the callback, so it survives changes
                                // of business.
                                bsSummarySelected(
                                    onSelectBSAdjustableSummary, it
                                )
                            }
                        },
                        onRequest = remember(appModel, bid) {
                            { path ->
                                businessSourceRequested(appModel, bid, path)
                            }
                        }
                    )
                }
                "uk-property" -> {
                    UkPropertyTabPanel(
                        viewMode = viewMode.intValue,
                        extended = businessDetailEx,
                        taxYear = taxYear.value,
                        ieReturnDetails = ieReturnDetailsState.value,
                        adjust = ukpAnnualAllowAndAdjust.value,
                        claims = lossesAndClaims,
                        summaries = summaries,
                        onSetViewMode = onSetViewMode,
                        onQuartersChoice = qcc.value,
                        onShowBusinessDetail = remember(businessDetailEx) { {
                            showBusinessDetailPanel(
                                businessDetailEx, showBusinessDetail
                            )
                        }
                        },
                        onSubmit = onSelectIEReturnX,
                        onAllowance = remember(
                            ukpAnnualAllowAndAdjust, appModel, onSelectAllowAndAdjust,
                            businessSummary, taxYear
                        ) {
                            {
                                ukpAllowanceSelected(
                                    appModel, onSelectAllowAndAdjust, businessSummary,
                                    ukpAnnualAllowAndAdjust, taxYear
                                )
                            }
                        },
                        onTrigger = remember(onTriggerAdjustableSummary, businessSummary, taxYear) {
                            {
                                onTriggerAdjustableSummary(
                                    AAAProcessData(
                                        businessSummary, taxYear.value
                                    )
                                )
                            }
                        },
                        onCreateLoss = remember(onCreateLossAndClaim, businessSummary) {
                            {
                                onCreateLossAndClaim(businessSummary)
                            }
                        },
                        onSelectBusinessSource = remember(onSelectBSAdjustableSummary) {
                            {
                                bsSummarySelected(
                                    onSelectBSAdjustableSummary, it
                                )
                            }
                        },
                        onRequest = remember(appModel, bid) {
                            { path ->
                                businessSourceRequested(appModel, bid, path)
                            }
                        }
                    )
                }
                else -> {
                    SelfEmployedTabPanel(
                        viewMode = viewMode.intValue,
                        extended = businessDetailEx,
                        taxYear = taxYear.value,
                        ieReturnDetails = ieReturnDetailsState.value,
                        adjust = seAnnualAllowAndAdjust.value,
                        claims = lossesAndClaims,
                        summaries = summaries,
                        onSetViewMode = onSetViewMode,
                        onQuartersChoice = qcc.value,
                        onShowBusinessDetail = remember(businessDetailEx) { {
                            showBusinessDetailPanel(
                                businessDetailEx, showBusinessDetail
                            )
                        }
                        },
                        onSubmit = onSelectIEReturnX,
                        onAllowance = remember(
                            seAnnualAllowAndAdjust, appModel, onSelectAllowAndAdjust,
                            businessSummary, taxYear
                        ) {
                            {
                                seAllowanceSelected(
                                    appModel, onSelectAllowAndAdjust, businessSummary,
                                    seAnnualAllowAndAdjust, taxYear
                                )
                            }
                        },
                        onTrigger = remember(onTriggerAdjustableSummary, businessSummary, taxYear) {
                            {
                                onTriggerAdjustableSummary(
                                    AAAProcessData(
                                        businessSummary, taxYear.value
                                    )
                                )
                            }
                        },
                        onCreateLoss = remember(onCreateLossAndClaim, businessSummary) {
                            {
                                onCreateLossAndClaim(businessSummary)
                            }
                        },
                        onSelectBusinessSource = remember(onSelectBSAdjustableSummary) {
                            {
                                bsSummarySelected(
                                    onSelectBSAdjustableSummary, it
                                )
                            }
                        },
                        onFieldChanged = remember(appModel, bid) {
                            { value ->
                                businessFieldChanged(appModel, bid, value)
                            }
                        },
                        onSelectPeriod = remember(appModel, bid) {
                            { period: PeriodsOfAccount ->
                                periodOfAccountSelected(
                                    appModel, bid, period
                                )
                            }
                        },
                        onRequest = remember(appModel, bid) {
                            { path ->
                                businessSourceRequested(appModel, bid, path)
                            }
                        }
                    )
                }
            }
            // The dialog needs the extended detail; if that detail is null, the dialog stays
            // hidden even when the flag is set.
            if ( showQuartersChoiceDialog.value && businessDetailEx != null ) {
                QuartersChoiceDialog(
                    businessDetailEx.businessDetail,
                    onChoice = remember(appModel, businessDetailEx) { { value ->
                        detailFieldChanged(appModel, businessDetailEx, value)
                    }
                    },
                    onDismiss = remember { {
                        // Dismissing only hides the dialog. It does not reset or apply the chosen
                        // value.
                        showQuartersChoiceDialog.value = false
                    }
                    }
                )
            }
        }
    }
}

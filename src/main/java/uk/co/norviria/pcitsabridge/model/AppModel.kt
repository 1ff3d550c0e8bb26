/*
 * Holds the app's view of one taxpayer or agent account and talks to HMRC for it. Each fetch runs
 * in appModelScope, calls hmrcService and publishes its result into a private MutableStateFlow,
 * which the UI reads through a read-only StateFlow. Derived flows such as the tab titles, the
 * selected business and the return details combine those state flows, so a fetch or a tab change
 * recomputes them. The init block reloads account data when the account's key fields, HMRC access
 * or ITSA status change, clearing the old data first when the NINO changes, and it keeps the data
 * source files watched. Submissions post HmrcWait, Success or Failure events on one shared
 * progress flow and then refetch what they changed. Failures are reported through the startup
 * model's message posting rather than thrown.
 */
package uk.co.norviria.pcitsabridge.model

import SelbeVan.ClientSettings
import SelbeVan.FilePair
import androidx.compose.runtime.mutableStateSetOf
import androidx.compose.runtime.snapshots.SnapshotStateSet
import io.github.irgaly.kfswatch.KfsDirectoryWatcher
import kotlin.Pair
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import uk.co.norviria.pcitsabridge.data.BSAdjustableSummaries
import uk.co.norviria.pcitsabridge.data.BusinessDetail
import uk.co.norviria.pcitsabridge.data.BusinessDetailExtended
import uk.co.norviria.pcitsabridge.data.BusinessSummary
import uk.co.norviria.pcitsabridge.data.FPAnnualAllowAndAdjust
import uk.co.norviria.pcitsabridge.data.FPBSASProcessData
import uk.co.norviria.pcitsabridge.data.FPPeriodSubmission
import uk.co.norviria.pcitsabridge.data.FinalDeclarationObligations
import uk.co.norviria.pcitsabridge.data.ForeignPropertyDetail
import uk.co.norviria.pcitsabridge.data.HMRCAssist
import uk.co.norviria.pcitsabridge.data.IEReturnDetail
import uk.co.norviria.pcitsabridge.data.IncomeAndExpenditureObligations
import uk.co.norviria.pcitsabridge.data.IndividualCalculation
import uk.co.norviria.pcitsabridge.data.LateAccountingDateRule
import uk.co.norviria.pcitsabridge.data.LossesAndClaims
import uk.co.norviria.pcitsabridge.data.PeriodsOfAccount
import uk.co.norviria.pcitsabridge.data.SEAnnualAllowAndAdjust
import uk.co.norviria.pcitsabridge.data.SEBSASProcessData
import uk.co.norviria.pcitsabridge.data.SEPeriodSubmission
import uk.co.norviria.pcitsabridge.data.SourceDataModel
import uk.co.norviria.pcitsabridge.data.TaxCalculations
import uk.co.norviria.pcitsabridge.data.TaxLiabilityDataModel
import uk.co.norviria.pcitsabridge.data.UKPAnnualAllowAndAdjust
import uk.co.norviria.pcitsabridge.data.UKPBSASProcessData
import uk.co.norviria.pcitsabridge.data.UKPPeriodSubmission
import uk.co.norviria.pcitsabridge.data.VatCustomerInfo
import uk.co.norviria.pcitsabridge.data.VatFinancialDetails
import uk.co.norviria.pcitsabridge.data.VatLiabilities
import uk.co.norviria.pcitsabridge.data.VatObligations
import uk.co.norviria.pcitsabridge.data.VatPayments
import uk.co.norviria.pcitsabridge.data.VatPenalties
import uk.co.norviria.pcitsabridge.data.VatReturn
import uk.co.norviria.pcitsabridge.network.HMRCService
import uk.co.norviria.pcitsabridge.settings.SettingsManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import uk.co.norviria.pcitsabridge.data.TestBusiness
import uk.co.norviria.pcitsabridge.ui.CreateBusinessDetailsInput
import uk.co.norviria.pcitsabridge.ui.LaunchEvent
import uk.co.norviria.util.PeriodUtil
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.SupervisorJob
import uk.co.norviria.common.log.Log
import uk.co.norviria.pcitsabridge.data.BusinessList
import uk.co.norviria.pcitsabridge.data.getItsaSignupDetails
import uk.co.norviria.pcitsabridge.network.HmrcDataStructResult
import kotlinx.datetime.LocalDate
import kotlinx.datetime.Month
import uk.co.norviria.pcitsabridge.data.BusinessType
import kotlin.time.Duration.Companion.seconds
import uk.co.norviria.pcitsabridge.data.AAAProcessData
import uk.co.norviria.pcitsabridge.data.TaxLiabilityDataModel.TaxLiabilityAdjustments
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.asStateFlow
import uk.co.norviria.pcitsabridge.data.SEBSAdjustableSummary
import uk.co.norviria.pcitsabridge.data.SEBSAdjustments
import uk.co.norviria.pcitsabridge.data.UKPBSAdjustableSummary
import uk.co.norviria.pcitsabridge.data.UKPBSAdjustments
import uk.co.norviria.common.util.onZipAppdata
import uk.co.norviria.pcitsabridge.data.FPBSAdjustableSummary
import uk.co.norviria.pcitsabridge.data.FPBSAdjustments
import uk.co.norviria.pcitsabridge.data.ForeignPropertyDetails
import kotlinx.coroutines.withContext
import SelbeVan.AgentSettings
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import uk.co.norviria.pcitsabridge.data.AgentInvitation
import uk.co.norviria.pcitsabridge.data.ReportingType
import uk.co.norviria.pcitsabridge.data.createReturnDetails
import kotlin.math.roundToInt

/**
 * Main application logic for the in-app interface with iT-SA backend
 */
class AppModel (
    internal val settingsManager: SettingsManager,
    internal val startupModel: StartupModel,
    internal val sourceDataModel: SourceDataModel
) {
    /**
     * Stages of the account load. _loadingStateFlow starts at START_UP, and since that flow is
     * internal, code elsewhere in the module can move it through the other stages.
     */
    enum class LoadingState {
        START_UP,
        WAITING_DETAILS,
        LOADING_SE,
        LOADING_UKP,
        LOADING_FP,
        LOADED,
        FAILED
    }

    /**
     * Plain fields with empty defaults; title is a val, so it stays empty for the whole life of
     * the model.
     */
    var name: String = ""
    val title: String = ""

    /**
     * SupervisorJob keeps one failed request from cancelling the scope and the other requests
     * still running in it.
     */
    // Background scope for model work
    internal val appModelScope = CoroutineScope(Dispatchers.Default + SupervisorJob()) // coroutineScope for child-coroutines

    /**
     * A set, so a message equal to one already present is held once. Compose observes changes to
     * it. It is the startup model's set, which the posted alerts, warnings and errors fill.
     */
    val alertMessages: SnapshotStateSet<AppMessage> = startupModel.alertMessages

    /**
     * These three flows are the very objects the settings and startup models hold, so the NINO,
     * tax year and active user seen here always match theirs. The fetch methods read .value from
     * them at the moment they run, not when they are called from the UI.
     */
    val ninoFlow: StateFlow<String> = settingsManager.ninoFlow
    val taxYearFlow: StateFlow<String> = settingsManager.taxYearFlow
    val activeUserFlow: StateFlow<UserModel?> = startupModel.activeUserFlow
    // Derivable flow's...
    val availableClientsFlow: StateFlow<List<ClientSettings>?> = settingsManager.availableClientsFlow
    /**
     * The active account drives most of the model: the init block reloads data when it changes,
     * tabTitlesFlow reads its agent flag, NINO and VRN, and the agent methods return early when it
     * is null or has no agent.
     */
    val activeAccountFlow: StateFlow<ActiveAccount?> = startupModel.activeAccountFlow

    /**
     * Filled by code outside this file, since it is internal; clearDataFlows resets it to an empty
     * map when the account's NINO changes.
     */
    internal val _authorisedServicesFlow = MutableStateFlow<Map<String, Boolean>>(emptyMap())
    val authorisedServicesFlow: StateFlow<Map<String, Boolean>> = _authorisedServicesFlow

    // One HMRC client per app: StartupModel sets it up for the active account.
    internal val hmrcService: HMRCService = startupModel.hmrcService

    /**
     * Reset to null by clearDataError. dataSourcePathsFlow is built by the source data model's
     * errorChecking, which is given this model as its argument while the model is still being
     * constructed.
     */
    internal val _dataSourceErrorFlow = MutableStateFlow<SourceDataError?>(null)
    val dataSourceErrorFlow: StateFlow<SourceDataError?> = _dataSourceErrorFlow
    val dataSourcePathsFlow: StateFlow<List<FilePair>?> = sourceDataModel.errorChecking(this)

    // Tracks the application load state.
    internal val _loadingStateFlow = MutableStateFlow(LoadingState.START_UP)
    /**
     * Read-only view of the load stage; it reads START_UP until another stage is set.
     */
    val loadingStateFlow: StateFlow<LoadingState> = _loadingStateFlow

    // Null until the business list is first fetched for the account.
    private val _businessSummariesFlow = MutableStateFlow<List<BusinessSummary>?>(null)
    /**
     * Only a successful fetch in getBusinessSummariesList sets it, and clearDataFlows returns it
     * to null. tabTitlesFlow, the selected summary flow and getBusinessType all read it.
     */
    val businessSummariesFlow: StateFlow<List<BusinessSummary>?> = _businessSummariesFlow

    /**
     * Business details keyed by business id. getBusinessDetail adds or replaces one entry per
     * successful call, so the details of several businesses build up side by side.
     */
    internal val _businessDetailMapFlow = MutableStateFlow(emptyMap<String, BusinessDetail>())
    val businessDetailFlow: StateFlow<Map<String, BusinessDetail>> = _businessDetailMapFlow

    /**
     * Accounting type per business id, added by getAccountingType through an atomic update.
     */
    private val _accountingTypeMapFlow = MutableStateFlow(emptyMap<String, String>())

    /**
     * Periods of account per business id; getSEPeriodsOfAccount adds an entry only when the
     * service returns a non-null value.
     */
    private val _periodsOfAccountMapFlow = MutableStateFlow(emptyMap<String, PeriodsOfAccount>())

    /**
     * Late accounting date rule per business id, set by getSELateAccountingDateRule. All three of
     * these maps feed selectedBusinessDetailExtendedFlow and are emptied by clearDataFlows.
     */
    private val _lateAcDateRuleMapFlow = MutableStateFlow(emptyMap<String, LateAccountingDateRule>())

    /**
     * Replaced on each successful getIncomeAndExpendObligations call. It holds obligations for
     * every business of the NINO, and toReturnDetails filters them down to one business.
     */
    private val _ieObligationsFlow = MutableStateFlow<IncomeAndExpenditureObligations?>(null)
    val ieObligationsFlow: StateFlow<IncomeAndExpenditureObligations?> = _ieObligationsFlow

    // Home, one tab per business (its trading name, or its type when that is blank), then Income
    // Tax with a NINO, VAT with a VRN and Test Settings in test mode with a NINO. An agent account
    // has its Agent tab (the client list) after Home.
    val tabTitlesFlow: StateFlow<List<String>> =
        combine(activeAccountFlow, _businessSummariesFlow, settingsManager.appSettingsFlow) { account, summaries, appSettings ->
            buildList {
                add("Home")
                if (account?.isAgent == true) add("Agent")
                // Titles follow the order of the business summaries, which
                // getBusinessSummariesList sorts with UK property first. Example: a non-agent
                // account with a NINO and a VRN, one business traded as "Shop" and test mode off
                // gives Home, Shop, Income Tax, VAT.
                summaries.orEmpty().forEach { add(it.tradingName.ifBlank { it.typeOfBusiness }) }
                if (!account?.nino.isNullOrBlank()) add("Income Tax")
                if (!account?.vrn.isNullOrBlank()) add("VAT")
                // Test Settings needs all three conditions: the IGNORE_TEST_MODE switch off,
                // is_test_mode set in the app settings, and a NINO on the account.
                if (!SettingsManager.IGNORE_TEST_MODE && appSettings.is_test_mode && !account?.nino.isNullOrBlank()) add("Test Settings")
            }
        }.stateIn(appModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Holds a tab title from tabTitlesFlow, "Home" at first. The selected flows below look the
     * business up by this title.
     */
    private val _selectedTabFlow =  MutableStateFlow("Home")
    /**
     * selectTab stores any title given to it, and clearDataFlows resets it to Home.
     */
    val selectedTabFlow: StateFlow<String> = _selectedTabFlow

    /**
     * If no summary matches the selected tab, a default BusinessSummary() stands in, so collectors
     * never receive null.
     */
    val selectedBusinessSummaryFlow: StateFlow<BusinessSummary> =
        combine(_businessSummariesFlow, _selectedTabFlow) { summaries, tab ->
            selectedBusinessSummary(summaries, tab) ?: BusinessSummary()
        }.stateIn(appModelScope, SharingStarted.Eagerly, BusinessSummary())

    /**
     * Same lookup for the detail. The detail for the selected summary comes from the detail map,
     * and a default BusinessDetail() stands in until getBusinessDetail has filled the map for that
     * business.
     */
    val selectedBusinessDetailFlow: StateFlow<BusinessDetail> =
        combine(_businessDetailMapFlow, selectedBusinessSummaryFlow) { details, summary ->
            selectedBusinessDetail(summary, details) ?: BusinessDetail()
        }.stateIn(appModelScope, SharingStarted.Eagerly, BusinessDetail())

    // The selected business detail together with its accounting type, periods of account
    // and late accounting date rule.
    val selectedBusinessDetailExtendedFlow: StateFlow<BusinessDetailExtended> =
        combine(
            selectedBusinessDetailFlow,
            _accountingTypeMapFlow,
            _periodsOfAccountMapFlow,
            _lateAcDateRuleMapFlow
        ) { detail, accountingTypes, periodsOfAccount, lateAcDateRules ->
            BusinessDetailExtended(
                detail,
                accountingTypes[detail.businessId].orEmpty(),
                periodsOfAccount[detail.businessId],
                lateAcDateRules[detail.businessId]
            )
        }.stateIn(appModelScope, SharingStarted.Eagerly, BusinessDetailExtended(BusinessDetail(), "", null, null))

    /**
     * Final declaration obligations from getFinalObligations. In test mode it holds a single
     * synthesized open obligation instead of the fetched ones.
     */
    private val _finalObligationsFlow = MutableStateFlow<FinalDeclarationObligations?>(null)
    val finalObligationsFlow: StateFlow<FinalDeclarationObligations?> = _finalObligationsFlow

    /**
     * Foreign property details of the last business fetched by getForeignPropertyDetails. A
     * successful fetch replaces the list and NotFound empties it. getFPBSAdjustableSummary takes a
     * snapshot of it.
     */
    internal val _foreignPropertyDetailsFlow =
        MutableStateFlow<List<ForeignPropertyDetail>>(emptyList<ForeignPropertyDetail>())
    val foreignPropertyDetailsFlow: StateFlow<List<ForeignPropertyDetail>> = _foreignPropertyDetailsFlow

    /**
     * Holds a business id with that business's SE period submission, so only one business's
     * submission is kept at a time. It starts as an empty id with an empty submission, and
     * clearDataFlows sets it to null.
     */
    internal val _sePeriodSubmissionFlow: MutableStateFlow<Pair<String, SEPeriodSubmission>?> =
        MutableStateFlow(Pair("", SEPeriodSubmission()))
    /**
     * Turns the pair into a one-entry map, and null into an empty map. Example: ("B1", s) gives
     * {B1=s}. It runs in its own scope and only while subscribed, so it keeps its empty starting
     * map until something collects it.
     */
    val sePeriodSubmissionFlow: StateFlow<Map<String, SEPeriodSubmission>> =
        _sePeriodSubmissionFlow.map { submissionPair -> submissionPair?.let { mapOf(it) }.orEmpty() }
            .stateIn(
                CoroutineScope(Dispatchers.Default),
                SharingStarted.WhileSubscribed(), mutableMapOf<String, SEPeriodSubmission>()
            )

    /**
     * Unlike the SE flow, the UK property and foreign property pairs are exposed as they are,
     * nullable, with no conversion to a map.
     */
    internal val _ukpPeriodSubmissionFlow: MutableStateFlow<Pair<String, UKPPeriodSubmission>?> =
        MutableStateFlow(Pair("", UKPPeriodSubmission()))
    val ukpPeriodSubmissionFlow: StateFlow<Pair<String, UKPPeriodSubmission>?> = _ukpPeriodSubmissionFlow

    internal val _fpPeriodSubmissionFlow: MutableStateFlow<Pair<String, FPPeriodSubmission>?> =
        MutableStateFlow(Pair("", FPPeriodSubmission()))
    val fpPeriodSubmissionFlow: StateFlow<Pair<String, FPPeriodSubmission>?> = _fpPeriodSubmissionFlow

    /**
     * Adjustable summary process data. Each of the three get...BSAdjustableSummary calls replaces
     * its own flow with the latest summary fetched, and clearDataFlows sets all three to null.
     */
    private val _seBSASProcessDataFlow = MutableStateFlow<SEBSASProcessData?>(null)
    val seBSASProcessDataFlow: StateFlow<SEBSASProcessData?> = _seBSASProcessDataFlow

    private val _ukpBSASProcessDataFlow = MutableStateFlow<UKPBSASProcessData?>(null)
    val ukpBSASProcessDataFlow: StateFlow<UKPBSASProcessData?> = _ukpBSASProcessDataFlow

    private val _fpBSASProcessDataFlow = MutableStateFlow<FPBSASProcessData?>(null)
    val fpBSASProcessDataFlow: StateFlow<FPBSASProcessData?> = _fpBSASProcessDataFlow

    /**
     * The annual allowance and adjustment flows start with empty default objects.
     * getAnnualAdjustAndAllow sets them to null on NotFound and clearDataFlows also sets them to
     * null, so collectors must handle both an object and null.
     */
    internal val _seAAAFlow = MutableStateFlow<SEAnnualAllowAndAdjust?>( SEAnnualAllowAndAdjust())
    val seAAAFlow: StateFlow<SEAnnualAllowAndAdjust?> = _seAAAFlow

    internal val _ukpAAAFlow = MutableStateFlow<UKPAnnualAllowAndAdjust?>( UKPAnnualAllowAndAdjust())
    val ukpAAAFlow: StateFlow<UKPAnnualAllowAndAdjust?> = _ukpAAAFlow

    internal val _fpAAAFlow = MutableStateFlow<FPAnnualAllowAndAdjust?>( FPAnnualAllowAndAdjust())
    val fpAAAFlow: StateFlow<FPAnnualAllowAndAdjust?> = _fpAAAFlow

    /**
     * Losses and claims of the last business fetched. WAITING_FOR_HMRC or a NotFound result sets
     * it to null, while clearDataFlows leaves it as it is.
     */
    private val _lossesAndClaimsFlow = MutableStateFlow<LossesAndClaims?>(null)
    val lossesAndClaimsFlow: StateFlow<LossesAndClaims?> = _lossesAndClaimsFlow

    /**
     * Starts as an empty default object. getTaxLiabilityAdjustments replaces it, or sets it to
     * null on NotFound or while WAITING_FOR_HMRC is set; clearDataFlows does not reset it.
     */
    internal val _taxLiabilityAdjustments =
        MutableStateFlow<TaxLiabilityDataModel.TaxLiabilityAdjustments?>(TaxLiabilityDataModel.TaxLiabilityAdjustments())
    val taxLiabilityAdjustmentsFlow: StateFlow<TaxLiabilityDataModel.TaxLiabilityAdjustments?> =
        _taxLiabilityAdjustments

    /**
     * All business sources' adjustable summaries for the tax year, from getBSAdjustableSummaries;
     * businessSourceFlow indexes them by business id.
     */
    internal val _bsasFlow = MutableStateFlow<BSAdjustableSummaries?>(null)
    val bsasFlow: StateFlow<BSAdjustableSummaries?> = _bsasFlow

    // Business sources of the adjustable summaries, keyed by business id.
    val businessSourceFlow: StateFlow<Map<String, BSAdjustableSummaries.BusinessSource>> =
        _bsasFlow.map { bsas -> bsas?.businessSources.orEmpty().associateBy { it.businessId } }
            .stateIn(appModelScope, SharingStarted.Eagerly, emptyMap())

    /**
     * No replay and no buffer: emit suspends until every current collector takes the value,
     * emissions with no collector are lost, and a late collector never sees earlier progress.
     */
    // SharedFlow (Event Bus) for one-time submission progress events
    internal val _submissionProgressFlow = MutableSharedFlow<SubmissionProgress>()
    /**
     * The same object as the private flow, typed as SharedFlow so callers can collect from it but
     * cannot emit through it.
     */
    val submissionResultFlow: SharedFlow<SubmissionProgress> = _submissionProgressFlow

    // The latest submission progress, UserWait until the first event.
    val submissionProgress: StateFlow<SubmissionProgress> =
        _submissionProgressFlow.stateIn(appModelScope, SharingStarted.Eagerly, SubmissionProgress.UserWait(isTestMode()))

    // The last thing the UI asked the app to open, such as a submission's PDF.
    var launchEvent: LaunchEvent? = null

    /**
     * Combines the three period submission flows through lastSubmissionPeriodMap into a map by
     * business id; ieReturnDetailsTestFlow parses the second value of each pair as an ISO date. It
     * is a plain cold Flow, so each collector runs its own combine.
     */
    val lastSubmissionPeriodMapFlow: Flow<Map<String, Pair<String, String>>> =
        combine(sePeriodSubmissionFlow, ukpPeriodSubmissionFlow, fpPeriodSubmissionFlow, ::lastSubmissionPeriodMap)

    /**
     * Live return details, recomputed when the obligations or the selected business change; null
     * obligations give an empty list.
     */
    val ieReturnDetailsFromObligationsFlow: StateFlow<List<IEReturnDetail>> =
        combine(_ieObligationsFlow, selectedBusinessDetailFlow) { obligations, detail -> obligations?.toReturnDetails(detail).orEmpty() }
            .stateIn(appModelScope, SharingStarted.Eagerly, emptyList())

    // In test mode the returns follow from the selected business's quarter choice and the period
    // of its last submission read back.
    val ieReturnDetailsTestFlow: StateFlow<List<IEReturnDetail>> =
        combine(taxYearFlow, selectedBusinessDetailFlow, lastSubmissionPeriodMapFlow) { taxYear, detail, lastSubmissionPeriodMap ->
            if (detail.businessId.isBlank()) emptyList()
            else PeriodUtil.createReturnDetails(taxYear, detail.reportingType,
                detail.quarterlyTypeChoice?.takeIf { (PeriodUtil.yearFromTaxYear(it.taxYearOfChoice) ?: Int.MAX_VALUE) <= (PeriodUtil.yearFromTaxYear(taxYear) ?: -1) }
                    ?.let { ReportingType.find(it.quarterlyPeriodType) },
                lastSubmissionPeriodMap[detail.businessId]?.second?.let { LocalDate.parse(it) }, isTestMode())
        }.stateIn(appModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * All tax calculations for the NINO and tax year. getTaxCalculations sets it to null before
     * fetching, so null means loading or not fetched. In test mode triggerTaxCalculation appends a
     * synthesized entry.
     */
    internal val _taxCalculationsFlow = MutableStateFlow<TaxCalculations?>(null)
    val taxCalculationsFlow: StateFlow<TaxCalculations?> = _taxCalculationsFlow

    /**
     * Pairs an HMRC Assist report with the calculation it was fetched for;
     * acknowledgeHMRCAssistMessage clears it.
     */
    private val _hmrcAssistFlow = MutableStateFlow<Pair<TaxCalculations.Calculation, HMRCAssist>?>(null)
    val hmrcAssistFlow: StateFlow<Pair<TaxCalculations.Calculation, HMRCAssist>?> = _hmrcAssistFlow

    /**
     * No replay: the id emitted by triggerTaxCalculation reaches only collectors active at that
     * moment, and emit waits until each of them has taken it.
     */
    private val _taxCalculationIdFlow = MutableSharedFlow<String>(0)
    val taxCalculationIdFlow: SharedFlow<String> = _taxCalculationIdFlow

    /**
     * The individual calculation being viewed. It is cleared when a new one is requested and by
     * clearSelectedTaxCalculation.
     */
    private val _taxIndividualCalculationFlow = MutableStateFlow<IndividualCalculation?>(null)
    val taxIndividualCalculationFlow: StateFlow<IndividualCalculation?> = _taxIndividualCalculationFlow

    /**
     * StartupModel fetches the VAT customer information for the active account; this exposes its
     * flow.
     */
    val vatCustomerInfoFlow: StateFlow<VatCustomerInfo?> = startupModel.vatCustomerInfoFlow

    /**
     * VAT obligations, payments, liabilities and penalties. Each getter clears its flow to null
     * before checking the VRN, so a blank VRN leaves the flow null.
     */
    internal val _vatObligationsFlow = MutableStateFlow<VatObligations?>(null)
    val vatObligationsFlow: StateFlow<VatObligations?> = _vatObligationsFlow

    internal val _vatPaymentsFlow: MutableStateFlow<VatPayments?> = MutableStateFlow(null)
    val vatPaymentsFlow: StateFlow<VatPayments?> = _vatPaymentsFlow

    internal val _vatLiabilitiesFlow: MutableStateFlow<VatLiabilities?> = MutableStateFlow(null)
    val vatLiabilitiesFlow: StateFlow<VatLiabilities?> = _vatLiabilitiesFlow

    internal val _vatPenaltiesFlow: MutableStateFlow<VatPenalties?> = MutableStateFlow(null)
    val vatPenaltiesFlow: StateFlow<VatPenalties?> = _vatPenaltiesFlow

    /**
     * The VAT return of one fulfilled obligation, from getVatReturn.
     */
    private val _vatReturnFlow = MutableStateFlow<VatReturn?>(null)
    val vatReturnFlow: StateFlow<VatReturn?> = _vatReturnFlow

    /**
     * Financial detail of one penalty charge, from getVatPenaltyFinancialDetails;
     * clearVatFinancialDetails empties it.
     */
    private val _vatFinancialDetailFlow = MutableStateFlow<VatFinancialDetails?>(null)
    val vatFinancialDetailFlow: StateFlow<VatFinancialDetails?> = _vatFinancialDetailFlow

    // Watches the source data directories for changes.
    internal val watcher = KfsDirectoryWatcher(appModelScope)
    /**
     * Paths currently under watch. The path collector in init passes AppModelWatcherUpdate a copy
     * of this set together with a new empty set.
     */
    internal val watcherPaths = mutableSetOf<String>()

    /**
     * The four coroutines below run side by side in appModelScope for the life of the model. As
     * the scope has a SupervisorJob, one of them failing does not stop the others.
     */
    init {
        // Each change of the account's NINO, VRN or tax year, of HMRC access or of ITSA status loads
        // the account's data again; a new NINO first clears the data of the earlier one.
        var lastNino: String? = null
        // Example of the NINO tracking: NINO A then B clears the data before B loads. A then an
        // account with no NINO clears and sets lastNino to null, so a following NINO C loads
        // without another clear. The first account never clears, since lastNino starts null.
        appModelScope.launch {
            // Only account changes that HmrcReloadKeyEquality does not count as equal reach the
            // combine. collectLatest cancels an initializeAccount still running when a new value
            // arrives, so only the newest account state finishes loading.
            combine(
                activeAccountFlow.distinctUntilChanged(HmrcReloadKeyEquality::invoke),
                startupModel.hmrcAccessFlow,
                startupModel.individualItsaStatusFlow
            ) { account, hmrcAccess, itsaStatus -> Pair(account, Pair(hmrcAccess, itsaStatus?.getOrNull())) }
                .onEach { if (lastNino != null && it.first?.nino != lastNino) clearDataFlows(); lastNino = it.first?.nino }
                .collectLatest { initializeAccount(it) }
        }
        // Business details for the tax year load once HMRC access and the business list are there.
        appModelScope.launch {
            // SummaryPairing builds one value from HMRC access, tax year and summaries.
            // distinctUntilChanged skips equal values, and collectLatest cancels a
            // BusinessSummariesHandler run still in progress when the tax year or summaries
            // change.
            combine(startupModel.hmrcAccessFlow, taxYearFlow, businessSummariesFlow, SummaryPairing()::invoke)
                .distinctUntilChanged()
                .collectLatest(BusinessSummariesHandler(this@AppModel)::invoke)
        }
        // The active account's data source files are loaded and watched; a change reloads them.
        appModelScope.launch {
            // collectLatest drops an update that is still running when the paths change again.
            // AppModelWatcherUpdate gets a copy of watcherPaths, not the set itself.
            settingsManager.dataSourcePathsFlow.collectLatest { paths ->
                AppModelWatcherUpdate(this@AppModel, watcherPaths.toMutableSet(), mutableSetOf())(paths)
            }
        }
        appModelScope.launch {
            // WatchedFileFilter wraps the watcher's event flow together with this model, and
            // WatchedFileEventCollector handles each event it lets through.
            WatchedFileFilter(watcher.onEventFlow, this@AppModel).collect(WatchedFileEventCollector(this@AppModel))
        }
    }

    /**
     * A title and message for a data source problem, held by _dataSourceErrorFlow until
     * clearDataError resets it.
     */
    data class SourceDataError(val title: String, val message: String)



    // Chosen on every access, so a change of test mode is picked up
    val ieReturnDetailsFlow: StateFlow<List<IEReturnDetail>>
        get() = if (isTestMode()) {
            /**
             * A collector that has already taken one of the two flows keeps it after the mode
             * changes; it has to read the property again to switch.
             */
            ieReturnDetailsTestFlow
        } else {
            ieReturnDetailsFromObligationsFlow
        }


    /**
     * The JVM getter of the vatFinancialDetailFlow property is also named
     * getVatFinancialDetailFlow, so this function needs its own JVM name to avoid a clash.
     */
    @JvmName("vatFinancialDetailFlowOf")
    fun getVatFinancialDetailFlow(): StateFlow<VatFinancialDetails?> = vatFinancialDetailFlow

    /**
     * Asks the startup model each time, so callers see the current mode. Progress events record
     * the mode at the moment they are emitted.
     */
    fun isTestMode(): Boolean {
        return startupModel.isTestMode()
    }

    /**
     * These post methods only forward to the startup model, whose alertMessages set this model
     * also exposes.
     */
    fun postInfoMessage(msg: String) = startupModel.postInfoMessage(msg)

    fun postErrorMessage(msg: String) = startupModel.postErrorMessage(msg)

    fun postAlertMessage(msg: String) = startupModel.postAlertMessage(msg)

    fun postToastMessage(message: String) = startupModel.postToastMessage(message)

    fun postWarningMessage(msg: String) = startupModel.postWarningMessage(msg)

    fun clearPersistWarning() = startupModel.clearPersistWarning()

    fun logout() = startupModel.logout()

    /**
     * Only records the choice in the settings manager; no data is fetched here.
     */
    fun selectAccount(accountName: String) {
        settingsManager.selectAccount(accountName)
    }

    fun selectActiveClientAccount(name: String) {
        settingsManager.selectClientAccount(name)
    }

    /**
     * Any string is stored. A title that matches no business makes the selected summary and detail
     * flows fall back to their defaults.
     */
    fun selectTab(title: String) {
        _selectedTabFlow.value = title
    }

    /**
     * Resets the per-account data. The init block calls it before a new NINO loads, so the reset
     * flows hold none of the earlier taxpayer's data. Losses and claims, tax liability
     * adjustments, the VAT return, VAT financial detail and fraud prevention results are not reset
     * here.
     */
    fun clearDataFlows() {

        _selectedTabFlow.value = "Home"

        _taxCalculationsFlow.value = null
        _hmrcAssistFlow.value = null
        _taxIndividualCalculationFlow.value = null


        // Back to null rather than empty, so the business list reads as not yet fetched.
        _businessSummariesFlow.value = null
        _businessDetailMapFlow.value = mapOf()
        _authorisedServicesFlow.value = mapOf()
        _accountingTypeMapFlow.value = mapOf()
        _periodsOfAccountMapFlow.value = mapOf()
        _lateAcDateRuleMapFlow.value = mapOf()
        _ieObligationsFlow.value = null
        _finalObligationsFlow.value = null
        _foreignPropertyDetailsFlow.value = listOf()

        // A null pair makes sePeriodSubmissionFlow an empty map; the AAA flows become null rather
        // than their default objects.
        _sePeriodSubmissionFlow.value = null
        _ukpPeriodSubmissionFlow.value = null
        _fpPeriodSubmissionFlow.value = null
        _seBSASProcessDataFlow.value = null
        _ukpBSASProcessDataFlow.value = null
        _fpBSASProcessDataFlow.value = null
        _seAAAFlow.value = null
        _ukpAAAFlow.value = null
        _fpAAAFlow.value = null

        _bsasFlow.value = null

        _vatObligationsFlow.value = null
        _vatPaymentsFlow.value = null
        _vatLiabilitiesFlow.value = null
        _vatPenaltiesFlow.value = null

    }

    /**
     * Builds a TestBusiness from the form, turning every blank field into null, and posts it for
     * the current NINO in the background. On success the businessId from the returned JSON is
     * shown, and the business list and cumulative obligations are fetched again.
     */
    fun createTestBusiness(input: CreateBusinessDetailsInput) {
        // The accounting period is the start and end dates of the first MTD tax year, sent in
        // their toString form.
        val (date1,date2) = PeriodUtil.datesFromTaxYear(input.firstMtdTaxYear)

        // Latency details are left out only when the end date and both tax years are blank. The
        // two indicators are not part of that test, so an indicator given on its own is dropped.
        val latencyDetails = if(input.latencyEndDate.isBlank() && input.taxYear1.isBlank() && input.taxYear2.isBlank()) {
            null
        } else {
            TestBusiness.LatencyDetails(
                input.latencyEndDate.ifBlank { null },
                input.taxYear1.ifBlank { null },
                input.latencyIndicator1.ifBlank { null },
                input.taxYear2.ifBlank { null },
                input.latencyIndicator2.ifBlank { null }
            )
        }

        // The quarter choice is left out only when both its period type and its tax year are
        // blank.
        val qarterlyTypeChoice = if(input.quarterlyPeriodType.isBlank() && input.taxYearOfChoice.isBlank()) {
            null
        } else {
            TestBusiness.QuarterlyTypeChoice(
                input.quarterlyPeriodType.ifBlank { null },
                input.taxYearOfChoice.ifBlank { null }
            )
        }


        val tb = TestBusiness(
            input.typeOfBusiness.ifBlank { null },
            input.tradingName.ifBlank { null },
            date1.toString(),
            date2.toString(),
            latencyDetails,
            qarterlyTypeChoice,
            input.accountingType.ifBlank { null },
            input.commencementDate.ifBlank { null },
            input.cessationDate.ifBlank { null },
            input.businessAddressLineOne.ifBlank { null },
            input.businessAddressLineTwo.ifBlank { null },
            input.businessAddressLineThree.ifBlank { null },
            input.businessAddressLineFour.ifBlank { null },
            input.businessAddressPostcode.ifBlank { null },
            input.businessAddressCountryCode.ifBlank { null },
        )
        appModelScope.launch {
            // The NINO is read inside the coroutine and kept, so the check after the delay can
            // tell whether the account changed meanwhile.
            val nino = settingsManager.ninoFlow.value
            val r = hmrcService.createTestBusiness(nino, tb)
            r.onSuccess {
                val idString = it.bodyText
                if(idString.isNotBlank()) {
                    // A blank body gives a warning instead; a body without businessId ends the
                    // handler with no message and no refresh.
                    val root = Json.Default.parseToJsonElement(idString).jsonObject
                    val businessId: String = root["businessId"]?.jsonPrimitive?.content ?: return@onSuccess
                    postToastMessage("Created test business ID : ${businessId}")

                    // The short pause comes before the refresh. If the NINO has changed by then,
                    // the new business belongs to the earlier taxpayer and the refresh is skipped.
                    delay(100.milliseconds)
                    if(settingsManager.ninoFlow.value != nino) {
                        return@onSuccess // NINO has changed while the delay was running
                    }

                    // The summaries are fetched first, then the obligations, one after the other
                    // in this coroutine.
                    getBusinessSummariesList(nino)
                    getIncomeAndExpendObligations(nino, "CUMULATIVE")
                } else {
                    postWarningMessage("Failed to create test business : blank body text")
                }
            }
            // onSuccess and onFailure each return the same Result, so both handlers are attached
            // to r, and only the one matching the outcome runs.
            r.onFailure {
                postWarningMessage("Failed to create test business : ${it.message}")
            }
        }
    }

    /**
     * Deletes the test data for the current NINO, then, after a two second pause, fetches the
     * business list and cumulative obligations again. The labelled single-pass loop lets the
     * failure handler and the NINO check leave with break@r and skip the refresh.
     */
    fun deleteTestData() {
        appModelScope.launch {
            r@ do {
                val nino = settingsManager.ninoFlow.value
                val r = hmrcService.deleteTestData(nino)
                r.onSuccess {
                    postToastMessage("Deleted test data for ${nino}")
                }
                r.onFailure {
                    postInfoMessage("Failed to delete test data for ${nino} : ${it.message}")
                    break@r
                }
                // Example: switching account during these two seconds makes the check below break
                // out, so the new account's flows are not overwritten with the old NINO's list.
                delay(2000.milliseconds)
                if(settingsManager.ninoFlow.value != nino) {
                    break@r// NINO has changed while the delay was running
                }

                getBusinessSummariesList(nino)
                getIncomeAndExpendObligations(nino, "CUMULATIVE")
            } while (false)
        }
    }

    /**
     * Runs the startup model's request in appModelScope and returns at once.
     */
    fun getIndividualItsaStatus(nino: String) {
        appModelScope.launch {
            startupModel.getIndividualItsaStatus(nino)
        }
    }

    /**
     * Fetches the business list and, only on success, stores it sorted in _businessSummariesFlow.
     * NotFound gives the caller an empty list and NotAuthorized gives null, and in both cases the
     * stored list stays as it was. A Failure comes back as Result.failure.
     */
    suspend fun getBusinessSummariesList(nino: String): Result<List<BusinessSummary>?> {
        // The NINO XT342393B uses the BUSINESS_AND_PROPERTY test scenario; any other NINO uses
        // STATEFUL.
        val testScenario = when (nino) {
            "XT342393B" -> "BUSINESS_AND_PROPERTY"
            else -> "STATEFUL"
        }
        val resp = hmrcService.getBusinessList(nino,
            testScenario = testScenario)
        return when (resp) {
            is HmrcDataStructResult.NotFound ->
                Result.success(listOf())
            is HmrcDataStructResult.NotAuthorized -> {
                Log.i { "Not authorized for IT access for $nino"}
                Result.success(null)
            }
            is HmrcDataStructResult.Success -> {
                val businessListResponseWrapper = BusinessList(resp.dataStruct)
                // UK property (companies first), then foreign property, then the rest
                val bsList = businessListResponseWrapper.businessSummaries.sortedBy {
                    when {
                        it.isUKProperty() && it.isPropertyCompany() -> 0
                        it.isUKProperty() -> 1
                        it.isForeignProperty() -> 2
                        else -> 3
                    }
                }
                Log.i("Received business list for $nino of size ${bsList.size}")
                _businessSummariesFlow.value = bsList
                Result.success(bsList)
            }
            is HmrcDataStructResult.Failure ->
                Result.failure(Exception("Failed to get businessList: ${resp.error.message}"))
        }
    }

    /**
     * Fetches one business's detail for the current NINO and adds it to the detail map under
     * businessId. A failure only posts a warning and leaves the map as it was.
     */
    suspend fun getBusinessDetail(businessId: String) {
        val fnTag = "getBusinessDetail"
        val nino = ninoFlow.value
        // Three fixed business ids pick their own test scenario, the first sending none; any other
        // id uses STATEFUL.
        val testScenario = when (businessId) {
            "XBIS12345678901" -> null
            "XPIS12345678901" -> "PROPERTY"
            "XFIS12345678901" -> "FOREIGN_PROPERTY"
            else -> "STATEFUL"
        }
        val result = hmrcService.getBusinessDetail(
            nino = nino,
            businessId = businessId,
            testScenario = testScenario
        )
        result.onSuccess { businessDetails ->
            Log.i("Received business details for $nino and $businessId")
            // += builds a new map with the entry added or replaced and assigns it, which emits the
            // new map to collectors.
            _businessDetailMapFlow.value += Pair(businessId, businessDetails)
        }.onFailure { bd ->
            postWarningMessage("Failed to $fnTag for $nino and $businessId: ${bd.message}")
        }
    }

    /**
     * Fetches the accounting type for a business and the current tax year in the background, and
     * adds it to the accounting type map.
     */
    fun getAccountingType(businessId: String) {
        appModelScope.launch {
            val fnTag = "getAccountingType"
            val activeAccount = activeAccountFlow.value
            val client = activeAccount?.client
            val itsaSignupDetails = client?.let { getItsaSignupDetails(it) }
            // Example: an agent acting for a client whose ITSA signup agent_type is "main" may
            // fetch, and any other agent_type stops here with a log line. An account with no
            // client, or a client without signup details, may always fetch.
            val isAuthorised = if (client == null || itsaSignupDetails == null) {
                true
            } else {
                (itsaSignupDetails.agent_type == "main")
            }
            if (!isAuthorised) {
                Log.i { "Supporting agent not authorised to get Accounting Type for $businessId" }
                return@launch
            }
            val nino = ninoFlow.value
            val taxYear = taxYearFlow.value
            val testScenario = when (nino) {
                "XT342393B" -> "DEFAULT"
                else -> "STATEFUL"
            }
            val accountingTypeResult = hmrcService.getAccountingType(
                nino = nino,
                businessId = businessId,
                taxYear = taxYear,
                testScenario = testScenario
            )
            accountingTypeResult.onSuccess {accountType ->
                Log.i("Received accounting type $accountType for $nino and $businessId")
                // update applies the addition atomically, so two lookups finishing together both
                // keep their entries.
                _accountingTypeMapFlow.update { it + Pair(businessId,accountType) }
            }.onFailure { bd ->
                postWarningMessage("Failed to $fnTag for $nino and $businessId: ${bd.message}")
            }
        }
    }

    /**
     * Sends new periods of account. Whatever the result, it then refreshes both the periods and
     * the late accounting date rule for the business.
     */
    fun setPeriodsOfAccount(
        businessId: String,
        periodsOfAccount: PeriodsOfAccount
    ) {
        appModelScope.launch {
            val tag = ::setPeriodsOfAccount.name
            val nino = ninoFlow.value
            val taxYear = taxYearFlow.value
            val testScenario = if (nino == "XT342393B") "DEFAULT" else "STATEFUL"

            hmrcService.setPeriodsOfAccount(
                nino = nino,
                businessId = businessId,
                taxYear = taxYear,
                periodsOfAccount = periodsOfAccount,
                testScenario = testScenario
            )
                .onSuccess {
                    Log.i("Changed Periods of Account to $periodsOfAccount for $nino and $businessId")
                }
                .onFailure { t ->
                    postWarningMessage("Failed to $tag for $nino and $businessId: ${t.message}")
                }

            // Each of these calls launches its own coroutine and returns at once, so the two
            // refreshes run in parallel and are not awaited here.
            getSEPeriodsOfAccount(businessId)
            getSELateAccountingDateRule(businessId)
        }
    }

    /**
     * Fetches the periods of account for the current NINO and tax year. Both are read inside the
     * coroutine, so a change just before it runs is picked up.
     */
    fun getSEPeriodsOfAccount(businessId: String) {
        appModelScope.launch {
            val tag = ::getSEPeriodsOfAccount.name
            val nino = ninoFlow.value
            val taxYear = taxYearFlow.value
            val testScenario = if (nino == "XT342393B") "DEFAULT" else "STATEFUL"

            hmrcService.getPeriodsOfAccount(
                nino = nino,
                businessId = businessId,
                taxYear = taxYear,
                testScenario = testScenario
            )
                .onSuccess { periodsOfAccount ->
                    periodsOfAccount?.let {
                        Log.i("Received periods of account for $nino and $businessId")
                        // A null result leaves any earlier entry for this businessId in place. The
                        // read and write are done as one atomic update, so concurrent updates do
                        // not drop entries.
                        _periodsOfAccountMapFlow.update { map -> map + (businessId to it) }
                    }
                }
                .onFailure { t ->
                    postWarningMessage("Failed to $tag for $nino and $businessId: ${t.message}")
                }
        }
    }

    /**
     * Sends the new accounting type, then refreshes it through getAccountingType, which skips the
     * refresh for a supporting agent.
     */
    fun setAccountingType(businessId: String, accountingType: String) {
        appModelScope.launch {
            val tag = ::setAccountingType.name
            val nino = ninoFlow.value
            val taxYear = taxYearFlow.value
            val testScenario = if (nino == "XT342393B") "DEFAULT" else "STATEFUL"

            hmrcService.setAccountingType(
                nino = nino,
                businessId = businessId,
                taxYear = taxYear,
                accountingType = accountingType,
                testScenario = testScenario
            )
                .onSuccess {
                    Log.i("Changed accounting type to $accountingType for $nino and $businessId")
                }
                .onFailure { t ->
                    postWarningMessage("Failed to $tag for $nino and $businessId: ${t.message}")
                }
            getAccountingType(businessId)
        }
    }

    /**
     * Fetches the late accounting date rule and stores it under businessId with an atomic update;
     * a failure keeps any earlier rule.
     */
    fun getSELateAccountingDateRule(businessId: String) {
        appModelScope.launch {
            val tag = ::getSELateAccountingDateRule.name
            val nino = ninoFlow.value
            val taxYear = taxYearFlow.value
            val testScenario = if (nino == "XT342393B") "DEFAULT" else "STATEFUL"

            hmrcService.getLateAccountingDateRule(
                nino = nino,
                businessId = businessId,
                taxYear = taxYear,
                testScenario = testScenario
            )
                .onSuccess { lateAccountingDateRule ->
                    Log.i("Received LateAccounting Date Rule $lateAccountingDateRule for $nino and $businessId")
                    _lateAcDateRuleMapFlow.update { it + (businessId to lateAccountingDateRule) }
                }
                .onFailure { t ->
                    postWarningMessage("Failed to $tag for $nino and $businessId: ${t.message}")
                }
        }
    }

    /**
     * Sends lateAcDateRuleAction for the business and current tax year, then refreshes the rule.
     * The refresh runs in a new coroutine and is not awaited.
     */
    fun setLateAcDateRuleAction(businessId: String, lateAcDateRuleAction: String) {
        appModelScope.launch {
            val tag = "setLateAcDateRuleAction"
            val nino = ninoFlow.value
            val taxYear = taxYearFlow.value
            val testScenario = if (nino == "XT342393B") "DEFAULT" else "STATEFUL"
            hmrcService.setLateAccountingDateRuleAction(nino, businessId, taxYear, lateAcDateRuleAction, testScenario = testScenario)
                .onSuccess {
                    Log.i("$lateAcDateRuleAction Late Accounting Date Rule for $nino and $businessId")

                }
                .onFailure {
                    postWarningMessage("Failed to $tag for $nino and $businessId: ${it.message}")
                }
            // Refresh the rule after the change, whatever the outcome
            getSELateAccountingDateRule(businessId)
        }
    }


    // ************************************************************
    // SEPeriodSubmission Resource
    // ************************************************************

    suspend fun getSEPeriodSubmission(businessId: String) {
        // Fetches the SE period submission of one business for the current tax year. Success
        // replaces the single stored pair. NotFound only logs and leaves the previous business's
        // submission in place. NotAuthorized and Failure post warnings.
        val tag = "getSEPeriodSubmission"
        val nino = ninoFlow.value
        val taxYear = taxYearFlow.value
        val testScenario = if (nino == "XT342393B") "DEFAULT" else "STATEFUL"
        when (val periodSubmission = hmrcService.getSEPeriodSubmission(nino, businessId, taxYear, testScenario = testScenario)) {
            is HmrcDataStructResult.Success -> {
                Log.i("Received SE Period Submission for $businessId and $taxYear")
                val sePeriodSubmission = SEPeriodSubmission(periodSubmission.dataStruct)
                // emit on a MutableStateFlow just sets its value, which is then seen through
                // sePeriodSubmissionFlow as a one-entry map.
                _sePeriodSubmissionFlow.emit(Pair(businessId, sePeriodSubmission))
                }
            is HmrcDataStructResult.NotAuthorized ->  postWarningMessage("Not authorized to access ITSA service for $nino")
            is HmrcDataStructResult.NotFound -> Log.i("No SE Period Submissions have been made for $businessId in $taxYear")
            is HmrcDataStructResult.Failure -> postWarningMessage("Failed to $tag for $nino and $taxYear: ${periodSubmission.error.message}")
        }
    }

    /**
     * Picks the SE, UK property or foreign property endpoint from the business type in the
     * summaries, each with its own test scenario for XT342393B. An unknown type becomes a Failure
     * here, so it ends as a warning. Success stores the parsed data in the flow for that type;
     * NotFound sets that flow to null.
     */
    suspend fun getAnnualAdjustAndAllow(businessId: String) {

        val tag = "getAnnualAdjustAndAllow"

        val nino = ninoFlow.value
        val taxYear = taxYearFlow.value

        val businessType = getBusinessType(businessId)

        val result: HmrcDataStructResult =
            if (businessType == BusinessType.SELF_EMPLOYMENT) {
                hmrcService.getSEAnnualAllowAndAdjust(
                    nino,
                    businessId,
                    taxYear,
                    testScenario = if (nino == "XT342393B") "SELF-EMPLOYMENT" else "STATEFUL"
                )
            }
            else if (businessType == BusinessType.UK_PROPERTY) {
                hmrcService.getUKPAnnualAllowAndAdjust(
                    nino,
                    businessId,
                    taxYear,
                    testScenario = if (nino == "XT342393B") "UK_PROPERTY" else "STATEFUL"
                )
            }
            else if (businessType == BusinessType.FOREIGN_PROPERTY) {
                hmrcService.getFPAnnualAllowAndAdjust(
                    nino,
                    businessId,
                    taxYear,
                    testScenario = if (nino == "XT342393B") "FOREIGN_PROPERTY" else "STATEFUL"
                )
            }
            else {
                HmrcDataStructResult.Failure(Exception("Invalid business type"))
            }

        when (result) {
            is HmrcDataStructResult.Success -> {
                Log.i("Received AAA for $businessId and $taxYear")
                // The type is looked up again after the request, so the result goes to the flow
                // for the type the summaries hold at this moment.
                when (getBusinessType(businessId)) {
                    BusinessType.SELF_EMPLOYMENT -> {
                        _seAAAFlow.value = SEAnnualAllowAndAdjust(result.dataStruct)
                    }

                    BusinessType.UK_PROPERTY -> {
                        _ukpAAAFlow.value = UKPAnnualAllowAndAdjust(result.dataStruct)
                    }

                    BusinessType.FOREIGN_PROPERTY -> {
                        _fpAAAFlow.value = FPAnnualAllowAndAdjust(result.dataStruct)
                    }

                    null -> {
                        postWarningMessage("Invalid business type for ${businessId} in ${taxYear}")
                    }
                }
            }

            is HmrcDataStructResult.NotAuthorized -> {
                postWarningMessage("Not authorized to access ITSA service for ${nino}")
            }

            is HmrcDataStructResult.NotFound -> {
                Log.i("No AAA Submissions have been made for $businessId in $taxYear")
                when (getBusinessType(businessId)) {
                    BusinessType.SELF_EMPLOYMENT -> {
                        _seAAAFlow.value = null
                    }

                    BusinessType.UK_PROPERTY -> {
                        _ukpAAAFlow.value = null
                    }

                    BusinessType.FOREIGN_PROPERTY -> {
                        _fpAAAFlow.value = null
                    }

                    null -> {
                        postWarningMessage("Invalid business type for ${businessId} in ${taxYear}")
                    }
                }
            }

            is HmrcDataStructResult.Failure -> {
                postWarningMessage("Failed to $tag for ${nino} and $taxYear: ${result.error.message}")
            }
        }

    } // getAnnualAdjustAndAllow ----------------------------------------------------------------------------------------


    /**
     * Fetches the final declaration obligations for the current NINO. In test mode the fetched
     * result is replaced by one open obligation built from the tax year.
     */
    suspend fun getFinalObligations() {

        val tag = "getFinalObligations"

        val nino = settingsManager.ninoFlow.value
        // Here XT342393B selects MULTIPLE and every other NINO DEFAULT, unlike the STATEFUL
        // default used by most other calls.
        val testScenario = if (nino == "XT342393B") "MULTIPLE" else "DEFAULT"

        if (nino.isBlank()) {
            postWarningMessage("No NINO, cannot $tag.")
            return
        }

        val result = hmrcService.getFinalDeclarationObligations(nino, testScenario = testScenario)

        result.onSuccess { finalObs ->
            if (isTestMode()) {
                val taxYear = taxYearFlow.value
                // A tax year shorter than four characters leaves the flow as it was; the first
                // four characters must be digits, or toInt throws.
                if (taxYear.length >= 4) {

                    val startYear = taxYear.substring(0, 4).toInt()

                    // Example: a tax year starting "2025" gives 6 April 2025 to 5 April 2026, due
                    // 31 January 2027.
                    val periodStart = LocalDate(startYear, Month.APRIL, 6)
                    val periodEnd = LocalDate(startYear + 1, Month.APRIL, 5)

                    val dueDate = LocalDate(year = startYear + 2, month = Month.JANUARY, day =  31)

                    val testObligationDetail = FinalDeclarationObligations(
                        obligations = listOf(
                            FinalDeclarationObligations.Obligation(
                                periodStartDate = periodStart.toString(),
                                periodEndDate = periodEnd.toString(),
                                dueDate = dueDate.toString(),
                                status = "open"
                            )
                        )
                    )

                    _finalObligationsFlow.value = testObligationDetail
                }
            } else {
                Log.i("Received final declaration obligations: $finalObs")
                _finalObligationsFlow.value = finalObs
            }
        }

        result.onFailure { e ->
            postWarningMessage("Failed to $tag: ${e.message}")
        }

    } // getFinalObligations ----------------------------------------------------------------------------------------------



    /**
     * Fetches the HMRC Assist report for one calculation of the account and pairs it with that
     * calculation. An error whose message contains INVALID_SCOPE resets the HMRC tokens and asks
     * the user to grant access again; any other error posts a plain warning.
     */
    fun getHmrcAssistMessages(ac: ActiveAccount, calculation: TaxCalculations.Calculation) {

        val tag = "getHmrcAssistMessages"

        appModelScope.launch {

            val hmrcAssistMessages = hmrcService.getHmrcAssistMessages(ac.nino, ac.taxYear, calculation.calculationId)

            hmrcAssistMessages.onSuccess { r ->
                val hmrcAssist: HMRCAssist = r
                Log.i("Received HMRC Assist message ${hmrcAssist.reportId}")
                _hmrcAssistFlow.value = Pair(calculation, hmrcAssist)
            }

            hmrcAssistMessages.onFailure { e ->
                if (e?.message != null && e.message!!.contains("INVALID_SCOPE")) {
                    startupModel.resetHmrcTokens()
                    postWarningMessage("Please re-grant HMRC authority to get access to HMRC Assist facility.")
                }
                else {
                    postWarningMessage("Failed to $tag: ${e.message}")
                }
            }

        }

    } //----------------------------------------------------------------------------------------------------------------

    /**
     * Trigger a tax calculation and then refresh the list of tax calculations.
     *
     * @param ac ActiveAccount with nino etc for the request
     * @param calculationType String type of calculation to request
     */
    fun triggerTaxCalculation(ac: ActiveAccount, calculationType: String) {
        val tag = "triggerTaxCalculation"
        appModelScope.launch {
            val result =
                hmrcService.triggerTaxCalculation(ac.nino, ac.taxYear, calculationType, "8.0", null)
            result.onSuccess {
                Log.i("Received tax calculation ID $it")
                // The new id goes out on taxCalculationIdFlow first; with no collector at that
                // moment it is lost.
                _taxCalculationIdFlow.emit(it)
                if (isTestMode()) {
                    // In test mode the list is not refetched. A calculation with the new id, the
                    // current time, outcome PROCESSED and a fixed liability of 123.45 is appended,
                    // but only when a list is already loaded; a null list stays null.
                    _taxCalculationsFlow.value?.calculations?.let { c ->
                        // Synthesize a tax calculation result
                        val (tys, tye) = PeriodUtil.datesFromTaxYear(ac.taxYear, true)
                        _taxCalculationsFlow.value = TaxCalculations(
                            calculations = c + TaxCalculations.Calculation(
                                calculationId = it,
                                calculationTimestamp = PeriodUtil.isoDateTimeNow(),
                                calculationType = calculationType,
                                calculationOutcome = "PROCESSED",
                                liabilityAmount = 123.45,
                                fromDate = PeriodUtil.isoDate(tys),
                                toDate = PeriodUtil.isoDate(tye)
                            )
                        )
                    }
                } else {
                    // Wait a bit for the new calculation to be triggered on HMRC end
                    delay(5.seconds)
                    // see if its there
                    getTaxCalculations(ac.nino, ac.taxYear)
                }
            }
            result.onFailure {
                postWarningMessage("Failed to $tag: ${it.message}")
            }
        }
    }


    /**
     * Retrieve all the current Tax Calculations for the nino in the tax-year.
     *
     * @param nino The National Insurance number as String
     * @param taxYear as String
     */
    suspend fun getTaxCalculations(nino: String, taxYear: String) {
        val tag = "getTaxCalculations"
        // Cleared first, so a supporting agent, a blank NINO or a failed request all leave the
        // flow null.
        _taxCalculationsFlow.value = null
        val clientPcitsa =
            activeAccountFlow.value?.client?.let { getItsaSignupDetails(it) }
        // Same rule as getAccountingType: a main agent for a client with signup details, or an
        // account without such details, gets the list.
        val isAuthorised = if (clientPcitsa != null) {
            clientPcitsa.agent_type == "main"
        } else {
            // No ITSA signup details, treated as authorised
            true
        }
        if (!isAuthorised) {
            Log.i { "Supporting agent not authorised to get Tax Calculations" }
            return
        }
        val testScenario = null
        if (nino.isNotBlank()) {
            val result = hmrcService.getTaxCalculations(nino, taxYear, testScenario = testScenario)
            result.onSuccess { taxCalcs ->
                Log.i("Received tax calculations")
                _taxCalculationsFlow.value = taxCalcs
            }
            result.onFailure { error ->
                postWarningMessage("Failed to $tag: ${error.message}")
            }
        } else {
            postWarningMessage("No NINO, cannot $tag.")
        }
    }

    /**
     * Retrieve the Individual Tax Calculation for the supplied ID the nino and tax-year.
     *
     * @param ac Active Account with nino etc
     * @param calculation Calculation from the taxCalculationsFlow
     */
    fun getTaxIndividualCalculation(ac: ActiveAccount, calculation: TaxCalculations.Calculation) {
        val tag = "getTaxIndividualCalculation"
        // Cleared before the NINO check, so the previous calculation disappears even when nothing
        // is fetched.
        _taxIndividualCalculationFlow.value = null
        if (ac.nino.isBlank()) {
            postWarningMessage("No NINO, cannot $tag.")
            return
        }
        // Pick a test scenario when in test mode
        val scenario = if (!isTestMode()) {
            null // live run, no scenario
        } else if (calculation.calculationId.endsWith("2")) {
            "ERROR_MESSAGES_EXIST"
        } else if (calculation.calculationId.endsWith("3")) {
            "UK_MULTIPLE_INCOMES_EXAMPLE"
        } else if (calculation.calculationId.endsWith("4")) {
            "UK_PROP_DIVIDENDS_EXAMPLE"
        } else if (calculation.calculationId.endsWith("5")) {
            "UK_PROP_GIFTAID_EXAMPLE"
        } else {
            listOf(
                null, // null is also an option
                "UK_PROP_SAVINGS_EXAMPLE",
                "UK_SE_GIFTAID_EXAMPLE",
                "UK_SE_SAVINGS_EXAMPLE",
                "SCOT_SE_DIVIDENDS_EXAMPLE",
            ).random()
        }
        appModelScope.launch {
            val result =
                hmrcService.getTaxIndividualCalculation(
                    ac.nino,
                    ac.taxYear,
                    calculation.calculationId,
                    testScenario = scenario
                )
            result.onSuccess { tic ->
                Log.i("Received tax individual calculation")
                _taxIndividualCalculationFlow.value = tic
            }
            result.onFailure { error ->
                postWarningMessage("Failed to $tag: ${error.message}")
            }
        }
    }

    /**
     * Clear the currently selected Individual Tax Calculation
     */
    fun clearSelectedTaxCalculation() {
        _taxIndividualCalculationFlow.value = null
    }

    /**
     * Clears the shown report at once, without waiting for the background acknowledgement. A
     * failed acknowledgement is reported, but the report is not restored.
     */
    fun acknowledgeHMRCAssistMessage(ac: ActiveAccount, hmrcAssist: HMRCAssist) {
        val tag = "acknowledgeHMRCAssistMessage"
        appModelScope.launch {
            val o = hmrcService.acknowledgeHMRCAssistMessage(ac.nino, hmrcAssist)
            if (o.isSuccess) {
                Log.i("Acknowledged HMRC Assist message ${hmrcAssist.reportId}")
            }
            o.exceptionOrNull()?.let { e -> postWarningMessage("Failed to $tag: ${e.message}") }
        }
        _hmrcAssistFlow.value = null
    }

    /**
     * Emits HmrcWait, sends the declaration, then emits Success with the correlation id or Failure
     * with the exception. A blank NINO returns before any progress event.
     */
    fun confirmTaxDeclaration(
        ac: ActiveAccount,
        calculationId: String,
        calculationType: String
    ) {
        val tag = "confirmTaxDeclaration"
        if (ac.nino.isBlank()) {
            postWarningMessage("No NINO, cannot $tag.")
            return
        }
        appModelScope.launch {
            // submissionProgress collects the progress flow eagerly, so there is always a
            // collector, and this emit waits until it has taken the event.
            _submissionProgressFlow.emit(SubmissionProgress.HmrcWait(isTestMode()))
            val o = hmrcService.confirmTaxDeclaration(
                ac.nino,
                ac.taxYear,
                calculationId,
                calculationType,
                testScenario = null
            )
            // getOrNull and exceptionOrNull split the Result, so exactly one of the two blocks
            // runs.
            o.getOrNull()?.let { tic ->
                _submissionProgressFlow.emit(SubmissionProgress.Success(tic.correlationId, isTestMode()))
                postToastMessage("Success confirming $calculationType tax declaration for ${ac.name} and tax year ${ac.taxYear}")
            }
            o.exceptionOrNull()?.let { e ->
                _submissionProgressFlow.emit(SubmissionProgress.Failure(e, isTestMode()))
               postWarningMessage("Failed to $tag: ${e.message}")
            }
        }
    }

    /**
     * Fetches obligations for the VRN and date range. Outside test mode they are stored as
     * returned; in test mode each obligation's status is set by whether its return can be fetched.
     */
    suspend fun getVatObligations(vrn: String, fromDate: String, toDate: String) {
        val tag = "getVatObligations"
        _vatObligationsFlow.value = null
        val testScenario = "QUARTERLY_FOUR_MET"
        if (vrn.isBlank()) {
            postWarningMessage("No VRN, cannot $tag.")
            return
        }
        val o = hmrcService.getVatObligations(vrn, fromDate, toDate, testScenario = testScenario)
        if (o.isSuccess) {
            val vatObs = o.getOrNull()!!
            Log.i("Received VAT obligations")
            if (!isTestMode()) {
                _vatObligationsFlow.value = vatObs
            } else {
                // we are in test. Add on the VAT return status to each 'obligation'
                val newObligations = mutableListOf<VatObligations.VatObligation>()
                // One getVatReturn request per obligation, one after another: success marks it "f"
                // and failure "o". Example: three obligations where only the first return exists
                // become f, o, o.
                vatObs.obligations.forEach { vatObligation ->
                    val o1 = hmrcService.getVatReturn(vrn, vatObligation.periodKey)
                    if (o1.isSuccess) newObligations += vatObligation.copy(status = "f")
                    if (o1.exceptionOrNull() != null) newObligations += vatObligation.copy(status = "o")
                }
                _vatObligationsFlow.value = vatObs.copy(newObligations)
            }

        } else {
            o.exceptionOrNull()?.let { e -> postWarningMessage("Failed to $tag: ${e.message}") }
        }
    }

    /**
     * Like the other VAT getters it clears, checks the VRN, fetches with a fixed test scenario,
     * stores on success and warns on failure.
     */
    suspend fun getVatPayments(vrn: String, fromDate: String, toDate: String) {
        // Get all VAT payments for the given VRN and period.
        val tag = "getPayments"
        _vatPaymentsFlow.value = null
        val testScenario = "MULTIPLE_PAYMENTS"
        if (vrn.isBlank()) {
            postWarningMessage("No VRN, cannot $tag.")
            return
        }
        hmrcService.getVatPayments(vrn, fromDate, toDate, testScenario = testScenario)
            .onSuccess { vatPayments ->
                Log.i("Received VAT payments")
                _vatPaymentsFlow.value = vatPayments
            }
            .onFailure { e ->
                postWarningMessage("Failed to $tag: ${e.message}")
            }
    }

    /**
     * The liabilities request always sends MULTIPLE_LIABILITIES as its test scenario.
     */
    suspend fun getVatLiabilities(vrn: String, fromDate: String, toDate: String) {
        // Get all VAT liabilities for the given VRN and period.
        val tag = "getVatLiabilities"
        _vatLiabilitiesFlow.value = null
        val testScenario = "MULTIPLE_LIABILITIES"
        if (vrn.isBlank()) {
            postWarningMessage("No VRN, cannot $tag.")
            return
        }
        hmrcService.getVatLiabilities(vrn, fromDate, toDate, testScenario = testScenario)
            .onSuccess { vatLiabilities ->
                Log.i("Received VAT liabilities:")
                _vatLiabilitiesFlow.value = vatLiabilities
            }
            .onFailure { e ->
                postWarningMessage("Failed to $tag: ${e.message}")
            }
    }

    /**
     * Penalties are fetched by VRN alone, with no date range.
     */
    suspend fun getVatPenalties(vrn: String) {
        // Get all VAT penalties for the given VRN.
        val tag = "getVatPenalties"
        _vatPenaltiesFlow.value = null
        val testScenario = "MULTIPLE_PENALTIES"
        if (vrn.isBlank()) {
            postWarningMessage("No VRN, cannot $tag.")
            return
        }
        hmrcService.getVatPenalties(vrn, testScenario = testScenario)
            .onSuccess { vatPenalties ->
                Log.i("Received VAT penalties:")
                _vatPenaltiesFlow.value = vatPenalties
            }
            .onFailure { e ->
                postWarningMessage("Failed to $tag: ${e.message}")
            }
    }

    /**
     * Submits a VAT return between progress events, then, whatever the result, refetches the
     * active account's obligations for the dates yearToNow gives.
     */
    fun postVatReturn(vrn: String, vatReturn: VatReturn) {
        val tag = "postVatReturn"
        val testScenario = null
        if (vrn.isBlank()) {
            postWarningMessage("No VRN, cannot $tag.")
            return
        }
        appModelScope.launch {
            _submissionProgressFlow.emit(SubmissionProgress.HmrcWait(isTestMode()))
            val postResult = hmrcService.postVatReturn(vrn, vatReturn, testScenario = testScenario)
            postResult
                .onSuccess { r ->
                    postInfoMessage("Posted VAT return with receipt ID: ${r.receiptId}")
                    _submissionProgressFlow.emit(SubmissionProgress.Success(r.receiptId, isTestMode()))
                }
                .onFailure { e ->
                    postWarningMessage("Failed to $tag: ${e.message}")
                    _submissionProgressFlow.emit(SubmissionProgress.Failure(e, isTestMode()))
                }
            // After any submission attempt, re-sync the return periods of the active account
            activeAccountFlow.value?.let { ac ->
                val (fromDate, toDate) = PeriodUtil.yearToNow()
                // Rather than waiting for this, just let it launch in another co-routine:
                appModelScope.launch {
                    // VatObligationsFetch runs in its own coroutine, so the submission coroutine
                    // ends without waiting for it.
                    VatObligationsFetch(this@AppModel, ac, fromDate, toDate)()
                }
            }
        }
    }

    /**
     * Clears the shown return, then fetches it only for a fulfilled obligation; for an open one
     * the flow stays null.
     */
    fun getVatReturn(vrn: String, ob: VatObligations.VatObligation) {

        val tag = "getVatReturn"
        val desiredScenario : String? = null
        _vatReturnFlow.value = null

        if (vrn.isBlank()) { postWarningMessage("No VRN, cannot $tag."); return }

        if (ob.fulfilled) {
            appModelScope.launch {
                hmrcService.getVatReturn(vrn, ob.periodKey, testScenario = desiredScenario).onSuccess { vatRet ->
                    Log.i("Received VAT return: $vatRet")
                    _vatReturnFlow.value = vatRet
                }.onFailure { e ->
                    postWarningMessage("Failed to $tag: ${e.message}")
                }
            }
        }
    }

    /**
     * Clears the shown detail and fetches it only when the penalty has a charge reference.
     */
    fun getVatPenaltyFinancialDetails(vrn: String, detail: VatPenalties.LatePaymentPenalty.VatPenaltyDetail) {

        val tag = "getVatPenaltyFinancialDetails"
        val desiredScenario : String? = null
        _vatFinancialDetailFlow.value = null

        if (vrn.isBlank()) { postWarningMessage("No VRN, cannot $tag."); return }

        if (detail.penaltyChargeReference != null) {
            appModelScope.launch {
                hmrcService.getVatPenaltyFinancialDetail(vrn, detail, testScenario = desiredScenario).onSuccess { vatFinancialDetail ->
                    Log.i("Received VAT financial detail: $vatFinancialDetail")
                    _vatFinancialDetailFlow.value = vatFinancialDetail
                }.onFailure { e ->
                    postWarningMessage("Failed to $tag: ${e.message}")
                }
            }
        }
    }

    /**
     * Picks the test scenario and hands the submission, with its tag, to the five-argument
     * putSEPeriodSubmission in the background; that overload makes the request.
     */
    fun putSEPeriodSubmission(nino: String, businessId: String, sePeriodSubmission: SEPeriodSubmission)
    {
        val tag = "putSEPeriodSubmission"
        val desiredScenario : String? = if (nino == "XT342393B") {"DEFAULT"} else {"STATEFUL"}

        appModelScope.launch {
            // Inside launch, "this" is the coroutine scope; the model is the implicit receiver.
            putSEPeriodSubmission(nino, tag, businessId, sePeriodSubmission, desiredScenario)
        }
    }

    /**
     * Hands the SE annual submission to its five-argument overload in appModelScope, with the test
     * scenario chosen by NINO.
     */
    fun putSEAnnualAllowAndAdjust(nino: String, seAAAPD: AAAProcessData, seAnnualAllowAndAdjust: SEAnnualAllowAndAdjust)
    {
        val tag = "putSEAnnualSubmission"
        val desiredScenario : String? = if (nino == "XT342393B") {"DEFAULT"} else {"STATEFUL"}

        appModelScope.launch {
            putSEAnnualAllowAndAdjust(nino, tag, seAAAPD, seAnnualAllowAndAdjust, desiredScenario)
        }
    }

    /**
     * Deletes the annual allowances and adjustments for a business and tax year through its
     * five-argument overload in appModelScope.
     */
    fun deleteAnnualAllowAndAdjust(nino: String, businessId: String, taxYear: String)
    {
        val tag = "deleteAnnualAllowAndAdjust"
        val desiredScenario : String? = if (nino == "XT342393B") {"DEFAULT"} else {"STATEFUL"}

        appModelScope.launch {
            deleteAnnualAllowAndAdjust(nino, tag, businessId, taxYear, desiredScenario)
        }
    }

    /**
     * Checks the NINO and business id, then submits the cumulative UK property period between
     * progress events; on success it refetches the stored submission for that business.
     */
    fun putUKPPeriodSubmission(nino: String, businessId : String, ukpPeriodSubmission: UKPPeriodSubmission)
    {
        val tag = "putUKPPeriodSubmission"
        // isEmpty, not isBlank, so only an empty string is refused.
        if (nino.isEmpty()) { postWarningMessage("$tag: No valid NI number"); return }
        if (businessId.isEmpty()) { postWarningMessage("$tag: No valid business id"); return}

        // The test NINO XT342393B uses the DEFAULT test scenario, any other NINO uses STATEFUL
        val desiredScenario : String? = if (nino == "XT342393B") {"DEFAULT"} else {"STATEFUL"}


        appModelScope.launch {
            _submissionProgressFlow.emit(SubmissionProgress.HmrcWait(isTestMode()))
            hmrcService.putUkpPeriodSubmission(nino, businessId, ukpPeriodSubmission, testScenario = desiredScenario).onSuccess { correlationId ->
                _submissionProgressFlow.emit(SubmissionProgress.Success(correlationId, isTestMode()))
                postInfoMessage("Success submitting cumulative UK Property for ${ukpPeriodSubmission.period} with ID : $correlationId")
                // getUKPPeriodSubmission reads the NINO and tax year from the flows, not the nino
                // passed in, so the refetch uses the current account.
                getUKPPeriodSubmission(businessId) // Refetch after submitting
            }.onFailure {
                    e -> _submissionProgressFlow.emit(SubmissionProgress.Failure((e),isTestMode()))
                postErrorMessage("Failed submitting cumulative UK Property for ${ukpPeriodSubmission.period} with error : ${e.message}")
            }
        }
    }

    fun putUKPAnnualAllowAndAdjust(nino: String, ukpAAAPD: AAAProcessData, ukpAnnualAllowAndAdjust: UKPAnnualAllowAndAdjust)
    {
        val tag = "putUKPAnnualSubmission"
        val desiredScenario : String? = if (nino == "XT342393B") {"DEFAULT"} else {"STATEFUL"}

        appModelScope.launch {
            putUKPAnnualAllowAndAdjust(nino, tag, ukpAAAPD, ukpAnnualAllowAndAdjust, desiredScenario)
        }
    }

    /**
     * The same sequence as the UK property submission, for foreign property, written with if/else
     * branches instead of early returns.
     */
    fun putForeignPropPeriodSubmission(nino:String, businessId: String, fpPeriodSubmission: FPPeriodSubmission) {
        val tag = "putForeignPropPeriodSubmission"

        if (nino.isEmpty()) {
            postWarningMessage("$tag: No valid NI number")
        } else if(businessId.isEmpty()) {
            postWarningMessage("$tag: No valid business id")
        } else {
            val callTestServer: Boolean = (nino == "XT342393B")
            val testScenario = if (callTestServer) "DEFAULT" else "STATEFUL"

            appModelScope.launch {
                _submissionProgressFlow.emit(SubmissionProgress.HmrcWait(isTestMode()))
                val result = hmrcService.putForeignPropPeriodSubmission(nino, businessId, fpPeriodSubmission, testScenario = testScenario)

                result.onSuccess { correlationId: String ->
                    _submissionProgressFlow.emit(SubmissionProgress.Success(correlationId, isTestMode()))
                    postInfoMessage("Success submitting cumulative Foreign Property for ${fpPeriodSubmission.period} with ID : $correlationId")

                    // once successful, retrieve what we've submitted
                    getFPPeriodSubmission(businessId)
                }.onFailure { exception: Throwable ->
                   _submissionProgressFlow.emit(
                       SubmissionProgress.Failure(
                           exception,
                           isTestMode()
                       )
                   )
                    postErrorMessage("Failed submitting cumulative Foreign Property for ${fpPeriodSubmission.period} with error : ${exception.message.toString()}")
                }
            }
        }
    }



    /*==========================================================================*/
    // getUKPPeriodSubmission() retrieves UK Property period submissions from HMRC
    // submissions will be associated with the income source id (aka business id).
    /*==========================================================================*/
    suspend fun getUKPPeriodSubmission(businessId: String) {
        // NotFound below only logs, so the flow keeps the last business's submission.
        val nino = ninoFlow.value
        val taxYear = taxYearFlow.value

        val callTestServer: Boolean = (nino == "XT342393B")
        val testScenario =  if(callTestServer) "DEFAULT" else "STATEFUL"
        val tag = "getUkpPeriodSubmission"

        val result =  hmrcService.getUKPPeriodSubmission(nino, businessId, taxYear, testScenario = testScenario)

        when(result) {

            is HmrcDataStructResult.Success -> {
                Log.i("Received UKP Period Submission for $businessId and $taxYear")
                val ukpPeriodSubmission = UKPPeriodSubmission(result.dataStruct)
                _ukpPeriodSubmissionFlow.emit(Pair(businessId, ukpPeriodSubmission))
            }

            is HmrcDataStructResult.NotFound -> {
                Log.i("No UKP Period Submissions have been made for $businessId in $taxYear")
            }

            is HmrcDataStructResult.NotAuthorized -> {
                postWarningMessage("Not authorized to access ITSA service for ${nino}")
            }

            is HmrcDataStructResult.Failure -> {
                postWarningMessage("Failed to $tag for $nino and $taxYear: ${result.error.message}")
            }

        }
    }

    /**
     * Fetches the foreign property period submission for one business into the pair flow; NotFound
     * leaves the previous pair.
     */
    suspend fun getFPPeriodSubmission(businessId: String) {
        val nino = ninoFlow.value
        val taxYear = taxYearFlow.value
        val testScenario = if (nino == "XT342393B") "DEFAULT" else "STATEFUL"

        hmrcService.getForeignPropPeriodSubmission(nino,businessId, taxYear, testScenario = testScenario).let {
            when (it) {
                is HmrcDataStructResult.Success -> {
                    Log.i("Received FP Period Submission for $businessId and $taxYear")
                    val fpPeriodSubmission = FPPeriodSubmission(it.dataStruct)
                    _fpPeriodSubmissionFlow.emit(Pair(businessId,fpPeriodSubmission))
                }

                is HmrcDataStructResult.NotAuthorized -> {
                    postWarningMessage("Not authorized to access ITSA service for $nino")
                }
                is HmrcDataStructResult.NotFound -> {
                    Log.i("No FP Period Submissions have been made for $businessId in $taxYear")
                }

                is HmrcDataStructResult.Failure -> {
                    postWarningMessage("Failed to getFPPeriodSubmission for $nino and $taxYear: ${it.error.message}")
                }

            }
        }
    }

    /**
     * Runs FpAnnualAllowAndAdjustSubmit with this model in appModelScope; the named block argument
     * is the launch body.
     */
    fun putFPAnnualAllowAndAdjust(
        nino: String,
        fpAAAPD: AAAProcessData,
        fpAnnualAllowAndAdjust: FPAnnualAllowAndAdjust
    ) {
        val tag = "putFPAnnualSubmission"
        val testScenario = if (nino == "XT342393B") "DEFAULT" else "STATEFUL"
        appModelScope.launch(
            block = { FpAnnualAllowAndAdjustSubmit(
                nino,
                this@AppModel,
                tag,
                fpAAAPD,
                fpAnnualAllowAndAdjust,
                testScenario
            )() }
        )
    }

    /**
     * Fetches losses and claims for the business and the current tax year, always with the
     * STATEFUL scenario. While SettingsManager.WAITING_FOR_HMRC is set, no request is made and the
     * flow is set to null.
     */
    suspend fun getLossesAndClaims(businessSummary: BusinessSummary) {
        val tag = "getLossesAndClaims"
        val nino = ninoFlow.value
        val taxYear = taxYearFlow.value
        val testScenario = "STATEFUL"

        if (SettingsManager.WAITING_FOR_HMRC) {
            Log.w("Losses and Claims API waiting for HMRC access for $nino and $taxYear")
            _lossesAndClaimsFlow.value = null
            return
        }
        hmrcService.getLossesAndClaims(
            nino, businessSummary.businessId, taxYear, testScenario = testScenario)
            .let { result ->
            when (result) {
                is HmrcDataStructResult.Success -> {
                    val lossesAndClaims = LossesAndClaims(result.dataStruct)
                    Log.i("Received Losses and claims for $nino, $taxYear")
                    _lossesAndClaimsFlow.value = lossesAndClaims
                }

                is HmrcDataStructResult.NotAuthorized -> {
                    postWarningMessage("Not authorized to access ITSA service for $nino")
                }

                is HmrcDataStructResult.NotFound -> {
                    Log.i("Losses and Claims not found for $nino and $taxYear")
                    _lossesAndClaimsFlow.value = null
                }

                is HmrcDataStructResult.Failure -> {
                    postWarningMessage("Failed to $tag for $nino and $taxYear: ${result.error.message}")
                }
            }
        }
    }

    /**
     * The NINO is read when called, before the coroutine starts. No HmrcWait precedes the request.
     * Success emits a Success progress event and refetches; a failure is shown only as a warning,
     * with no progress event.
     */
    fun postLossesAndClaims(
        businessSummary: BusinessSummary,
        taxYear: String,
        newLAC: LossesAndClaims
    ) {
        val tag = "postLossesAndClaims"
        val nino = settingsManager.ninoFlow.value
        val testScenario = "STATEFUL"

        appModelScope.launch {
            hmrcService.putLossesAndClaims(
                nino,
                businessSummary.businessId,
                taxYear,
                newLAC,
                testScenario = testScenario
            ).let { result ->
                if (result.isSuccess) {
                    val correlationId = result.getOrThrow()
                    postInfoMessage("Posted Losses and Claims for ${businessSummary.description} with ID : $correlationId")
                    _submissionProgressFlow.emit(SubmissionProgress.Success(
                        resultId = correlationId,
                        testMode = isTestMode()
                    ))
                    getLossesAndClaims(businessSummary)
                }
                if (result.isFailure) {
                    postWarningMessage("Failed to $tag: ${result.exceptionOrNull()?.message}")
                }
            }
        }
    }

    /**
     * Deletes the Losses and Claims for the business and tax year, then gets the remaining ones
     * so the UI gets notified.
     */
    fun deleteLossesAndClaims(
        nino: String, businessSummary: BusinessSummary,
        taxYear: String
        ) {
        appModelScope.launch{
            val tag = "deleteLossesAndClaims"
            val testScenario = "STATEFUL"
            // Progress goes HmrcWait, then Success or Failure, around the delete; on success
            // getLossesAndClaims is awaited in this coroutine.
            _submissionProgressFlow.emit(SubmissionProgress.HmrcWait(isTestMode()))
            val result = hmrcService.deleteLossesAndClaims(
                nino, businessSummary.businessId, taxYear, testScenario = testScenario
            )
            if (result.isSuccess) {
                val correlationId = result.getOrThrow()
                _submissionProgressFlow.emit(SubmissionProgress.Success(correlationId, isTestMode()))
                postInfoMessage(
                    "Deleted Losses and Claims for " +
                            businessSummary.description + " and " + taxYear + " with ID : " +
                            correlationId
                )
                // Get and display the new ones now there's no error condition
                getLossesAndClaims(businessSummary)
            }
            result.exceptionOrNull()?.let {e ->
                _submissionProgressFlow.emit(SubmissionProgress.Failure(e, isTestMode()))
                postErrorMessage(
                    tag + ": Failed deleting Adjustments and Allowances for " +
                            taxYear + " with error : " + e.message
                )
            }
        }
    }

    /**
     * Fetches the adjustments for the given NINO and tax year, with the same WAITING_FOR_HMRC gate
     * and result handling as getLossesAndClaims.
     */
    suspend fun getTaxLiabilityAdjustments(nino: String, taxYear: String) {
        val tag = "getTaxLiabilityAdjustments"
        val testScenario = "STATEFUL"
        if ( SettingsManager.WAITING_FOR_HMRC) {
            Log.w("Tax Liability Adjustments API waiting for HMRC access for $nino and $taxYear")
            _taxLiabilityAdjustments.value = null
            return
        }
        val result = hmrcService.getTaxLiabilityAdjustments(
            nino, taxYear, testScenario = testScenario
        )
        when (result) {
            is HmrcDataStructResult.Success -> {
                val taxLiabilityAdjustments = TaxLiabilityAdjustments(result.dataStruct)
                Log.i("Received Tax Liability Adjustments for $nino, $taxYear")
                _taxLiabilityAdjustments.value = taxLiabilityAdjustments
            }

            is HmrcDataStructResult.NotAuthorized -> {
                postWarningMessage("Not authorized to access ITSA service for $nino")
            }

            is HmrcDataStructResult.NotFound -> {
                Log.i("Tax Liability Adjustments not found for $nino and $taxYear")
                _taxLiabilityAdjustments.value = null
            }

            is HmrcDataStructResult.Failure -> {
                postWarningMessage("Failed to $tag for $nino and $taxYear: ${result.error.message}")
            }
        }
    }

    /**
     * Posts the new (from user) TaxLiabilityAdjustments, then gets the response and updates the
     * flow so the UI gets notified.
     */
    fun postTaxLiabilityAdjustments(
        taxYear: String,
        newTla: TaxLiabilityAdjustments) {
        // The NINO is read before launch, and the refetch after success uses that same NINO and
        // taxYear.
        val nino = settingsManager.ninoFlow.value
        appModelScope.launch{
            val tag = "postTaxLiabilityAdjustments"
            val testScenario = "STATEFUL"
            val result = hmrcService.putTaxLiabilityAdjustments(
                nino, taxYear, newTla, testScenario = testScenario
            )
            if (result.isSuccess) {
                val correlationId = result.getOrThrow()
                postInfoMessage("Posted Tax Liability Adjustments for $nino with ID : $correlationId")
                _submissionProgressFlow.emit(SubmissionProgress.Success(correlationId, isTestMode()))
                // Get and display the new ones
                getTaxLiabilityAdjustments(nino, taxYear)
            }
            result.exceptionOrNull()?.let { e ->
                postWarningMessage("Failed to $tag: ${e.message}")
            }
        }
    }

    // --- SHARED DATA PIPELINE LOGIC ---
    fun deleteTaxLiabilityAdjustments(nino: String, taxYear: String) {
        val fn = "deleteTaxLiabilityAdjustments"
        val testScenario: String? = "STATEFUL"

        appModelScope.launch {
            _submissionProgressFlow.emit(SubmissionProgress.HmrcWait(isTestMode()))

            // fold calls the first lambda with the correlation id on success and the second with
            // the exception on failure; the refresh happens only on success.
            hmrcService.deleteTaxLiabilityAdjustments(nino, taxYear, testScenario = testScenario).fold(
                { correlationId ->
                    _submissionProgressFlow.emit(SubmissionProgress.Success(correlationId, isTestMode()))
                    postInfoMessage("Deleted Tax Liability Adjustments for $nino and $taxYear with ID : $correlationId")
                    getTaxLiabilityAdjustments(nino, taxYear)  // refresh
                },
                { error ->
                    _submissionProgressFlow.emit(SubmissionProgress.Failure(error, isTestMode()))
                    postErrorMessage("$fn: Failed deleting Adjustments and Allowances for $taxYear with error : ${error.message}")
                }
            )
        }
    }

    /**
     * Triggers a new adjustable summary calculation. When the response body's JSON has a
     * calculationId, triggerBsAdjustableSummaries is launched to refresh the summaries; a body
     * without one gives only the first info message.
     */
    fun postTriggerAdjustableSummary(triggerData: AAAProcessData) {
        val fn = "postTriggerAdjustableSummary"
        val nino = ninoFlow.value

        appModelScope.launch {
            val testScenario: String? = if (nino == "XT342393B") "DEFAULT" else "STATEFUL"

            hmrcService.postTriggerAdjustableSummary(nino, triggerData, testScenario = testScenario).fold(
                { postResult ->
                    postInfoMessage("Triggered Business Source Adjustable Summary for ${triggerData.businessSummary.typeOfBusiness} with ID : ${postResult.correlationId}")

                    // Extract the calculation ID and refresh the data pipeline
                    val jsonObject = kotlinx.serialization.json.Json.parseToJsonElement(postResult.bodyText).jsonObject
                    jsonObject["calculationId"]?.jsonPrimitive?.content?.let { cid ->
                        postInfoMessage(  "Updating SE BSAS for calculation ID $cid" )
                        appModelScope.launch {
                            triggerBsAdjustableSummaries()
                        }
                    }
                },
                { error ->
                     postWarningMessage("Failed to $fn: ${error.message}")
                }
            )
        }
    }

    /**
     * Fetches all business sources' adjustable summaries for the current NINO and tax year and
     * stores them. WAITING_FOR_HMRC and NotFound set the flow to null; NotAuthorized and Failure
     * keep its value.
     */
    suspend fun getBSAdjustableSummaries()  {
        val fn = "getBSAdjustableSummaries"
        val nino    = ninoFlow.value

        val taxYear = taxYearFlow.value
        val testScenario: String? = if (nino == "XT342393B") "DEFAULT" else "STATEFUL"
        if(SettingsManager.WAITING_FOR_HMRC) {
            Log.w("BSAS adjustable summaries not enabled for $nino and $taxYear")
            _bsasFlow.value = null
            return
        }
        val result = hmrcService.getBSAdjustableSummaries(nino, taxYear, testScenario = testScenario)
        when (result) {
            is HmrcDataStructResult.Success -> {
                val bsAdjustableSummaries = BSAdjustableSummaries(result.dataStruct)
                Log.i("Received BS adjustable summaries from sources of size ${bsAdjustableSummaries.businessSources.size}")
                // Log the calc IDs :
                bsAdjustableSummaries.businessSources.forEach { bsas ->
                    val cids = bsas.summaries.joinToString(", ") { summary -> summary.calculationId }
                    Log.i("${bsas.typeOfBusiness} BSAS Calculation IDs : $cids")
                }
                Log.i("Received BSAS  adjustable summaries from sources of size ${bsAdjustableSummaries.businessSources.size}")
                _bsasFlow.value = bsAdjustableSummaries

            }
            is HmrcDataStructResult.NotAuthorized -> {
                postWarningMessage( "Not authorized to access ITSA service for $nino")
            }
            is HmrcDataStructResult.NotFound -> {
                Log.i("BSAS adjustable summaries not found for $nino and $taxYear")
                _bsasFlow.value = null
            }
            is HmrcDataStructResult.Failure -> {
               postWarningMessage("Failed to $fn for $nino and $taxYear: ${result.error.message}")
            }

        }
    }

    /**
     * The trading name comes from the stored business detail, else from the summary's
     * businessName, else "?name". A missing business id becomes "?bid", which matches no detail.
     */
    fun getSEBSAdjustableSummary(calculationId: String) {
        val tag = "getSEBSAdjustableSummary"
        val nino = ninoFlow.value
        val taxYear = taxYearFlow.value
        val testScenario = if (nino == "XT342393B") "SELF_EMPLOYMENT_PROFIT" else "STATEFUL"
        appModelScope.launch {
            val result = hmrcService.getSEBSAdjustableSummary(nino, calculationId, taxYear, testScenario = testScenario)
            if (result.isSuccess) {
                val businessDetailsMap = businessDetailFlow.value
                val seBSAdjustableSummary = result.getOrThrow()
                val inputs = seBSAdjustableSummary.inputs
                val bid: String = inputs?.businessId ?: "?bid"
                val bd = businessDetailsMap[bid]
                val tradingName: String = bd?.tradingName ?:
                    inputs?.businessName ?: "?name"
                val bsASPD = SEBSASProcessData(seBSAdjustableSummary, tradingName)
                Log.i("Received BS adjustable summary for : $bid")
                _seBSASProcessDataFlow.emit(bsASPD)
            }
            result.exceptionOrNull()?.let { postWarningMessage("Failed to $tag: ${it.message}") }
        }
    }

    /**
     * Reads the NINO and scenario now and hands everything to the five-argument
     * postSEBSAdjustments in the background.
     */
    fun postSEBSAdjustments(sebsAdjustableSummary: SEBSAdjustableSummary, seBSAdjustments: SEBSAdjustments) {
        val tag = "seBSAdjustments"
        val nino = settingsManager.ninoFlow.value
        val testScenario = if (nino == "XT342393B") "SELF_EMPLOYMENT_PROFIT" else "STATEFUL"
        appModelScope.launch {
            // Inside launch, this is the coroutine scope; the model is the implicit receiver.
            postSEBSAdjustments(sebsAdjustableSummary, nino, seBSAdjustments, testScenario, tag)
        }
    }

    /**
     * Unlike the SE variant, the process data is given the business id rather than a trading name.
     */
    fun getUKPBSAdjustableSummary(calculationId: String) {
        val tag = "getUKPBSAdjustableSummary"
        val nino = ninoFlow.value
        val taxYear = taxYearFlow.value
        val testScenario = if (nino == "XT342393B") "UK_PROPERTY_PROFIT" else  "STATEFUL"
        appModelScope.launch {
            val result = hmrcService.getUKPBSAdjustableSummary(nino, calculationId, taxYear, testScenario = testScenario)
            if (result.isSuccess) {
                val ukpBSAdjustableSummary = result.getOrThrow()
                val inputs = ukpBSAdjustableSummary.inputs
                val bid: String = inputs?.businessId ?: "?bid"
                val bsASPD = UKPBSASProcessData(ukpBSAdjustableSummary, bid)
                Log.i("Received UKP BS adjustable summary for : $bid")
                _ukpBSASProcessDataFlow.emit(bsASPD)
            }
            result.exceptionOrNull()?.let { postWarningMessage("Failed to $tag: ${it.message}") }
        }
    }

    /**
     * UkpbsAdjustmentsPost is built with this model and run at once inside the coroutine.
     */
    fun postUKPBSAdjustments(ukpBSAdjustableSummary: UKPBSAdjustableSummary, ukpBSAdjustments: UKPBSAdjustments) {
        val tag = "postUKPBSAdjustments"
        val nino = settingsManager.ninoFlow.value
        val testScenario = if (nino == "XT342393B") "UK_PROPERTY_PROFIT" else  "STATEFUL"
        appModelScope.launch {
            UkpbsAdjustmentsPost(ukpBSAdjustableSummary, this@AppModel, nino, ukpBSAdjustments, testScenario, tag)()
        }
    }

    /**
     Retrieve the FP BS adjustable summary for the specified calculationId and publish it
     together with the current foreign property details.
     */
    fun getFPBSAdjustableSummary(calculationId: String) {
        val tag = "getFPBSAdjustableSummary"
        val nino = ninoFlow.value
        val taxYear = taxYearFlow.value

        val testScenario = if (nino == "XT342393B") "FOREIGN_PROPERTY_PROFIT" else "STATEFUL"
        appModelScope.launch {
            val result =
                hmrcService.getFPBSAdjustableSummary(
                    nino, calculationId, taxYear, testScenario = testScenario
                )
            if (result.isSuccess) {
                val fpBSAdjustableSummary = result.getOrThrow()
                val bid = fpBSAdjustableSummary.inputs?.businessId ?: "?bid"
                // get the current set of foreign property details
                val fpDetails = foreignPropertyDetailsFlow.value
                // The details are a snapshot of foreignPropertyDetailsFlow at this moment; a later
                // getForeignPropertyDetails does not update this process data.
                val bsASPD = FPBSASProcessData(fpBSAdjustableSummary, bid, fpDetails)
                Log.i("Received FP BS adjustable summary for : $bid")
                _fpBSASProcessDataFlow.emit(bsASPD)
            }
            result.onFailure {
                postWarningMessage("Failed to $tag: ${it.message}")
            }
        }
    }

    /**
     * Calls the five-argument postFPBSAdjustments in appModelScope with the scenario chosen by
     * NINO.
     */
    fun postFPBSAdjustments(fpBSAdjustableSummary: FPBSAdjustableSummary, fpBSAdjustments: FPBSAdjustments) {
        val tag = "postFPBSAdjustments"
        val nino = settingsManager.ninoFlow.value
        val testScenario = if (nino == "XT342393B") {
            "FOREIGN_PROPERTY_PROFIT"
        } else {
            "STATEFUL"
        }

        appModelScope.launch {
            postFPBSAdjustments(
                fpBSAdjustableSummary, nino, fpBSAdjustments, testScenario, tag
            )
        }
    }

    /**
     * Runs on the calling thread, not in appModelScope. The folder zipped is the parent of the
     * settings folder, and !! throws if the settings folder has no parent.
     */
    fun zipAppDataToDesktop() {
        val path = settingsManager.settingsFolder.parent!!
        onZipAppdata(path).onSuccess { zipPath ->
            postAlertMessage("App data zipped to\n$zipPath")
        }
        .onFailure {e -> postWarningMessage("Error zipping app data: ${e.message}") }
    }

    /**
     * Emits UserWait so submissionProgress returns to its idle state; it is launched because emit
     * suspends.
     */
    fun clearSubmissionResult(){
        appModelScope.launch {
            _submissionProgressFlow.emit(SubmissionProgress.UserWait(isTestMode()))
        }
    }

    fun clearVatFinancialDetails(){
        _vatFinancialDetailFlow.value = null
    }

    /**
     * The year is the first four characters of the tax year. Example: "2025-26" gives 2025, which
     * is below 2026, so a warning is posted and nothing is fetched, while "2026-27" passes.
     * Non-digit characters there make toInt throw.
     */
    suspend fun getForeignPropertyDetails(businessId: String) {
        val nino = ninoFlow.value
        // the foreign property (FPBS) variant exists only for 2026-27 and later
        val taxYear = taxYearFlow.value
        val taxYearEndYear = taxYear.take(4).toInt()
        if(taxYearEndYear < 2026) {
            postWarningMessage("Foreign Property not supported by 100PcMTD for tax years before 2026-27")
            return
        }
        val s = if(nino == "XT342393B") "DEFAULT" else "STATEFUL"
        val result = hmrcService.getForeignPropertyDetails(nino, businessId, taxYear, testScenario = s)
        when(result) {
            is HmrcDataStructResult.Success -> {
                val fpDetails = ForeignPropertyDetails(result.dataStruct)
                val fpl = fpDetails.detailList
                Log.i("Received foreign property details of size : ${fpl.size}")
                _foreignPropertyDetailsFlow.value = fpl
            }
            is HmrcDataStructResult.NotFound -> {
                Log.i("No foreign property details present")
                _foreignPropertyDetailsFlow.value = emptyList()
            }
            is HmrcDataStructResult.NotAuthorized -> postWarningMessage("Not authorized to access ITSA service for $nino")
            is HmrcDataStructResult.Failure -> postWarningMessage("Failed to get foreign property details for $businessId : ${result.error.message}")
        }
    }

    /**
     * Only tells the settings manager. The change reaches the model through taxYearFlow, which the
     * summaries collector in init combines.
     */
    fun setActiveTaxYear(taxYear: String) {
        settingsManager.setActiveTaxYear(taxYear)
    }

    /**
     * Sends the quarterly period type for the business. On success it waits five seconds, then
     * refetches the business detail and the obligations, reading the NINO again at that point.
     */
    fun setActiveQuarterChoice(businessId: String, quarterChoice: String) {
        appModelScope.launch {
            val resp = hmrcService.putQuarterlyPeriodType(
                nino = ninoFlow.value,
                businessId = businessId,
                taxYear = taxYearFlow.value,
                quarterType = quarterChoice,
                testScenario = "STATEFUL")
            if (resp.isSuccess) {
                delay(5.seconds)
                // refresh business details
                getBusinessDetail(businessId)
                // refresh the income and expenditure obligations
                getIncomeAndExpendObligations(nino = ninoFlow.value, testScenario ="STATEFUL")
            }
            resp.exceptionOrNull()
                ?.let { postWarningMessage("Failed to update Quarterly Period Type Choice for '$businessId' : $it") }
        }
    }

    // pick the data sources on the Main dispatcher
    suspend fun pickDataSources(): Result<List<String>>
        = withContext(Dispatchers.Main) { uk.co.norviria.pcitsabridge.model.pickDataSources() }

    /**
     * Null when the summaries are not loaded, no summary has this id, or BusinessType.find does
     * not recognise its typeOfBusiness.
     */
    fun getBusinessType(businessId : String) : BusinessType? {
        return  BusinessType.find(businessSummariesFlow.value?.find { it.businessId == businessId} ?.typeOfBusiness)
    }

///////////////////////////////////////////////////////////////////////////////////
/// Foreign Property
///////////////////////////////////////////////////////////////////////////////////

    fun updateForeignPropertyDetails(nino: String, businessId: String, taxYear: String, newDetail: ForeignPropertyDetail) {
        // Upserts one property's details and, on success, refetches the whole list, which replaces
        // _foreignPropertyDetailsFlow.
        appModelScope.launch {
            val resp = hmrcService.upsertForeignPropertyDetails(
                nino= nino,
                businessId = businessId,
                taxYear = taxYear,
                newDetail = newDetail,
                testScenario = when (nino) {
                    "XT342393B" -> "DEFAULT"
                    else -> "STATEFUL"
                }
            )
            if (resp.isSuccess) {
                val correlationId = resp.getOrThrow()
                Log.i("Saved propertyDetails with correlation ID: $correlationId")
                postInfoMessage("Saved foreign property details for '${newDetail.propertyName}' with corellation ID $correlationId")
                // refresh props details
                getForeignPropertyDetails(businessId = businessId)
            }
            resp.exceptionOrNull()
                ?.let { postWarningMessage("Failed to post foreign property details for '${newDetail.propertyName}' : $it") }
        }
    }

///////////////////////////////////////////////////////////////////////////////////
/// Income and Expenditure obligations
///////////////////////////////////////////////////////////////////////////////////

    suspend fun getIncomeAndExpendObligations(nino: String, testScenario: String?): Result<IncomeAndExpenditureObligations> {
        // The date range is the current tax year's start and end, taken from taxYearFlow rather
        // than from a parameter. The result is returned as is, so the caller handles failures;
        // nothing is posted here.
        val period = PeriodUtil.datesFromTaxYear(taxYearFlow.value)
        val resp = hmrcService.getItsaIncomeAndExpendObligations(
                                        nino = nino,
                                        fromDate = period.first.toString(),
                                        toDate = period.second.toString(),
                                        testScenario = testScenario
                                    )
        if (resp.isSuccess) {
            val ieObs = resp.getOrThrow()
            Log.i("Received obligations list of size: ${ieObs.obligations.size}")
            _ieObligationsFlow.value = ieObs
            ieObs.obligations.forEach {
                // Only the part of each inbound correlation id before the first '-' is logged, so
                // "abc-123" shows as abc.
                Log.i(
                    "Received obligations for business ${it.businessId} for periods " +
                            "${it.obligationDetails.joinToString { periodDetail ->
                                "[" + periodDetail.periodKey + " / " +periodDetail.status + " for " +
                                        periodDetail.inboundCorrelationId.substringBefore('-') + "]"
                            }}"
                )
            }
        }
        return resp
    }

    /**
     * Does nothing unless the active account is an agent; AddClientForAgentJob does the work with
     * the account and agent captured here.
     */
    fun addClientForAgent(newClient: ClientSettings, testMode: Boolean) {
        val activeAccount = activeAccountFlow.value ?: return
        val agent = activeAccount.agent ?: return
        appModelScope.launch {
            AddClientForAgentJob(newClient, testMode, this@AppModel, activeAccount, agent)()
        }
    }

    /**
     * Runs the three-argument inviteClientForITSA overload in appModelScope; a non-agent account
     * returns at once.
     */
    fun inviteClientForITSA(client: ClientSettings) {
        val activeAccount = activeAccountFlow.value ?: return
        val agent = activeAccount.agent ?: return
        appModelScope.launch {
            inviteClientForITSA(client, agent, activeAccount)
        }
    }

    fun inviteClientForVAT(client: ClientSettings) {
        val activeAccount = activeAccountFlow.value ?: return
        val agent = activeAccount.agent ?: return
        appModelScope.launch {
            inviteClientForVAT(client, agent, activeAccount)
        }
    }

    /**
     * Fetches the agent's invitation requests and writes any status change back to the saved
     * client settings. A non-success status or unreadable JSON becomes a failure inside
     * mapCatching and is posted as a warning; a blank body means no invitations.
     */
    fun getAgentInvitations() {
        val tag = "getAgentInvitations"
        val activeAccount = activeAccountFlow.value ?: return
        val agent = activeAccount.agent ?: return
        Log.i("Get Agent invitations for ${activeAccount.name}")
        appModelScope.launch {
            hmrcService.getAgentInvitations(agent).mapCatching { response ->
                if (response.status.isSuccess()) {
                    val jsonTxt = response.bodyAsText()
                    if (jsonTxt.isBlank()) {
                        listOf<AgentInvitation>()
                    } else {
                        Json.decodeFromString<ArrayList<AgentInvitation>>(jsonTxt)
                    }
                } else {
                    val body = response.bodyAsText()
                    throw Exception("$tag:\n${response.status}\n$body")
                }
            }.onSuccess { availableInvitations ->
                // Save any client whose signup status differs from its invitation's status
                availableClientsFlow.value?.forEach { client ->
                    var clientHasChanged = false
                    // Each signup detail is matched to the invitation with its
                    // invitation_request_id. A detail whose status differs from the matched
                    // invitation's signupStatus is copied with the new status and marks the client
                    // as changed; details with no matching invitation are kept as they are.
                    val signup_detail_map = client.signup_detail_map.mapValues {
                            val invite =
                                availableInvitations.find { invitation -> invitation.inviteId == it.value.invitation_request_id }
                            if (invite != null && invite.signupStatus != it.value.status) {
                                Log.i("Invitation for ${client.name} changed to ${invite.status}")
                                clientHasChanged = true
                                it.value.copy(status = invite.signupStatus)
                            } else {
                                it.value
                            }
                        }
                    if (clientHasChanged) {
                        val updatedClient = client.copy(signup_detail_map = signup_detail_map)
                        // Saved under the account's top-level account, one save per changed
                        // client.
                        settingsManager.saveClientSettings(activeAccount.topLevelAccount, updatedClient)
                    }
                }
            }.onFailure { ee ->
                postWarningMessage(
                    "Failed to get agent invitation requests for " +
                            "'${activeAccount.topLevelAccount.name}' : $ee"
                )
            }
        }
    }

    /**
     * Runs the three-argument overload in appModelScope; nothing happens without an active
     * account.
     */
    fun getAgentInvitationById(agent: AgentSettings, client: ClientSettings) {
        val activeAccount = activeAccountFlow.value ?: return
        appModelScope.launch {
            getAgentInvitationById(client, agent, activeAccount)
        }
    }

    /**
     * Finds the client holding this invitation id among its signup details and returns silently if
     * none does. After a successful delete, that client's invitation is fetched again.
     */
    fun agentDeletesInvitationById(agent: AgentSettings, inviteId: String) {
        val clients = availableClientsFlow.value ?: return
        val client = clients.find { client ->
            client.signup_detail_map.values.find { signupDetail ->
                signupDetail.invitation_request_id == inviteId
            } != null
        } ?: return
        appModelScope.launch {
            val deleteJob = hmrcService.deleteAgentInvitationById(agent, inviteId)

            deleteJob.onSuccess {
                Log.i("Deleted Agent invitation for ${client.name} for invitation request $inviteId")
                getAgentInvitationById(agent, client)
            }

            deleteJob.onFailure {
                postWarningMessage("Failed to delete agent invitation request for client '${client.name}' : $it")
            }
        }
    }

    fun agentGetRelationshipStatus(
        agent: AgentSettings,
        client: ClientSettings
    ) {
        // Runs asynchronously and returns at once. Results reach callers only through
        // AgentRelationshipStatusJob.
        appModelScope.launch {
            AgentRelationshipStatusJob(
                client,
                this@AppModel,
                agent
            )()
        }
    }

    /**
     * Returns without a request when there is no active account, no client with that id, or no
     * signup detail for the service.
     */
    fun agentDeauthorisesClient(service: String, agent: AgentSettings, clientId: String) {
        val activeAccount = activeAccountFlow.value ?: return
        // MTD-IT clients are identified by NINO, other services by VRN
        val clientSettings =
            availableClientsFlow.value?.find { client -> clientId == (if (service == "MTD-IT") client.nino else client.vrn) }
                ?: return
        val clientSignUpDetail = clientSettings.signup_detail_map[service] ?: return

        appModelScope.launch {
            agentDeauthorisesClient(
                service,
                clientSignUpDetail,
                clientId,
                agent,
                clientSettings,
                activeAccount
            )
        }
    }

    /**
     * The client is looked up only for messages and may be null; the response is sent regardless,
     * and success triggers a full getAgentInvitations refresh.
     */
    fun actionTestModeInviteResponse(inviteId: String, accepted: Boolean) {
        val client =
            availableClientsFlow.value?.find { client -> client.signup_detail_map.values.any { it.invitation_request_id == inviteId } }
        Log.i { "Action Test mode invite response for client ${client?.name} : $inviteId : $accepted" }
        appModelScope.launch {
            hmrcService.actionTestModeInviteResponse(inviteId, accepted)
                .onSuccess {
                    Log.i { "Success doing Test mode invite response for client ${client?.name} : $inviteId : $accepted" }
                    getAgentInvitations()
                }
                .onFailure {
                    postWarningMessage(
                        "Failed to action invite response for '${client?.name}' : $inviteId : $accepted : $it"
                    )
                }
        }
    }

    /** The validation feedback of the last fraud-prevention headers check, per API (FPHeadersDialog shows it). */
    private val _fpHeaderResultsFlow = MutableStateFlow(emptyMap<String, String>())
    val fpHeaderResultsFlow: StateFlow<Map<String, String>> = _fpHeaderResultsFlow

    /**
     * Clears the results, then asks for the fraud prevention header feedback of each listed API
     * one at a time. Each success adds that API's body to the map at once, so results appear as
     * they arrive; a failure posts a warning and the loop goes on.
     */
    fun getFraudPreventionHeaderResults() {
        _fpHeaderResultsFlow.value = emptyMap()
        appModelScope.launch {
            val collection = mutableListOf<String>()
            val listOfApis = listOf(
                "business-details-mtd",
                "business-source-adjustable-summary-mtd",
                "individual-calculations-mtd",
                "individual-losses-mtd",
                "obligations-mtd",
                "property-business-mtd",
                "self-employment-business-mtd",
                "vat-mtd",
                "self-assessment-individual-details-mtd"
            )
            for (api in listOfApis) {
                hmrcService.getFraudPreventionHeaderResults(api)
                    .onSuccess {

                        val body = it.bodyAsText()
                        Log.i { "Success got fp result $body" }
                        collection.add(body)
                        _fpHeaderResultsFlow.value += api to body
                    }
                    .onFailure {
                        postWarningMessage(
                            "Failed to get fraud prevention header results : $it"
                        )
                    }
            }
            val joined = collection.joinToString("\n")
            // Only the total length of the joined bodies is logged.
            Log.i {
                "All fraud prevention results:\n${joined.length}"
            }
        }

    }


    /**
     * Resets to null, so dataSourceErrorFlow no longer reports an error.
     */
    fun clearDataError() {
        _dataSourceErrorFlow.value = null
    }

    /**
     * Calls onSelectDataSource and returns false when the source data model reports a failure. The
     * return inside onFailure leaves checkForAnyData itself, since onFailure is inline.
     */
    fun checkForAnyData(
        onSelectDataSource: () -> Unit
    ): Boolean {
        sourceDataModel.checkForAnyData().onFailure {
            onSelectDataSource()
            return false
        }
        return true
    }
}

/**
 * The return details of the business's cumulative obligation periods that have begun, in its
 * quarter choice: a period of about three months is Q1 and a full year Q4. Only the latest
 * fulfilled and the earliest open quarter are kept.
 */
private fun IncomeAndExpenditureObligations.toReturnDetails(business: BusinessDetail): List<IEReturnDetail> {
    // Today's date comes from PeriodUtil.isoDateNow, so the result depends on the day it runs.
    val today = LocalDate.parse(PeriodUtil.isoDateNow())
    val details = obligations.filter { it.businessId == business.businessId }.flatMap { it.obligationDetails }
        .filter { LocalDate.parse(it.periodStartDate) <= today }.map { detail ->
            val days = LocalDate.parse(detail.periodEndDate).toEpochDays() - LocalDate.parse(detail.periodStartDate).toEpochDays()
            // The quarter is the period length in days divided by 91 and rounded. Example: 6 April
            // to 5 July is 90 days, 0.99, so 1; to 5 October is 182 days, so 2; to 5 April next
            // year is 364 days, so 4.
            IEReturnDetail(
                business.reportingType.value.lowercase(), (days / 91.0).roundToInt(),
                detail.periodStartDate, detail.periodEndDate, detail.dueDate, detail.status, false
            )
        }
    // Example: quarters 1 and 2 fulfilled and 3 open keep 2 and 3; with nothing fulfilled, only
    // the earliest open quarter is kept. Every detail with a kept quarter number stays, so
    // duplicates of that number all appear.
    val latestFulfilled = details.filter { it.isFulfilled }.maxOfOrNull { it.quarter }
    val earliestOpen = details.filter { it.isOpen }.minOfOrNull { it.quarter }
    return details.sortedBy { it.quarter }.filter { it.quarter == latestFulfilled || it.quarter == earliestOpen }
}

/*
 * Holds the application's state as Kotlin flows and keeps it up to date from settings, the startup
 * model, HMRC loads and a watched set of data folders. Settings and startup flows feed
 * combine-derived flows such as the tab titles, the selected business and the return-detail lists.
 * Each derived flow uses stateIn with SharingStarted.Eagerly, so it starts collecting as soon as
 * the object is built. Private MutableStateFlow fields are written only inside this class and are
 * shared outward as read-only views. The init block runs after every property initializer, so
 * every flow it collects already exists when its coroutines start.
 */
package uk.co.norviria.pcitsabridge.model

import SelbeVan.ClientSettings
import SelbeVan.FilePair
import androidx.compose.runtime.snapshots.SnapshotStateSet
import io.github.irgaly.kfswatch.KfsDirectoryWatcher
import io.github.irgaly.kfswatch.KfsEvent
import java.io.File
import java.time.Duration
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.scan
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate
import uk.co.norviria.common.log.Log
import uk.co.norviria.pcitsabridge.data.BSAdjustableSummaries
import uk.co.norviria.pcitsabridge.data.BusinessDetail
import uk.co.norviria.pcitsabridge.data.BusinessDetailExtended
import uk.co.norviria.pcitsabridge.data.BusinessSummary
import uk.co.norviria.pcitsabridge.data.FPBSASProcessData
import uk.co.norviria.pcitsabridge.data.FPPeriodSubmission
import uk.co.norviria.pcitsabridge.data.FinalDeclarationObligations
import uk.co.norviria.pcitsabridge.data.ForeignPropertyDetail
import uk.co.norviria.pcitsabridge.data.IEReturnDetail
import uk.co.norviria.pcitsabridge.data.IncomeAndExpenditureObligations
import uk.co.norviria.pcitsabridge.data.LateAccountingDateRule
import uk.co.norviria.pcitsabridge.data.PeriodsOfAccount
import uk.co.norviria.pcitsabridge.data.ReportingType
import uk.co.norviria.pcitsabridge.data.SEBSASProcessData
import uk.co.norviria.pcitsabridge.data.SEPeriodSubmission
import uk.co.norviria.pcitsabridge.data.SourceDataModel
import uk.co.norviria.pcitsabridge.data.UKPBSASProcessData
import uk.co.norviria.pcitsabridge.data.UKPPeriodSubmission
import uk.co.norviria.pcitsabridge.data.createReturnDetails
import uk.co.norviria.pcitsabridge.network.HMRCService
import uk.co.norviria.pcitsabridge.settings.SettingsManager
import uk.co.norviria.util.PeriodUtil

/**
 * The three constructor dependencies supply almost every source flow. Everything below is either
 * taken from settingsManager or startupModel, or is a backing flow written here. sourceDataModel
 * is used only for the file services and the reloads triggered by folder changes.
 */
class AppModel(val settingsManager: SettingsManager, val startupModel: StartupModel, private val sourceDataModel: SourceDataModel) {

    private var name: String = "100PcMTD"
    private val title: String = "100PcMTD ${StartupModel.APP_VERSION}"
    /**
     * Dispatchers.Main.immediate runs work at once when the caller is already on the main thread.
     * SupervisorJob keeps one failing child coroutine from cancelling the others or the scope.
     */
    private val appModelScope: CoroutineScope = CoroutineScope(Dispatchers.Main.immediate + SupervisorJob())

///////////
// Access Flows
///////////
    val alertMessages: SnapshotStateSet<AppMessage> = startupModel.alertMessages

    private val ninoFlow: StateFlow<String> = settingsManager.ninoFlow
    val taxYearFlow: StateFlow<String> = settingsManager.taxYearFlow

    val activeUserFlow: StateFlow<UserModel?> = startupModel.activeUserFlow
    private val availableClientsFlow: StateFlow<List<ClientSettings>> = settingsManager.availableClientsFlow
    val activeAccountFlow: StateFlow<ActiveAccount?> = settingsManager.activeAccountFlow

    // Use backing flow update and flow exposure methods
    private val _authorisedServicesFlow = MutableStateFlow<Map<String, Boolean>>(emptyMap())
    /**
     * Holds the authorised-services map. It starts empty, and nothing in the code shown writes to
     * it.
     */
    private val authorisedServicesFlow: StateFlow<Map<String, Boolean>> = _authorisedServicesFlow.asStateFlow()

    private val hmrcService: HMRCService = startupModel.hmrcService

    private val _dataSourceErrorFlow = MutableStateFlow<SourceDataError?>(null)
    private val dataSourceErrorFlow: StateFlow<SourceDataError?> = _dataSourceErrorFlow.asStateFlow()
    /**
     * The data folders chosen in settings. The init block watches these and reloads them.
     */
    val dataSourcePathsFlow: StateFlow<List<FilePair>?> = settingsManager.dataSourcePathsFlow

    // Use backing flow update and flow exposure methods
    private val _loadingStateFlow = MutableStateFlow(LoadingState.START_UP)
    /**
     * Starts as START_UP. The second collector in init sets it to READY only when it finds
     * HMRC_ERROR and business summaries are already present.
     */
    private val loadingStateFlow: StateFlow<LoadingState> = _loadingStateFlow.asStateFlow()

    private val _businessSummariesFlow = MutableStateFlow<List<BusinessSummary>?>(null)
    /**
     * Stays null until summaries are loaded. The second collector in init treats null as the
     * signal to call loadHMRCReferenceData.
     */
    val businessSummariesFlow: StateFlow<List<BusinessSummary>?> = _businessSummariesFlow.asStateFlow()

    private val _businessDetailMapFlow = MutableStateFlow<Map<String, BusinessDetail>>(mapOf())
    private val businessDetailFlow: StateFlow<Map<String, BusinessDetail>> = _businessDetailMapFlow.asStateFlow()
    private val _accountingTypeMapFlow = MutableStateFlow<Map<String, String>>(mapOf())
    private val _periodsOfAccountMapFlow = MutableStateFlow<Map<String, PeriodsOfAccount>>(mapOf())
    private val _lateAcDateRuleMapFlow = MutableStateFlow<Map<String, LateAccountingDateRule>>(mapOf())
    private val _ieObligationsFlow = MutableStateFlow<IncomeAndExpenditureObligations?>(null)
    private val ieObligationsFlow: StateFlow<IncomeAndExpenditureObligations?> = _ieObligationsFlow.asStateFlow()
    /**
     * Example: an account with a non-blank nino and vrn, plus businesses named "Acme Ltd" and one
     * with a blank trading name and type "uk-property", gives [Home, Acme Ltd, uk-property, Income
     * Tax, VAT]. filterNotNull means no list is built until an account exists, so the value stays
     * empty until then. The same derived names are used for matching in
     * selectedBusinessSummaryFlow.
     */
    private val tabTitlesFlow: StateFlow<List<String>> =
        combine(activeAccountFlow.filterNotNull(), businessSummariesFlow) {
            activeAccount, businessSummaries ->
                val titles = mutableListOf("Home")
                businessSummaries?.forEach {
                    titles.add(it.tradingName.ifBlank { it.typeOfBusiness })
                }
                if (activeAccount.nino.isNotBlank()) {
                    titles.add("Income Tax")
                }
                if (activeAccount.vrn.isNotBlank()) {
                    titles.add("VAT")
                }
                // "Test Settings" is added only when all three hold: test mode is not ignored,
                // isTestMode() is true, and the account has a nino.
                if (!SettingsManager.IGNORE_TEST_MODE && isTestMode() && activeAccount.nino.isNotBlank()) {
                    titles.add("Test Settings")
                }
                titles
        }.stateIn(appModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * The default "Home" selects a business only if a business's derived tab name is also "Home";
     * otherwise the selected summary is null.
     */
    private val _selectedTabFlow = MutableStateFlow("Home")
    private val selectedTabFlow: StateFlow<String?> = _selectedTabFlow.asStateFlow()

    /**
     * The tab name is compared with the trading name, or typeOfBusiness when that is blank, and
     * find returns the first match. A tab with
     * no matching business gives null.
     */
    private val selectedBusinessSummaryFlow: StateFlow<BusinessSummary?> =
        combine(businessSummariesFlow, selectedTabFlow) { businesses, selectedTab ->
            businesses?.find { selectedTab == it.tradingName.ifBlank { it.typeOfBusiness } }
        }.stateIn(appModelScope, SharingStarted.Eagerly, null)

    // If there are multiple businesses that have the same name choose the first one for now
    private val selectedBusinessDetailFlow: StateFlow<BusinessDetail?> =
        combine(selectedBusinessSummaryFlow, businessDetailFlow) { selected, businessMap ->
            businessMap[selected?.businessId]
        }.stateIn(appModelScope, SharingStarted.Eagerly, null)

    /**
     * Emits again whenever the selected detail or any of the three maps changes. If there is no
     * selected detail the result is null. A business id missing from all three maps still gives an
     * extended object whose three extra fields are null.
     */
    private val selectedBusinessDetailExtendedFlow: StateFlow<BusinessDetailExtended?> =
        combine(selectedBusinessDetailFlow, _accountingTypeMapFlow, _periodsOfAccountMapFlow, _lateAcDateRuleMapFlow) {
            detail, accountTypeMap, pacMap, latMap ->
            if (detail != null) BusinessDetailExtended(
                detail,
                // If there is no entry for the detail we'll get null
                accountTypeMap[detail.businessId],
                pacMap[detail.businessId],
                latMap[detail.businessId])
            else null
        }.stateIn(appModelScope, SharingStarted.Eagerly, null)

    private val _finalObligationsFlow = MutableStateFlow<FinalDeclarationObligations?>(null)
    private val finalObligationsFlow: StateFlow<FinalDeclarationObligations?> = _finalObligationsFlow.asStateFlow()
    // Use backing flow update and flow exposure methods
    private val _foreignPropertyDetailsFlow = MutableStateFlow<List<ForeignPropertyDetail>>(emptyList())
    /**
     * The backing list is never null, but the exposed view is typed as nullable.
     */
    private val foreignPropertyDetailsFlow: StateFlow<List<ForeignPropertyDetail>?> = _foreignPropertyDetailsFlow.asStateFlow()

    private val _sePeriodSubmissionFlow = MutableStateFlow<Pair<String, SEPeriodSubmission>?>(null)
    /**
     * Accumulates SE submissions keyed by business id. Each non-null pair is added and replaces
     * any earlier entry for the same id, and a null clears the map. Example: emitting (b1,s1) then
     * (b2,s2) gives {b1:s1, b2:s2}; a later (b1,s3) gives {b1:s3, b2:s2}; null then gives {}.
     */
    private val sePeriodSubmissionFlow: StateFlow<Map<String, SEPeriodSubmission>?> = _sePeriodSubmissionFlow.scan(mapOf<String, SEPeriodSubmission>()) {
        previous: Map<String, SEPeriodSubmission>, next: Pair<String, SEPeriodSubmission>? ->
            if (next != null) previous.plus(next)
            else emptyMap()
    }.stateIn(appModelScope, SharingStarted.Eagerly, emptyMap())
    private val _ukpPeriodSubmissionFlow = MutableStateFlow<Pair<String, UKPPeriodSubmission>?>(null)
    /**
     * Unlike the SE map, only the latest UK property pair is held, so a new pair for another
     * business replaces the previous one.
     */
    private val ukpPeriodSubmissionFlow: StateFlow<Pair<String, UKPPeriodSubmission>?> = _ukpPeriodSubmissionFlow.asStateFlow()
    private val _fpPeriodSubmissionFlow = MutableStateFlow<Pair<String, FPPeriodSubmission>?>(null)
    /**
     * Like the UK property flow, this holds only the latest foreign property pair.
     */
    private val fpPeriodSubmissionFlow: StateFlow<Pair<String, FPPeriodSubmission>?> = _fpPeriodSubmissionFlow.asStateFlow()

    private val _seBSASProcessDataFlow = MutableStateFlow<SEBSASProcessData?>(null)
    private val seBSASProcessDataFlow: StateFlow<SEBSASProcessData?> = _seBSASProcessDataFlow.asStateFlow()
    private val _ukpBSASProcessDataFlow = MutableStateFlow<UKPBSASProcessData?>(null)
    private val ukpBSASProcessDataFlow: StateFlow<UKPBSASProcessData?> = _ukpBSASProcessDataFlow.asStateFlow()
    private val _fpBSASProcessDataFlow = MutableStateFlow<FPBSASProcessData?>(null)
    private val fpBSASProcessDataFlow: StateFlow<FPBSASProcessData?> = _fpBSASProcessDataFlow.asStateFlow()

    // Use backing flow update and flow exposure methods
    private val _seAAAFlow = MutableStateFlow<AnnualAdjustments?>(null)
    private val seAAAFlow: StateFlow<AnnualAdjustments?> = _seAAAFlow.asStateFlow()
    private val _ukpAAAFlow = MutableStateFlow<AnnualAdjustments?>(null)
    private val ukpAAAFlow: StateFlow<AnnualAdjustments?> = _ukpAAAFlow.asStateFlow()
    private val _fpAAAFlow = MutableStateFlow<AnnualAdjustments?>(null)
    private val fpAAAFlow: StateFlow<AnnualAdjustments?> = _fpAAAFlow.asStateFlow()
    private val _lossesAndClaimsFlow = MutableStateFlow<LossesAndClaims?>(null)
    private val lossesAndClaimsFlow: StateFlow<LossesAndClaims?> = _lossesAndClaimsFlow.asStateFlow()

    private val _taxLiabilityAdjustments = MutableStateFlow<TaxLiabilityAdjustments?>(null)
    private val taxLiabilityAdjustmentsFlow: StateFlow<TaxLiabilityAdjustments?> = _taxLiabilityAdjustments.asStateFlow()
    private val _bsasFlow = MutableStateFlow<BSAdjustableSummaries?>(null)
    /**
     * Holds the adjustable summaries. businessSourceFlow below derives a business id to income
     * source type map from it, with a later entry for the same id overwriting an earlier one.
     */
    private val bsasFlow: StateFlow<BSAdjustableSummaries?> = _bsasFlow.asStateFlow()

    // Map of business id to income source type from the adjustable summaries
    private val businessSourceFlow: StateFlow<Map<String, String>> = _bsasFlow
        .map { bsas -> bsas?.bsas?.businessData }
        .map { businessData ->
            mutableMapOf<String, String>().also { businessSourceMap ->
                businessData?.forEach { bd ->
                    businessSourceMap[bd.businessId] = bd.incomeSourceType
                }
            }.toMap()
        }.stateIn(appModelScope, SharingStarted.Eagerly, emptyMap())

    private val _submissionProgressFlow = MutableSharedFlow<Any>()
    /**
     * A MutableSharedFlow with no replay or buffer. Emitting suspends until every current
     * subscriber has received the value, and a value emitted with no subscribers is lost.
     */
    private val submissionResultFlow: SharedFlow<Any> = _submissionProgressFlow.asSharedFlow()

    /**
     * Builds a map from business id to a pair of period strings. This is a cold flow, so each
     * collector runs the combine on its own. SE entries are added first, so a UK or foreign
     * property entry with the same business id overwrites the SE one.
     */
    private val lastSubmissionPeriodMapFlow: Flow<Map<String, Pair<String, String>>> = combine(
        sePeriodSubmissionFlow, ukpPeriodSubmissionFlow, fpPeriodSubmissionFlow
    ) { seMap, ukp, fp ->
        val map = mutableMapOf<String, Pair<String, String>>()
        if (!seMap.isNullOrEmpty()) map.putAll(seMap.mapValues {
            Pair(it.value.from, it.value.fromTo)
        })
        // Only the single held UK property pair contributes, taking its from and to fields.
        ukp?.let { map[ukp.first] = Pair(ukp.second.from, ukp.second.to) }
        fp?.let { map[fp.first] = Pair(fp.second.from, fp.second.to) }
        map
    }

    /**
     * Nothing is emitted until a business is selected and the obligation and submission sources
     * have each produced a value. Only obligations for the selected business whose period start is
     * already in the past are turned into return details. The final list is sorted by quarter and
     * keeps every detail whose quarter equals the latest fulfilled or the earliest open value.
     */
    private val ieReturnDetailsFromObligationsFlow: StateFlow<List<IEReturnDetail>?>  = combine(ieObligationsFlow, selectedBusinessDetailFlow.filterNotNull(), lastSubmissionPeriodMapFlow) {
            ieObligations, businessDetail, lastSubmissionPeriodMap ->
        val ieReturnDetails: MutableList<IEReturnDetail> = ArrayList()
        val currentTime = System.currentTimeMillis()
        var earliestOpen = Int.MAX_VALUE
        // These are sentinels. If nothing is open, earliestOpen stays Int.MAX_VALUE and matches no
        // detail. If nothing is fulfilled, latestFulfilled stays 0 and keeps only details whose
        // quarter rounds to 0, which means periods shorter than about 45 days.
        var latestFulfilled = 0
        ieObligations?.obligations?.filter { it.businessId == businessDetail.businessId }?.let {
            it.forEach {
                it.obligationDetails.forEach { obligationDetail ->
                    val periodStart = PeriodUtil.millisFromIsoDate(obligationDetail.periodStartDate)
                    if (currentTime > periodStart) {
                        val periodEnd = PeriodUtil.millisFromIsoDate(obligationDetail.periodEndDate)
                        val millis: Duration = Duration.ofMillis(periodEnd - periodStart)
                        // The quarter comes from the period length, not from its start date. For
                        // example, 2024-04-06 to 2024-07-05 is 90 days, and 90/30/3 = 1.0 rounds
                        // to 1. A 365-day period gives 4.06, which rounds to 4. toDays truncates
                        // partial days.
                        val quarter: Int = ((millis.toDays() / 30.0) / 3.0).roundToInt()
                        // Local cache of submitted periods against what Obligations say is currently outstanding
                        val lastSubmissionPeriod = lastSubmissionPeriodMap[businessDetail.businessId]
                        // An obligation is marked "partial" only when it is still open and the
                        // locally recorded last submission period for this business falls in the
                        // same quarter. Otherwise the status reported by the obligation is kept.
                        val status =
                            if (obligationDetail.open && lastSubmissionPeriod != null && PeriodUtil.isSameQuarter(lastSubmissionPeriod,
                                    Pair(obligationDetail.periodStartDate, obligationDetail.periodEndDate)
                                )
                            ) "partial"
                            else obligationDetail.status
                        if (obligationDetail.open) earliestOpen = min(earliestOpen, quarter)
                        if (obligationDetail.fulfilled) latestFulfilled = max(latestFulfilled, quarter)
                        // The reporting type is lowercased. Test mode is read at the moment each
                        // detail is built, not tracked as a flow, so a later change to it does not
                        // rebuild the list by itself.
                        ieReturnDetails.add(
                            IEReturnDetail(
                                businessDetail.reportingType.value.lowercase(), quarter,
                                obligationDetail.periodStartDate,
                                obligationDetail.periodEndDate,
                                obligationDetail.dueDate,
                                status,
                                isTestMode()
                            )
                        )
                    }
                }
            }
        }
        // Keep only the latest fulfilled and the earliest open quarter
        ieReturnDetails.sortedBy { it.quarter }.filter { it.quarter == latestFulfilled || it.quarter == earliestOpen }
    }.stateIn(appModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * This flow does not filter out a null business, so having no selection gives an empty list
     * instead of holding back an emission. The return details come from
     * PeriodUtil.createReturnDetails instead of from HMRC obligations.
     */
    private val ieReturnDetailsTestFlow: StateFlow<List<IEReturnDetail>?>  = combine(taxYearFlow, selectedBusinessDetailFlow, lastSubmissionPeriodMapFlow) {
            taxYear, businessDetail, lastSubmissionPeriodMap ->
        if (businessDetail == null) emptyList()
        else {
            // A previous reporting type is looked up only when the business has a quarterly type
            // choice and that choice's tax year is not after the current tax year.
            var previousReportingType: ReportingType? = null
            businessDetail.quarterlyTypeChoice?.let {
                val previousTaxYear = PeriodUtil.yearFromTaxYear(it.taxYearOfChoice)
                if (previousTaxYear != null) {
                    // If the current tax year cannot be parsed it becomes -1, so the difference is
                    // negative and no previous reporting type is set.
                    val thisTaxYear = PeriodUtil.yearFromTaxYear(taxYear) ?: -1
                    if ((thisTaxYear - previousTaxYear) >= 0) {
                        Log.d { "Previous reporting type was ${it.quarterlyPeriodType}" }
                        previousReportingType = ReportingType.find(it.quarterlyPeriodType)
                    }
                }
            }
            // The second element of the last submission pair is parsed as an ISO date and passed
            // on as the last submitted date. With no entry for this business, null is passed
            // instead.
            val lsp = lastSubmissionPeriodMap[businessDetail.businessId]
            PeriodUtil.createReturnDetails(taxYear, businessDetail.reportingType,
                previousReportingType, lsp?.second?.let { LocalDate.parse(it) }, isTestMode())
        }
    }.stateIn(appModelScope, SharingStarted.Eagerly, emptyList())

    // Use backing flow update and flow exposure methods
    private val _taxCalculationsFlow = MutableStateFlow<List<MTDCalcDetailResponse>?>(null)
    private val taxCalculationsFlow: StateFlow<List<MTDCalcDetailResponse>?> = _taxCalculationsFlow.asStateFlow()
    private val _hmrcAssistFlow = MutableStateFlow<List<HMRCAssistMessage>?>(null)
    private val hmrcAssistFlow: StateFlow<List<HMRCAssistMessage>?> = _hmrcAssistFlow.asStateFlow()
    /**
     * With replay = 0, first() on this flow waits for the next id emitted after it subscribes. An
     * id emitted earlier is not seen.
     */
    private val _taxCalculationIdFlow = MutableSharedFlow<String?>(replay = 0)
    private val taxCalculationIdFlow: SharedFlow<String?> = _taxCalculationIdFlow.asSharedFlow()
    private val _taxIndividualCalculationFlow = MutableStateFlow<TaxIndividualCalculationResponse?>(null)
    private val taxIndividualCalculationFlow: StateFlow<TaxIndividualCalculationResponse?> = _taxIndividualCalculationFlow.asStateFlow()

    private val vatCustomerInfoFlow: StateFlow<VATCustomerInformationResponse?> = startupModel.vatCustomerInfoFlow
    private val _vatObligationsFlow = MutableStateFlow<List<VATObligationDetailResponse>?>(null)
    private val vatObligationsFlow = _vatObligationsFlow.asStateFlow()
    private val _vatPaymentsFlow = MutableStateFlow<List<VATPaymentResponse>?>(null)
    private val vatPaymentsFlow = _vatPaymentsFlow.asStateFlow()
    private val _vatLiabilitiesFlow = MutableStateFlow<List<VATLiabilitiesResponse>?>(null)
    private val vatLiabilitiesFlow = _vatLiabilitiesFlow.asStateFlow()
    private val _vatPenaltiesFlow = MutableStateFlow<VATPenaltiesResponse?>(null)
    private val vatPenaltiesFlow = _vatPenaltiesFlow.asStateFlow()
    private val _vatReturnFlow = MutableStateFlow<VATReturnResponse?>(null)
    private val vatReturnFlow = _vatReturnFlow.asStateFlow()
    private val _vatFinancialDetailFlow = MutableStateFlow<VATFinancialDetailResponse?>(null)
    private val vatFinancialDetailFlow = _vatFinancialDetailFlow.asStateFlow()
    /**
     * The directory watcher runs in the model's own scope. Its events are consumed by the
     * debounced collector in init.
     */
    private val watcher: KfsDirectoryWatcher = KfsDirectoryWatcher(appModelScope)
    private val watcherPaths: MutableSet<String> = mutableSetOf()

    init  {

        // Reloads HMRC data when the account, HMRC access or ITSA status changes. Account changes
        // are compared by hmrcReloadKeyData, so an update that leaves that value the same does not
        // retrigger a load. collectLatest cancels the block if it is still suspended when a newer
        // triple arrives.
        appModelScope.launch {
            combine(
                activeAccountFlow.distinctUntilChanged() { a, b -> a?.hmrcReloadKeyData() == b?.hmrcReloadKeyData() },
                startupModel.hmrcAccessFlow,
                startupModel.individualItsaStatusFlow
            ) { account, hmrcAccess, itsaStatus ->
                Triple(account, hmrcAccess, itsaStatus)
            }.collectLatest { (account, hmrcAccess, itsaStatus) ->
                if (hmrcAccess && account != null && account.nino.isNotBlank()) {
                    // A load needs all three: HMRC access, a non-null account and a non-blank
                    // nino.
                    Log.d("Check for ItsaStatus $itsaStatus")
                    loadHMRCData(account.nino, itsaStatus)
                }
            }
        }
        // The tax year is part of the combine only so that changing it re-runs this block; its
        // value is not used. Nothing is done while an HMRC check is still in progress.
        appModelScope.launch {
            combine(
                startupModel.hmrcAccessFlow,
                settingsManager.taxYearFlow,
                businessSummariesFlow
            ) { hmrcAccess, taxYear, bsList ->
                Triple(hmrcAccess, taxYear, bsList)
            }.collectLatest { (hmrcAccess, _, bsList) ->
                if (hmrcAccess && !startupModel.hmrcCheckInProgress) {
                    // Null summaries mean reference data has not been loaded yet. Once summaries
                    // arrive, the following emission takes the else branch.
                    if (bsList == null) {
                        loadHMRCReferenceData()
                    } else  {
                        // A previous HMRC error is cleared once summaries are present. Its alert
                        // code "050" is removed and the state moves to READY.
                        if (loadingStateFlow.value == LoadingState.HMRC_ERROR) {
                            startupModel.clearAlertByCode("050")
                            _loadingStateFlow.update { LoadingState.READY }
                        }
                        // VAT customer information is requested only when a VRN exists and nothing
                        // has been loaded yet, so later emissions do not reload it.
                        if (!startupModel.vrn.isNullOrBlank() && vatCustomerInfoFlow.value == null) {
                            loadVatCustomerInformation()
                        }
                        // Signals that HMRC initialisation is complete. This is set on every
                        // emission that reaches this branch.
                        startupModel.hmrcInitCompleteFlow.update { true }
                    }
                }
            }
        }

        // Start file services and directory watching for the selected data source paths
        appModelScope.launch {
            // Both sets are local to this coroutine and persist across emissions, because the
            // collectLatest lambda captures them. oldPaths starts as a copy of watcherPaths.
            val oldPaths: MutableSet<String> = watcherPaths.toMutableSet()
            val newPaths: MutableSet<String> = mutableSetOf()
            settingsManager.dataSourcePathsFlow
                .collectLatest {
                    // The block only runs when at least one listed path has not been seen before.
                    // A list made only of known paths, or one with paths removed, does nothing.
                    if (it.any { fp -> !oldPaths.contains(fp.path) }) {
                        Log.i("New file path selection $it")
                        it.forEach {
                            // A path is taken only if it is new and its folder contains what
                            // sourceDataModel requires. Example: for [A, B], where only A
                            // qualifies, newPaths becomes {A}. Because B never enters oldPaths, it
                            // is checked again on the next emission.
                            if (!oldPaths.contains(it.path) && sourceDataModel.rootFolderContainsRequired(File(it.path))) {
                                newPaths.add(it.path)
                            } else
                                Log.i("Skip $it")
                        }
                        // Combine existing and new paths
                        val updatedDirectories = oldPaths + newPaths
                        // Filter for existing directories if needed
                        val existingDirectories = updatedDirectories.filter { File(it).isDirectory }
                        // Only paths that currently exist as directories are used. File services
                        // are restarted with every known directory, not just the new ones.
                        if (existingDirectories.isNotEmpty()) {
                            sourceDataModel.startFileServices(existingDirectories.toMutableList())
                            sourceDataModel.refreshFileData()
                            // Accepted directories move from newPaths to oldPaths. A new path that
                            // is not a directory stays in newPaths and is offered again on the
                            // next emission.
                            oldPaths.addAll(existingDirectories)
                            newPaths.removeAll(existingDirectories.toSet())
                            // A watcher is added only for directories not already being watched,
                            // so each path is registered once.
                            existingDirectories.forEach { path ->
                                if (!watcher.isWatching(path)) {
                                    watcher.add(path)
                                }
                            }
                        }
                    }
                }
        }

        // Directory events are debounced before the data is reloaded
        appModelScope.launch {
            // Create events are ignored. The two-second debounce means a burst of changes is
            // handled once, using only the last event after two quiet seconds.
            watcher.onEventFlow.filter { it.event != KfsEvent.Create }
                .debounce { 2000L }
                .collect { event ->
                    val childName = (event.path.lastIndexOf("/") + 1).let { index ->
                        if (index > 0) event.path.substring(index)
                        else event.path
                    }
                    val changedFile = File(event.path)
                    Log.d("Directory change to $childName ")
                    // A change to the BSAS file reloads adjustable summaries for the start year of
                    // the current tax year. Any other change reloads the uploadable data in the
                    // changed file's parent folder.
                    val sourceDataContainer = if (childName.equals(Constants.BSA_JSON))
                        startJsonBSASDataUpdateJob(TaxYear.fromIsoString(taxYearFlow.value).startYear)
                    else startJsonUploadableDataUpdateJob(changedFile.parentFile)
                    // Waits for the reload job, so the container's contents are complete before
                    // they are read below.
                    sourceDataContainer.join()
                    // The follow-up work runs in its own coroutine, so the event collector is free
                    // to take the next debounced event while this one is still running.
                    appModelScope.launch {
                        // Stores the calculation responses in reverse order, or null when the
                        // container has none.
                        _taxCalculationsFlow.value = sourceDataContainer.getMTDCalcResponses()?.reversed()
                        // With a recalculation message or an MTD create present, a null
                        // calculation in the create submits a new calculation. Otherwise the
                        // liability is loaded using the next emitted calculation id and the year
                        // of the calculation's end date, or -1 when there is no date. With neither
                        // present, the tax is calculated for the end year of the current tax year.
                        val tcResult =
                            if (sourceDataContainer.hasMessage(SourceDataModel.LoadMode.Recalculation)) {
                                if (sourceDataContainer.getMTDCreate().calculation?.isNull() ?: false) {
                                    submitTaxCalculation(TaxYear.fromIsoString(taxYearFlow.value).endYear)
                                } else {
                                    // This suspends until another calculation id is emitted on
                                    // taxCalculationIdFlow.
                                    loadTaxLiability(taxCalculationIdFlow.first(),
                                        sourceDataContainer.getMTDCalcDetailResponse()?.metadata?.endedDate?.let { PeriodUtil.yearFromIsoDate(it) } ?: -1
                                    )
                                }
                            } else {
                                if (sourceDataContainer.hasMTDCreate()) {
                                    if (sourceDataContainer.getMTDCreate().calculation?.isNull() ?: false) {
                                        submitTaxCalculation(TaxYear.fromIsoString(taxYearFlow.value).endYear)
                                    } else {
                                        loadTaxLiability(taxCalculationIdFlow.first(),
                                            sourceDataContainer.getMTDCalcDetailResponse()?.metadata?.endedDate?.let { PeriodUtil.yearFromIsoDate(it) } ?: -1
                                        )
                                    }
                                } else calculateTax(TaxYear.fromIsoString(taxYearFlow.value).endYear)
                            }
                        // Waits for the chosen calculation job before the individual calculation
                        // and error state are updated.
                        tcResult.join()

                        // If it wasn't loaded in a recalculation Job then empty any previous updates
                        _taxIndividualCalculationFlow.value =
                            if (!sourceDataContainer.hasMessage(SourceDataModel.LoadMode.Recalculation))
                                null
                            else {
                                if (sourceDataContainer.isValid() && sourceDataContainer.getMTDCalcDetailResponse() != null) {
                                    sourceDataContainer.getTaxIndividualCalculationResponse()
                                } else null
                            }

                        // Errors from this load replace the error flow, and a load without errors
                        // clears it.
                        if (sourceDataContainer.hasError()) {
                            _dataSourceErrorFlow.update { SourceDataError(sourceDataContainer.getErrors()) }
                        } else {
                            _dataSourceErrorFlow.update { null }
                        }
                    }
                }
        }

        // Clear the data flows when the active client changes, skipping the initial value
        settingsManager.activeAccountFlow
            .map { it?.nino ?: "" }
            .distinctUntilChanged()
            .drop(1)
            .onEach {
                // The nino is taken from the active account, with a null account mapped to an
                // empty string. distinctUntilChanged ignores updates that keep the same nino, and
                // drop(1) skips the value present at startup, so only a real client switch clears
                // the data.
                Log.i("Clearing all data flows for active client switch to $it")
                clearDataFlows()
            }.launchIn(appModelScope)

        // React to later changes of the active user
        appModelScope.launch {
            // drop(1) skips the user already present when this starts, and nulls are ignored. Each
            // later non-null user restarts startup with the current account's nino and vrn,
            // provided an account is active.
            startupModel.activeUserFlow
                .drop(1)
                .filter { it != null }
                .collect {
                    val activeAccount = activeAccountFlow.value
                    if (activeAccount != null) {
                        startupModel.startup(activeAccount.nino, activeAccount.vrn)
                    }
                }
        }

    }

}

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
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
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

class AppModel (
    private val settingsManager: SettingsManager,
    private val startupModel: StartupModel,
    private val sourceDataModel: SourceDataModel
) {
    /**
     * Starts at START_UP; the LOADING_ states name the SE, UKP and FP loads.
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

    var name: String = ""
    val title: String = ""

    /**
     * Derived flows below use SharingStarted.Eagerly in this scope. They start collecting when the
     * object is constructed and keep running while the scope is active.
     */
    private val appModelScope = CoroutineScope(Dispatchers.Default)

    /**
     * A set, so a message equal to one already present is held once. Compose observes changes to
     * it.
     */
    val alertMessages: SnapshotStateSet<AppMessage> = mutableStateSetOf()

    /**
     * These expose the settings and startup flows themselves, so their values are the same as
     * those sources.
     */
    val ninoFlow: StateFlow<String> = settingsManager.ninoFlow
    val taxYearFlow: StateFlow<String> = settingsManager.taxYearFlow
    val activeUserFlow: StateFlow<UserModel> = startupModel.activeUserFlow
    val availableClientsFlow: StateFlow<List<ClientSettings>> = settingsManager.availableClientsFlow
    val activeAccountFlow: StateFlow<ActiveAccount> = startupModel.activeAccountFlow

    private val _authorisedServicesFlow = MutableStateFlow<Map<String, Boolean>>(emptyMap())
    val authorisedServicesFlow: StateFlow<Map<String, Boolean>> = _authorisedServicesFlow

    private val hmrcService = HMRCService(settingsManager)

    private val _dataSourceErrorFlow = MutableStateFlow(SourceDataError(missingFile = "", filename = ""))
    val dataSourceErrorFlow: StateFlow<SourceDataError> = _dataSourceErrorFlow
    /**
     * errorChecking receives this while the constructor is still running. Only properties declared
     * above this line are initialised at that point, so anything it reads from this object must
     * stay above it.
     */
    val dataSourcePathsFlow: StateFlow<List<FilePair>?> = sourceDataModel.errorChecking(this)

    // Tracks the application load state.
    private val _loadingStateFlow = MutableStateFlow(LoadingState.START_UP)
    val loadingStateFlow: StateFlow<LoadingState> = _loadingStateFlow

    private val _businessSummariesFlow = MutableStateFlow(emptyList<BusinessSummary>())
    val businessSummariesFlow: StateFlow<List<BusinessSummary>> = _businessSummariesFlow

    private val _businessDetailMapFlow = MutableStateFlow(emptyMap<String, BusinessDetail>())
    val businessDetailFlow: StateFlow<Map<String, BusinessDetail>> = _businessDetailMapFlow

    private val _accountingTypeMapFlow = MutableStateFlow(emptyMap<String, String>())

    private val _periodsOfAccountMapFlow = MutableStateFlow(emptyMap<String, PeriodsOfAccount>())

    private val _lateAcDateRuleMapFlow = MutableStateFlow(emptyMap<String, LateAccountingDateRule>())

    private val _ieObligationsFlow = MutableStateFlow(IncomeAndExpenditureObligations(null))
    val ieObligationsFlow: StateFlow<IncomeAndExpenditureObligations> = _ieObligationsFlow

    // One tab per business.
    val tabTitlesFlow: StateFlow<List<String>> =
        _businessSummariesFlow.map { summaries -> summaries.map { it.businessId } }
            .stateIn(appModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Holds a business id. Tabs are titled by businessId, and the selected flows below look
     * entries up by this value.
     */
    private val _selectedTabFlow =  MutableStateFlow("")
    val selectedTabFlow: StateFlow<String> = _selectedTabFlow

    /**
     * If no summary carries the selected id, a default BusinessSummary() stands in, so collectors
     * never receive null.
     */
    val selectedBusinessSummaryFlow: StateFlow<BusinessSummary> =
        combine(_businessSummariesFlow, _selectedTabFlow) { summaries, tab ->
            summaries.firstOrNull { it.businessId == tab } ?: BusinessSummary()
        }.stateIn(appModelScope, SharingStarted.Eagerly, BusinessSummary())

    /**
     * Same fallback as the summary: a missing id yields a default BusinessDetail().
     */
    val selectedBusinessDetailFlow: StateFlow<BusinessDetail> =
        combine(_businessDetailMapFlow, _selectedTabFlow) { details, tab ->
            details[tab] ?: BusinessDetail()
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
                accountingTypes[detail.businessId],
                periodsOfAccount[detail.businessId],
                lateAcDateRules[detail.businessId]
            )
        }.stateIn(appModelScope, SharingStarted.Eagerly, BusinessDetailExtended(BusinessDetail(), null, null, null))

    private val _finalObligationsFlow = MutableStateFlow(FinalDeclarationObligations())
    val finalObligationsFlow: StateFlow<FinalDeclarationObligations> = _finalObligationsFlow

    private val _foreignPropertyDetailsFlow =
        MutableStateFlow<List<ForeignPropertyDetail>>(emptyList<ForeignPropertyDetail>())
    val foreignPropertyDetailsFlow: StateFlow<List<ForeignPropertyDetail>> = _foreignPropertyDetailsFlow

    private val _sePeriodSubmissionFlow: MutableStateFlow<Pair<String, SEPeriodSubmission>> =
        MutableStateFlow(Pair("", SEPeriodSubmission()))
    /**
     * Each emitted pair becomes a one-entry map, so the map holds only the latest business's
     * submission. Earlier ones are not accumulated. Upstream is collected only while there are
     * subscribers, and until then the value is the empty initial map.
     */
    val sePeriodSubmissionFlow: StateFlow<Map<String, SEPeriodSubmission>> =
        _sePeriodSubmissionFlow.map { submissionPair -> mapOf(submissionPair) }
            .stateIn(
                CoroutineScope(Dispatchers.Default),
                SharingStarted.WhileSubscribed(), mutableMapOf<String, SEPeriodSubmission>()
            )

    /**
     * Unlike the SE flow, UK and foreign property submissions are exposed as the raw (id,
     * submission) pair.
     */
    private val _ukpPeriodSubmissionFlow: MutableStateFlow<Pair<String, UKPPeriodSubmission>> =
        MutableStateFlow(Pair("", UKPPeriodSubmission()))
    val ukpPeriodSubmissionFlow: StateFlow<Pair<String, UKPPeriodSubmission>> = _ukpPeriodSubmissionFlow

    private val _fpPeriodSubmissionFlow: MutableStateFlow<Pair<String, FPPeriodSubmission>> =
        MutableStateFlow(Pair("", FPPeriodSubmission()))
    val fpPeriodSubmissionFlow: StateFlow<Pair<String, FPPeriodSubmission>> = _fpPeriodSubmissionFlow

    private val _seBSASProcessDataFlow = MutableStateFlow(SEBSASProcessData())
    val seBSASProcessDataFlow: StateFlow<SEBSASProcessData> = _seBSASProcessDataFlow

    private val _ukpBSASProcessDataFlow = MutableStateFlow(UKPBSASProcessData())
    val ukpBSASProcessDataFlow: StateFlow<UKPBSASProcessData> = _ukpBSASProcessDataFlow

    private val _fpBSASProcessDataFlow = MutableStateFlow(FPBSASProcessData())
    val fpBSASProcessDataFlow: StateFlow<FPBSASProcessData> = _fpBSASProcessDataFlow

    private val _seAAAFlow = MutableStateFlow( SEAnnualAllowAndAdjust())
    val seAAAFlow: StateFlow<SEAnnualAllowAndAdjust> = _seAAAFlow

    private val _ukpAAAFlow = MutableStateFlow( UKPAnnualAllowAndAdjust())
    val ukpAAAFlow: StateFlow<UKPAnnualAllowAndAdjust> = _ukpAAAFlow

    private val _fpAAAFlow = MutableStateFlow( FPAnnualAllowAndAdjust())
    val fpAAAFlow: StateFlow<FPAnnualAllowAndAdjust> = _fpAAAFlow

    private val _lossesAndClaimsFlow = MutableStateFlow(LossesAndClaims())
    val lossesAndClaimsFlow: StateFlow<LossesAndClaims> = _lossesAndClaimsFlow

    private val _taxLiabilityAdjustments =
        MutableStateFlow(TaxLiabilityDataModel.TaxLiabilityAdjustments())
    val taxLiabilityAdjustmentsFlow: StateFlow<TaxLiabilityDataModel.TaxLiabilityAdjustments> =
        _taxLiabilityAdjustments

    /**
     * businessSourceFlow indexes this by businessId. If two sources share an id, associateBy keeps
     * the last one.
     */
    private val _bsasFlow = MutableStateFlow(BSAdjustableSummaries())
    val bsasFlow: StateFlow<BSAdjustableSummaries> = _bsasFlow

    // Business sources of the adjustable summaries, keyed by business id.
    val businessSourceFlow: StateFlow<Map<String, BSAdjustableSummaries.BusinessSource>> =
        _bsasFlow.map { bsas -> bsas.businessSources.associateBy { it.businessId } }
            .stateIn(appModelScope, SharingStarted.Eagerly, emptyMap())

    /**
     * No replay and no buffer: emit suspends until every current collector takes the value,
     * emissions with no collector are lost, and a late collector never sees earlier progress.
     */
    private val _submissionProgressFlow = MutableSharedFlow<SubmissionProgress>()
    val submissionResultFlow: SharedFlow<SubmissionProgress> = _submissionProgressFlow

    val lastSubmissionPeriodMapFlow: Flow<Map<String, Pair<String, String>>> =
        settingsManager.lastSubmissionPeriodMapFlow

    val ieReturnDetailsFromObligationsFlow: StateFlow<List<IEReturnDetail>> =
        _ieObligationsFlow.map { obligations -> obligations.toReturnDetails() }
            .stateIn(appModelScope, SharingStarted.Eagerly, emptyList())

    val ieReturnDetailsTestFlow: StateFlow<List<IEReturnDetail>> =
        MutableStateFlow(emptyList<IEReturnDetail>())

    private val _taxCalculationsFlow = MutableStateFlow(TaxCalculations())
    val taxCalculationsFlow: StateFlow<TaxCalculations> = _taxCalculationsFlow

    /**
     * Calculation and assist data travel in one emission, so collectors never see one updated
     * without the other.
     */
    private val _hmrcAssistFlow = MutableStateFlow(Pair(TaxCalculations.Calculation(), HMRCAssist()))
    val hmrcAssistFlow: StateFlow<Pair<TaxCalculations.Calculation, HMRCAssist>> = _hmrcAssistFlow

    /**
     * Replay 0, so an id emitted before a collector subscribes is not delivered to it.
     */
    private val _taxCalculationIdFlow = MutableSharedFlow<String>(0)
    val taxCalculationIdFlow: SharedFlow<String> = _taxCalculationIdFlow

    private val _taxIndividualCalculationFlow = MutableStateFlow(IndividualCalculation())
    val taxIndividualCalculationFlow: StateFlow<IndividualCalculation> = _taxIndividualCalculationFlow

    /**
     * hmrcService is declared above, so it is already initialised when this reads its flow.
     */
    val vatCustomerInfoFlow: StateFlow<VatCustomerInfo> = hmrcService.vatCustomerInfoFlow

    private val _vatObligationsFlow = MutableStateFlow(VatObligations())
    val vatObligationsFlow: StateFlow<VatObligations> = _vatObligationsFlow

    private val _vatPaymentsFlow = MutableStateFlow(VatPayments())
    val vatPaymentsFlow: StateFlow<VatPayments> = _vatPaymentsFlow

    private val _vatLiabilitiesFlow = MutableStateFlow(VatLiabilities())
    val vatLiabilitiesFlow: StateFlow<VatLiabilities> = _vatLiabilitiesFlow

    private val _vatPenaltiesFlow = MutableStateFlow(VatPenalties())
    val vatPenaltiesFlow: StateFlow<VatPenalties> = _vatPenaltiesFlow

    private val _vatReturnFlow = MutableStateFlow(VatReturn())
    val vatReturnFlow: StateFlow<VatReturn> = _vatReturnFlow

    private val _vatFinancialDetailFlow = MutableStateFlow(VatFinancialDetails())
    val vatFinancialDetailFlow: StateFlow<VatFinancialDetails> = _vatFinancialDetailFlow

    // Watches the source data directories for changes.
    private val watcher = KfsDirectoryWatcher(appModelScope)
    /**
     * A set, so each watched path is recorded at most once.
     */
    private val watcherPaths = mutableSetOf<String>()

}

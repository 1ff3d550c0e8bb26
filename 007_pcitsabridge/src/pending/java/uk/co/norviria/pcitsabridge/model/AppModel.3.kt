package uk.co.norviria.pcitsabridge.model

import SelbeVan.ClientSettings
import SelbeVan.FilePair
import androidx.compose.runtime.snapshots.SnapshotStateSet
import kotlin.Pair
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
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
import uk.co.norviria.pcitsabridge.data.LossesAndClaims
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
import uk.co.norviria.pcitsabridge.settings.SettingsManager

class AppModel(val settingsManager: SettingsManager, val startupModel: StartupModel) {

    /**
     * This is handed over before the properties below are initialised, so SourceDataModel's
     * constructor must not read them from this AppModel.
     */
    val sourceDataModel = SourceDataModel(this)

    var name = "AppModel"
    val title = "PCITSA"
    /**
     * Work launched in this scope runs on the Default dispatcher, off the main thread.
     */
    val appModelScope = CoroutineScope(Dispatchers.Default)

    /**
     * A set, so an alert equal to one already shown is held only once, and Compose observes
     * changes to it.
     */
    val alertMessages = SnapshotStateSet<AppMessage>()

    val ninoFlow: StateFlow<String> = settingsManager.entityNinoFlow
    val taxYearFlow: StateFlow<String> = settingsManager.entityTaxYearFlow
    val activeUserFlow: StateFlow<UserModel> = settingsManager.activeUserFlow

    // Derivable flow's...
    val availableClientsFlow: StateFlow<List<ClientSettings>> = settingsManager.availableClientsFlow

    val activeAccountFlow: StateFlow<ActiveAccount> = settingsManager.activeAccountFlow

    val authorisedServicesFlow: StateFlow<Map<String, Boolean>>

    data class SourceDataError(val title: String, val message: String)

    val dataSourceErrorFlow: StateFlow<SourceDataError?>
    val dataSourcePathsFlow: StateFlow<List<FilePair>>

    enum class LoadingState {
        START_UP,
        WAITING_DETAILS,
        LOADING_SE,
        LOADING_UKP,
        LOADING_FP,
        LOADED,
        FAILED
    }

    val loadingStateFlow: StateFlow<LoadingState>
    val businessSummariesFlow: StateFlow<List<BusinessSummary>?>
    val businessDetailFlow: StateFlow<Map<String, BusinessDetail>>
    val ieObligationsFlow: StateFlow<IncomeAndExpenditureObligations?>
    val tabTitlesFlow: StateFlow<List<String>>
    private val _selectedTabFlow: MutableStateFlow<String>
    val selectedTabFlow: StateFlow<String>
    val selectedBusinessSummaryFlow: StateFlow<BusinessSummary?>
    val selectedBusinessDetailFlow: StateFlow<BusinessDetail?>
    val selectedBusinessDetailExtendedFlow: StateFlow<BusinessDetailExtended?>
    val finalObligationsFlow: StateFlow<FinalDeclarationObligations?>
    val foreignPropertyDetailsFlow: StateFlow<List<ForeignPropertyDetail>>
    val sePeriodSubmissionFlow: StateFlow<Map<String, SEPeriodSubmission>>
    val ukpPeriodSubmissionFlow: StateFlow<Pair<String, UKPPeriodSubmission>?>
    val fpPeriodSubmissionFlow: StateFlow<Pair<String, FPPeriodSubmission>?>
    val seBSASProcessDataFlow: StateFlow<SEBSASProcessData?>
    val ukpBSASProcessDataFlow: StateFlow<UKPBSASProcessData?>
    val fpBSASProcessDataFlow: StateFlow<FPBSASProcessData?>
    val seAAAFlow: StateFlow<SEAnnualAllowAndAdjust?>
    val ukpAAAFlow: StateFlow<UKPAnnualAllowAndAdjust?>
    val fpAAAFlow: StateFlow<FPAnnualAllowAndAdjust?>
    val lossesAndClaimsFlow: StateFlow<LossesAndClaims?>
    val taxLiabilityAdjustmentsFlow: StateFlow<TaxLiabilityDataModel.TaxLiabilityAdjustments?>
    val bsasFlow: StateFlow<BSAdjustableSummaries?>
    val businessSourceFlow: StateFlow<Map<String, BSAdjustableSummaries.BusinessSource>>
    val submissionResultFlow: SharedFlow<SubmissionProgress>
    private val ieReturnDetailsFromObligationsFlow: StateFlow<List<IEReturnDetail>>
    val ieReturnDetailsTestFlow: StateFlow<List<IEReturnDetail>>

    // Chosen on every access, so a change of test mode is picked up
    val ieReturnDetailsFlow: StateFlow<List<IEReturnDetail>>
        get() = if (isTestMode()) {
            // A caller that keeps the returned flow stays on it after test mode changes, and must
            // read the property again to follow the switch.
            ieReturnDetailsTestFlow
        } else {
            ieReturnDetailsFromObligationsFlow
        }

    val taxCalculationsFlow: StateFlow<TaxCalculations?>
    val hmrcAssistFlow: StateFlow<Pair<TaxCalculations.Calculation, HMRCAssist>?>
    val taxCalculationIdFlow: SharedFlow<String>
    val taxIndividualCalculationFlow: StateFlow<IndividualCalculation?>
    val vatCustomerInfoFlow: StateFlow<VatCustomerInfo?>
    val vatObligationsFlow: StateFlow<VatObligations?>
    val vatPaymentsFlow: StateFlow<VatPayments?>
    val vatLiabilitiesFlow: StateFlow<VatLiabilities?>
    val vatPenaltiesFlow: StateFlow<VatPenalties?>
    val vatReturnFlow: StateFlow<VatReturn?>

    fun getVatFinancialDetailFlow(): StateFlow<VatFinancialDetails> = vatFinancialDetailFlow

    fun isTestMode(): Boolean {
        return startupModel.isTestMode()
    }

    fun postInfoMessage(msg: String) = startupModel.postInfoMessage(msg)

    fun postErrorMessage(msg: String) = startupModel.postErrorMessage(msg)

    fun postAlertMessage(msg: String) = startupModel.postAlertMessage(msg)

    fun postToastMessage(message: String) = startupModel.postToastMessage(message)

    fun postWarningMessage(msg: String) = startupModel.postWarningMessage(msg)

    fun clearPersistWarning() = startupModel.clearPersistWarning()

    fun logout() = startupModel.logout()

    fun selectAccount(accountName: String) {
        settingsManager.selectAccount(accountName)
    }

    fun selectActiveClientAccount(name: String) {
        settingsManager.selectClientAccount(name)
    }

    /**
     * Any title is accepted, including one not in tabTitlesFlow.
     */
    fun selectTab(title: String) {
        _selectedTabFlow.value = title
    }

    fun clearDataFlows() {

        // Selection goes back to "Home" so it doesn't keep naming a tab whose data is cleared
        // below.
        _selectedTabFlow.value = "Home"

        _taxCalculationsFlow.value = null
        _hmrcAssistFlow.value = null
        _taxIndividualCalculationFlow.value = null


        _businessSummariesFlow.value = null
        // Map and list flows are reset to empty collections and the others to null, so each
        // collector sees "no data" in its own flow's type.
        _businessDetailMapFlow.value = mapOf()
        _authorisedServicesFlow.value = mapOf()
        _accountingTypeMapFlow.value = mapOf()
        _periodsOfAccountMapFlow.value = mapOf()
        _lateAcDateRuleMapFlow.value = mapOf()
        _ieObligationsFlow.value = null
        _finalObligationsFlow.value = null
        _foreignPropertyDetailsFlow.value = listOf()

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

}

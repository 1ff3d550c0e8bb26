/*
 * Turns the model's flows into Compose state for the active account's screen and lays it out as a
 * weighted tab area above a fixed-height log box. Most collected values are handed on still
 * wrapped as State, so the tab router reads them itself. Only the tax liability adjustments, the
 * losses and claims and the logs are unwrapped here, so a new emission of those recomposes this
 * body as well. Being a ColumnScope extension, it must be called from inside a Column, which is
 * what makes the weight modifier available.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import uk.co.norviria.pcitsabridge.data.AAAProcessData
import uk.co.norviria.pcitsabridge.data.BSAdjustableSummaries
import uk.co.norviria.pcitsabridge.data.BusinessDetail
import uk.co.norviria.pcitsabridge.data.BusinessSummary
import uk.co.norviria.pcitsabridge.data.IEReturnProcessData
import uk.co.norviria.pcitsabridge.data.LossesAndClaims
import uk.co.norviria.pcitsabridge.data.VatObligations
import uk.co.norviria.pcitsabridge.model.ActiveAccount
import uk.co.norviria.pcitsabridge.model.AppModel

/**
 * Body of the tabs card for the active account: collects the model's flows as state and hands
 * them, with the screen's callbacks, to the tab router (ColumnScope.TabsPanel); the app's log
 * window is shown below the tabs.
 */
@Composable
fun ColumnScope.ActiveAccountBody(
    appModel: AppModel,
    activeAccount: ActiveAccount?,
    bsAdjustableSummaries: BSAdjustableSummaries?,
    viewMode: MutableIntState,
    onSetViewMode: (Int) -> Unit,
    showTaxLiabilityAdjustments: MutableState<Boolean>,
    showBusinessDetail: MutableState<BusinessDetail?>,
    onSelectDataSource: () -> Unit,
    onManagePropertyDetails: (String) -> Unit,
    onManageAccountDetails: () -> Unit,
    onSelectIEReturn: (IEReturnProcessData) -> Unit,
    onSelectAllowAndAdjust: (AAAProcessData) -> Unit,
    onTriggerAdjustableSummary: (AAAProcessData) -> Unit,
    onCreateLossAndClaim: (BusinessSummary, LossesAndClaims?) -> Unit,
    onSelectBSAdjustableSummary: (BSAdjustableSummaries.BusinessSourceSummary) -> Unit,
    onSelectVatObligation: (VatObligations.VatObligation) -> Unit,
) {
    // rememberUpdatedState keeps the same State object across recompositions while updating its
    // value to the latest parameter, so code holding it reads the current account rather than the
    // one from an earlier pass.
    val account = rememberUpdatedState(activeAccount)
    // The no-argument collectAsState form starts from each flow's current value and keeps
    // collecting only while this body stays in composition; leaving composition stops every
    // collector below.
    val selectedTab = appModel.selectedTabFlow.collectAsState()
    val activeUser = appModel.activeUserFlow.collectAsState()
    val dataSourcePaths = appModel.dataSourcePathsFlow.collectAsState()
    val nino = appModel.ninoFlow.collectAsState()
    val taxYear = appModel.taxYearFlow.collectAsState()
    val loadingState = appModel.loadingStateFlow.collectAsState()
    val taxCalculations = appModel.taxCalculationsFlow.collectAsState()
    // Its value is read in the call below rather than passed as State, so this one and
    // lossesAndClaims tie recomposition of this whole body to their flows.
    val taxLiabilityAdjustments = appModel.taxLiabilityAdjustmentsFlow.collectAsState()
    val vatCustomerInfo = appModel.vatCustomerInfoFlow.collectAsState()
    val vatObligations = appModel.vatObligationsFlow.collectAsState()
    val vatPayments = appModel.vatPaymentsFlow.collectAsState()
    val vatLiabilities = appModel.vatLiabilitiesFlow.collectAsState()
    val vatPenalties = appModel.vatPenaltiesFlow.collectAsState()
    val finalObligations = appModel.finalObligationsFlow.collectAsState()
    val fpAnnualAllowAndAdjust = appModel.fpAAAFlow.collectAsState()
    val ukpAnnualAllowAndAdjust = appModel.ukpAAAFlow.collectAsState()
    val seAnnualAllowAndAdjust = appModel.seAAAFlow.collectAsState()
    val foreignPropertyDetails = appModel.foreignPropertyDetailsFlow.collectAsState()
    val lossesAndClaims = appModel.lossesAndClaimsFlow.collectAsState()
    val logs = appModel.startupModel.logFlow.collectAsState()

    // weight(1f) gives the tab area all the height left after the 220 dp log box, so the log keeps
    // a fixed size while the tabs grow and shrink with the window.
    Column(Modifier.weight(1f)) {
        // Arguments are positional, so they must follow TabsPanel's parameter order; two
        // neighbouring arguments of the same type could be swapped without a compile error.
        TabsPanel(
            appModel,
            selectedTab,
            activeUser,
            dataSourcePaths,
            onSelectDataSource,
            account,
            onSelectIEReturn,
            nino,
            taxYear,
            loadingState,
            viewMode,
            taxCalculations,
            taxLiabilityAdjustments.value,
            showTaxLiabilityAdjustments,
            onManageAccountDetails,
            vatCustomerInfo,
            vatObligations,
            vatPayments,
            vatLiabilities,
            vatPenalties,
            onSelectVatObligation,
            finalObligations,
            bsAdjustableSummaries,
            onSetViewMode,
            onManagePropertyDetails,
            fpAnnualAllowAndAdjust,
            onSelectAllowAndAdjust,
            ukpAnnualAllowAndAdjust,
            seAnnualAllowAndAdjust,
            foreignPropertyDetails,
            lossesAndClaims.value,
            onTriggerAdjustableSummary,
            onCreateLossAndClaim,
            onSelectBSAdjustableSummary,
            showBusinessDetail
        )
    }
    Box(Modifier.fillMaxWidth().height(220.dp)) { LogPanel(appModel, logs.value) }
}

/*
 * Shows one of two panels in the tab area, depending on whether a business summary is loaded. With
 * no summary, an account snapshot panel routes tax-year changes, tax calculations, VAT penalty
 * details, ITSA test-status edits and test-business creation to AppModel. With a summary, a
 * business panel updates that business through its id, or passes process data up through the
 * caller's selection lambdas. Callbacks read State values when they run, and a remembered flag
 * controls the quarters dialog across recompositions.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import uk.co.norviria.common.log.Log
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
import uk.co.norviria.pcitsabridge.data.PeriodsOfAccount
import uk.co.norviria.pcitsabridge.data.SEAnnualAllowAndAdjust
import uk.co.norviria.pcitsabridge.data.TaxCalculations
import uk.co.norviria.pcitsabridge.data.UKPAnnualAllowAndAdjust
import uk.co.norviria.pcitsabridge.data.VatPenalties
import uk.co.norviria.pcitsabridge.model.ActiveAccount
import uk.co.norviria.pcitsabridge.model.AppModel
import uk.co.norviria.util.PeriodUtil

/**
 * Model data arrives as State holders, not plain values, so each callback reads .value when it is
 * invoked and acts on the current tax year, NINO and adjustments rather than on values captured at
 * composition; only showBusinessDetail is written to.
 */
@Composable
fun TabsPanel(
    appModel: AppModel,
    modifier: Modifier,
    onSelectIEReturn: (IEReturnProcessData) -> Unit,
    onSelectAllowAndAdjust: (AAAProcessData) -> Unit,
    onSelectBSAdjustableSummary: (bsas: BSAdjustableSummaries.BusinessSourceSummary?) -> Unit,
    selectedTab: State<String>,
    // Model data
    activeForeignPropertyDetails: State<List<ForeignPropertyDetail>?>,
    seAnnualAllowAndAdjust: State<SEAnnualAllowAndAdjust?>,
    ukpAnnualAllowAndAdjust: State<UKPAnnualAllowAndAdjust?>,
    fpAnnualAllowAndAdjust: State<FPAnnualAllowAndAdjust?>,
    activeAccount: State<ActiveAccount?>,
    taxYear: State<String>,
    nino: State<String>,
    showBusinessDetail: MutableState<BusinessDetail?>,
    bs: State<BusinessSummary?>,
    bd: State<BusinessDetailExtended?>,
    ieReturnDetails: State<List<IEReturnDetail>>,
) {
    // The flag survives recomposition because of remember; onChangeAccountingPeriods sets it and
    // the dialog's onDismiss clears it, and reading it through the delegate recomposes this
    // function when it changes.
    var showQuartersChoiceDialog by remember { mutableStateOf(false) }
    // Reading bs.value and bd.value here subscribes this composition to them, so a newly loaded
    // summary recomposes and switches branches.
    val businessSummary = bs.value
    val businessDetailEx = bd.value
    // The snapshot panel stays on screen until bs holds a summary; after that, the business panel
    // replaces it.
    if (businessSummary == null) {
        // Clicking an obligation only posts a warning message, and the tax calculations panel is
        // built for whichever account the snapshot passes in, with every calculation action bound
        // to that account; an ITSA status detail is wrapped in a single-element status before
        // being sent with the current NINO and tax year.
        getAccountSnapshotPanel(
            appModel,
            modifier,
            activeAccount,
            taxYear,
            nino,
            onTaxYearSelected = { taxYear: String -> appModel.setActiveTaxYear(taxYear) },
            onObligationClicked = { od: FinalDeclarationObligations.Obligation ->
                appModel.postWarningMessage(
                    "# Not implemented yet.\n                                \n" +
                            "If you can't wait, you can select an alternative solution from \n                                \n" +
                            "https://www.gov.uk/guidance/find-software-th" +
                            "ats-compatible-with-making-tax-digital-for-income-tax\n"
                )
            },
            taxCalculations = { ac: ActiveAccount ->
                getTaxCalculationsPanel(
                    ac,
                    onCalculationClicked = { calculation: TaxCalculations.Calculation ->
                        appModel.getTaxIndividualCalculation(ac, calculation)
                    },
                    onAssistClicked = { calculation: TaxCalculations.Calculation ->
                        appModel.getHmrcAssistMessages(ac, calculation)
                    },
                    onTriggerCalculation = { calcType: String ->
                        appModel.triggerTaxCalculation(ac, calcType)
                    },
                )
            },
            onVatPenaltyDetail = { detail: VatPenalties.LatePaymentPenalty.VatPenaltyDetail ->
                val av = activeAccount.value
                val vrn = av?.vrn ?: ""
                appModel.getVatPenaltyFinancialDetails(vrn, detail)
            },
            onItsaStatusDetail = { detail: IndividualItsaStatus.StatusDetail ->
                val itsaStatusElement = IndividualItsaStatus.ItsaStatusElement(
                    "", listOf(detail)
                )
                val itsaStatus = IndividualItsaStatus(listOf(itsaStatusElement))
                val sm = appModel.startupModel
                sm.amendItsaTestStatus(nino.value, taxYear.value, itsaStatus)
            },
            onCreateTestBusiness = { it: CreateBusinessDetailsInput ->
                appModel.createTestBusiness(it)
            },
        )
    } else {
        // The id is computed once per composition, and the period, late-date-rule and
        // accounting-type callbacks all use it, so they target the same business that is
        // displayed.
        val bid = businessSummary.businessId()
        getBusinessPanelMulti(
            businessSummary,
            businessDetailEx,
            ieReturnDetails.value,
            onChangeAccountingPeriods = {
                // Periods may only be changed once the first period of the new tax year has begun
                if (PeriodUtil.millisFromIsoDate(ieReturnDetails.value[0].periodStartIso) > System.currentTimeMillis()) {
                    // For example, if the first period starts tomorrow, its start in milliseconds
                    // is greater than the current time, so only this warning is posted and the
                    // dialog flag stays unchanged.
                    appModel.postWarningMessage("You cannot change accounting periods until the new tax year has started.")
                } else {
                    // Setting the flag triggers a recomposition that shows QuartersChoiceDialog
                    // below, but only if extended detail is also present.
                    showQuartersChoiceDialog = true
                }
            },
            onPeriodsOfAccountSet = { periodsOfAccount: PeriodsOfAccount ->
                appModel.setPeriodsOfAccount(bid, periodsOfAccount)
            },
            onLateAcDateRuleAction = { lateAcDateRule: String ->
                appModel.setLateAcDateRuleAction(bid, lateAcDateRule)
            },
            onSetAccountingType = { accountingType: String ->
                appModel.setAccountingType(bid, accountingType)
            },
            onShowDetail = {
                showBusinessDetail.value = businessDetailEx?.businessDetail
            },
            onPrepareIEReturn = { ieReturnDetail: IEReturnDetail ->
                if (PeriodUtil.millisFromIsoDate(ieReturnDetail.periodStartIso) > System.currentTimeMillis()) {
                    // This check uses the ieReturnDetail passed in.
                    appModel.postWarningMessage("You cannot prepare the return before the period has started.")
                } else {
                    // The return opens only if it is already fulfilled or
                    // appModel.checkForAnyData() returns true; otherwise the click has no further
                    // effect here.
                    if (ieReturnDetail.isFulfilled || appModel.checkForAnyData()) {
                        // The process data bundles the NINO and tab selected at click time with
                        // the displayed summary and the chosen return, and the caller decides what
                        // to show.
                        onSelectIEReturn(
                           IEReturnProcessData(
                               nino.value, selectedTab.value, businessSummary,
                               ieReturnDetail))
                    }
                }
            },
            onForeignPropertyAllowAndAdjust = {
                if (fpAnnualAllowAndAdjust.value != null || appModel.checkForAnyData()) {
                    // For foreign property, the existing adjustments (which may be null) are
                    // passed along with the active foreign property details.
                    onSelectAllowAndAdjust(
                        AAAProcessData(
                            businessSummary,
                            taxYear.value,
                            fpAnnualAllowAndAdjust.value,
                            activeForeignPropertyDetails.value
                        )
                    )
                }
            },
            onSeAnnualAllowAndAdjust = {
                if (seAnnualAllowAndAdjust.value != null || appModel.checkForAnyData()) {
                    // For self-employment, only the summary and tax year are passed;
                    // seAnnualAllowAndAdjust is used only in the gate above.
                    onSelectAllowAndAdjust(
                        AAAProcessData(
                            businessSummary,
                            taxYear.value
                        )
                    )
                }
            },
            onUkpAllowAndAdjust = {
                if (ukpAnnualAllowAndAdjust.value != null || appModel.checkForAnyData()) {
                    // For UK property, the named argument places the adjustments in their own
                    // slot, and the other optional fields keep their defaults.
                    onSelectAllowAndAdjust(
                        AAAProcessData(
                            businessSummary,
                            taxYear.value,
                            ukpAnnualAllowAndAdjust = ukpAnnualAllowAndAdjust.value
                        )
                    )
                }
            },
            onBsAdjustableSummary = { bsas: BSAdjustableSummaries.BusinessSourceSummary? ->
                Log.i { "Selected BS Adjustable Summary with cid ${bsas?.calculationId}" }
                onSelectBSAdjustableSummary(bsas)
            },
        )
        // Both conditions are needed; if extended detail is missing, the flag can stay true while
        // no dialog is shown.
        if (showQuartersChoiceDialog && businessDetailEx != null) {
            // The dialog is composed in the same branch after the business panel, so it is drawn
            // only while a business summary is present.
            QuartersChoiceDialog(
                onDismiss = { showQuartersChoiceDialog = false },
                onMakeActive = { quarterChoice: String? ->
                    quarterChoice?.let {
                        // A null choice is ignored, and this callback does not clear
                        // showQuartersChoiceDialog; only onDismiss does.
                        appModel.setActiveQuarterChoice(businessDetailEx.businessDetail, it)
                    }
                },
            )
        }
    }
}

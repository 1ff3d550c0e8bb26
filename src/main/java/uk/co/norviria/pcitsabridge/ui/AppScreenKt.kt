/*
 * Callback helpers for a Compose screen whose state lives in MutableState and State holders that
 * the caller owns and passes in, so the file itself keeps no state. Selection handlers store the
 * chosen item through the small setters at the bottom and, where there is a dialog, set its show
 * flag to true. Clear handlers null the selection, or hide the dialog, and then call
 * appModel.clearSubmissionResult(). Submit handlers first reset the allow-update flag, and for
 * annual allowances set a done flag, then read the current NINO or tax year from state and pass
 * everything to AppModel.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import java.awt.image.BufferedImage
import uk.co.norviria.pcitsabridge.data.AAAProcessData
import uk.co.norviria.pcitsabridge.data.BSAdjustableSummaries
import uk.co.norviria.pcitsabridge.data.BusinessSummary
import uk.co.norviria.pcitsabridge.data.FPAnnualAllowAndAdjust
import uk.co.norviria.pcitsabridge.data.FPBSASProcessData
import uk.co.norviria.pcitsabridge.data.FPBSAdjustments
import uk.co.norviria.pcitsabridge.data.IEReturnProcessData
import uk.co.norviria.pcitsabridge.data.LossesAndClaims
import uk.co.norviria.pcitsabridge.data.SEAnnualAllowAndAdjust
import uk.co.norviria.pcitsabridge.data.SEBSASProcessData
import uk.co.norviria.pcitsabridge.data.SEBSAdjustments
import uk.co.norviria.pcitsabridge.data.SEPeriodSubmission
import uk.co.norviria.pcitsabridge.data.UKPAnnualAllowAndAdjust
import uk.co.norviria.pcitsabridge.data.UKPBSASProcessData
import uk.co.norviria.pcitsabridge.data.UKPBSAdjustments
import uk.co.norviria.pcitsabridge.data.UKPPeriodSubmission
import uk.co.norviria.pcitsabridge.data.VatObligations
import uk.co.norviria.pcitsabridge.data.print.PrintUtil
import uk.co.norviria.pcitsabridge.model.AppModel

/**
 * Any exception raised while printing is turned into an error message on the model, using the
 * fixed text "Print Error!" when the exception carries no message.
 */
internal fun printPagesAction(appModel: AppModel, images: List<BufferedImage>) {
    PrintUtil.printPages(images) { e ->
        appModel.postErrorMessage(e.message ?: "Print Error!")

    }
}

private fun onManagePropertyIdChange(managePropertyIdDelegate: MutableState<String>, propertyId: String) {
    setManagePropertyId(managePropertyIdDelegate, propertyId)
}

private fun onIeReturnProcessDataChange(
    ieReturnProcessDataDelegate: MutableState<IEReturnProcessData?>,
    ieReturnProcessData: IEReturnProcessData
) {
    setIeReturnProcessData(ieReturnProcessDataDelegate, ieReturnProcessData)
}

/**
 * Passing a non-null value here is how the annual-allowance dialog gets its data;
 * clearAaaSubmission is the path that sets the same holder back to null.
 */
private fun onAaaProcessDataChange(aaaProcessDataDelegate: MutableState<AAAProcessData?>, aaaPD: AAAProcessData) {
    setAaaProcessData(aaaProcessDataDelegate, aaaPD)
}

/**
 * The trigger summary holder has a non-null type, so unlike the other process-data holders it can
 * only be replaced, never cleared.
 */
private fun onTriggerSummaryChange(triggerSummaryProcessDataDelegate: MutableState<AAAProcessData>, actPD: AAAProcessData) {
    setTriggerSummaryProcessData(triggerSummaryProcessDataDelegate, actPD)
}

/**
 * The business summary is stored before the claim, and selected may be null; it is stored as
 * given, so callers can show a business with no claim chosen.
 */
private fun onLossClaimSelected(
    showLossClaimBusinessSummaryDelegate: MutableState<BusinessSummary?>,
    selectedLACDelegate: MutableState<LossesAndClaims?>,
    bs: BusinessSummary,
    selected: LossesAndClaims?
) {
    setShowLossClaimBusinessSummary(showLossClaimBusinessSummaryDelegate, bs)
    setSelectedLAC(selectedLACDelegate, selected)
}

/**
 * The dialog flag is set to true even when it is null, so the dialog can open with no summary
 * selected.
 */
private fun onBsAdjustableSummarySelected(
    selectedBSAdjustableSummaryDelegate: MutableState<BSAdjustableSummaries.BusinessSourceSummary?>,
    showBSAdjustableSummaryDialogDelegate: MutableState<Boolean>,
    it: BSAdjustableSummaries.BusinessSourceSummary?
) {
    setSelectedBSAdjustableSummary(selectedBSAdjustableSummaryDelegate, it)
    setShowBSAdjustableSummaryDialog(showBSAdjustableSummaryDialogDelegate, true)
}

/**
 * Unlike the summary handler above, this one accepts only a non-null obligation before it opens
 * the VAT return dialog.
 */
private fun onVatObligationSelected(
    selectedVatObligationDelegate: MutableState<VatObligations.VatObligation?>,
    showVatReturnDialogDelegate: MutableState<Boolean>,
    it: VatObligations.VatObligation
) {
    setSelectedVatObligation(selectedVatObligationDelegate, it)
    setShowVatReturnDialog(showVatReturnDialogDelegate, true)
}

/**
 * The NINO is read from state at call time, so a NINO edited after the screen was composed is the
 * one that is sent.
 */
private fun deleteAnnualAllowAndAdjustAction(
    appModel: AppModel,
    businessId: String,
    taxYear: String,
    ninoDelegate: State<String>
) {
    appModel.deleteAnnualAllowAndAdjust(currentNino(ninoDelegate), businessId, taxYear)
}

/**
 * The local process data is cleared before the model's result, so the dialog driven by that holder
 * closes whatever the model does next.
 */
private fun clearAaaSubmission(
    appModel: AppModel,
    aaaProcessDataDelegate: MutableState<AAAProcessData?>
) {
    setAaaProcessData(aaaProcessDataDelegate, null)
    appModel.clearSubmissionResult()
}

/**
 * Both flags are written before the model call: allowUpdateOld goes false, so a second put is not
 * offered as an update, and doneSubmit goes true to mark that a submission was made.
 */
private fun putSeAnnualAllowAndAdjustAction(
    appModel: AppModel,
    aaaPD: AAAProcessData,
    allowUpdateOldDelegate: MutableState<Boolean>,
    doneSubmitDelegate: MutableState<Boolean>,
    ninoDelegate: State<String>,
    newSEAAA: SEAnnualAllowAndAdjust
) {
    setAllowUpdateOld(allowUpdateOldDelegate, false)
    setDoneSubmitSe(doneSubmitDelegate, true)
    appModel.putSEAnnualAllowAndAdjust(currentNino(ninoDelegate), aaaPD, newSEAAA)
}

/**
 * Same order as the self-employment variant; only the done-flag setter and the model method
 * differ.
 */
private fun putUkpAnnualAllowAndAdjustAction(
    appModel: AppModel,
    aaaPD: AAAProcessData,
    allowUpdateOldDelegate: MutableState<Boolean>,
    doneSubmitDelegate: MutableState<Boolean>,
    ninoDelegate: State<String>,
    newUKPAAA: UKPAnnualAllowAndAdjust
) {
    setAllowUpdateOld(allowUpdateOldDelegate, false)
    setDoneSubmitUkp(doneSubmitDelegate, true)
    appModel.putUKPAnnualAllowAndAdjust(currentNino(ninoDelegate), aaaPD, newUKPAAA)
}

/**
 * Same order as the self-employment variant, using the FP done-flag setter and
 * putFPAnnualAllowAndAdjust.
 */
private fun putFpAnnualAllowAndAdjustAction(
    appModel: AppModel,
    aaaPD: AAAProcessData,
    allowUpdateOldDelegate: MutableState<Boolean>,
    doneSubmitDelegate: MutableState<Boolean>,
    ninoDelegate: State<String>,
    newFPAAA: FPAnnualAllowAndAdjust
) {
    setAllowUpdateOld(allowUpdateOldDelegate, false)
    setDoneSubmitFp(doneSubmitDelegate, true)
    appModel.putFPAnnualAllowAndAdjust(currentNino(ninoDelegate), aaaPD, newFPAAA)
}

/**
 * Delete needs both the NINO and the tax year, and both are read from their state holders when the
 * action runs.
 */
private fun deleteLossesAndClaimsAction(
    appModel: AppModel,
    bs: BusinessSummary,
    ninoDelegate: State<String>,
    taxYearDelegate: State<String>
) {
    appModel.deleteLossesAndClaims(currentNino(ninoDelegate), bs, taxYearValue(taxYearDelegate))
}

/**
 * Unlike delete, post passes no NINO; only the business summary, the current tax year and the new
 * claim reach the model.
 */
private fun postLossesAndClaimsAction(
    appModel: AppModel,
    bs: BusinessSummary,
    taxYearDelegate: State<String>,
    newLAC: LossesAndClaims
) {
    appModel.postLossesAndClaims(bs, taxYearValue(taxYearDelegate), newLAC)
}

/**
 * Both the claim and its business summary are set to null, and the submission result is then
 * cleared.
 */
private fun clearLossClaimSelection(
    appModel: AppModel,
    selectedLACDelegate: MutableState<LossesAndClaims?>,
    showLossClaimBusinessSummaryDelegate: MutableState<BusinessSummary?>
) {
    setSelectedLAC(selectedLACDelegate, null)
    setShowLossClaimBusinessSummary(showLossClaimBusinessSummaryDelegate, null)
    appModel.clearSubmissionResult()
}

/**
 * Reading through the property delegate gives the same value as taxYearDelegate.value, taken at
 * the moment of the call.
 */
private fun taxYearValue(taxYearDelegate: State<String>): String {
    val taxYear by taxYearDelegate
    return taxYear
}

/**
 * Returns the current Long held by the data-source update counter, read through the same delegate
 * pattern.
 */
private fun dataSourceUpdateValue(dataSourceUpdateDelegate: State<Long>): Long {
    val dataSourceUpdate by dataSourceUpdateDelegate
    return dataSourceUpdate
}

/**
 * May return null when no new claim has been set.
 */
private fun newLossAndClaimValue(newLossAndClaimDelegate: MutableState<LossesAndClaims?>): LossesAndClaims? {
    val newLossAndClaim by newLossAndClaimDelegate
    return newLossAndClaim
}

/**
 * Public, unlike most helpers here, so code outside this file can stage a new claim or reset it to
 * null.
 */
fun setNewLossAndClaim(newLossAndClaimDelegate: MutableState<LossesAndClaims?>, value: LossesAndClaims?) {
    newLossAndClaimDelegate.value = value
}

/**
 * Public reader for the loss-claim done flag; it returns the holder's value at the moment of the
 * call.
 */
fun doneSubmitLacValue(doneSubmitDelegate: MutableState<Boolean>): Boolean {
    val doneSubmit by doneSubmitDelegate
    return doneSubmit
}

private fun setDoneSubmitLac(doneSubmitDelegate: MutableState<Boolean>, value: Boolean) {
    doneSubmitDelegate.value = value
}

/**
 * Reads the load-data flag through the delegate, giving the same value as
 * doLoadDataDelegate.value.
 */
private fun doLoadDataValue(doLoadDataDelegate: MutableState<Boolean>): Boolean {
    val doLoadData by doLoadDataDelegate
    return doLoadData
}

/**
 * Overwrites the load-data flag with the given value.
 */
private fun setDoLoadData(doLoadDataDelegate: MutableState<Boolean>, value: Boolean) {
    doLoadDataDelegate.value = value
}

/**
 * Nothing is posted, and no error is raised, when either the BSAS process data or its
 * seBSAdjustableSummary is null.
 */
private fun postSeBsAdjustmentsAction(
    seBSASProcessDataDelegate: State<SEBSASProcessData?>,
    appModel: AppModel,
    newSEBSAdjustments: SEBSAdjustments
) {
    currentSeBsasProcessData(seBSASProcessDataDelegate)?.seBSAdjustableSummary?.let {
        appModel.postSEBSAdjustments(it, newSEBSAdjustments)
    }
}

/**
 * The selection is nulled and the dialog hidden before the model's result is cleared.
 */
private fun clearBsAdjustableSummaryAction(
    appModel: AppModel,
    selectedBSAdjustableSummaryDelegate: MutableState<BSAdjustableSummaries.BusinessSourceSummary?>,
    showBSAdjustableSummaryDialogDelegate: MutableState<Boolean>
) {
    setSelectedBSAdjustableSummary(selectedBSAdjustableSummaryDelegate, null)
    setShowBSAdjustableSummaryDialog(showBSAdjustableSummaryDialogDelegate, false)
    appModel.clearSubmissionResult()
}

/**
 * Same null guard as the self-employment post: a missing UKP process data or
 * ukpBSAdjustableSummary means no call.
 */
private fun postUkpBsAdjustmentsAction(
    ukpBSASProcessDataDelegate: State<UKPBSASProcessData?>,
    appModel: AppModel,
    newUKPBSAdjustments: UKPBSAdjustments
) {
    currentUkpBsasProcessData(ukpBSASProcessDataDelegate)?.ukpBSAdjustableSummary?.let {
        appModel.postUKPBSAdjustments(it, newUKPBSAdjustments)
    }
}

/**
 * Writes the same selection and dialog holders, in the same order, as
 * clearBsAdjustableSummaryAction.
 */
private fun clearUkpBsAdjustableSummaryAction(
    appModel: AppModel,
    selectedBSAdjustableSummaryDelegate: MutableState<BSAdjustableSummaries.BusinessSourceSummary?>,
    showBSAdjustableSummaryDialogDelegate: MutableState<Boolean>
) {
    setSelectedBSAdjustableSummary(selectedBSAdjustableSummaryDelegate, null)
    setShowBSAdjustableSummaryDialog(showBSAdjustableSummaryDialogDelegate, false)
    appModel.clearSubmissionResult()
}

/**
 * Posts only when both the FP process data and its fpBSAdjustableSummary are present.
 */
private fun postFpBsAdjustmentsAction(
    fpBSASProcessDataDelegate: State<FPBSASProcessData?>,
    appModel: AppModel,
    newFPBSAdjustments: FPBSAdjustments
) {
    currentFpBsasProcessData(fpBSASProcessDataDelegate)?.fpBSAdjustableSummary?.let {
        appModel.postFPBSAdjustments(it, newFPBSAdjustments)
    }
}

/**
 * Writes the same selection and dialog holders, in the same order, as the other two clear actions.
 */
private fun clearFpBsAdjustableSummaryAction(
    appModel: AppModel,
    selectedBSAdjustableSummaryDelegate: MutableState<BSAdjustableSummaries.BusinessSourceSummary?>,
    showBSAdjustableSummaryDialogDelegate: MutableState<Boolean>
) {
    setSelectedBSAdjustableSummary(selectedBSAdjustableSummaryDelegate, null)
    setShowBSAdjustableSummaryDialog(showBSAdjustableSummaryDialogDelegate, false)
    appModel.clearSubmissionResult()
}

/**
 * The NINO and business id come from ieReturnData, not from the NINO state, so the submission goes
 * to the person and business the return was opened for.
 */
private fun putSePeriodSubmissionAction(
    appModel: AppModel,
    ieReturnData: IEReturnProcessData,
    allowUpdateOldDelegate: MutableState<Boolean>,
    newSEPeriodSubmission: SEPeriodSubmission
) {
    setAllowUpdateOldForIe(allowUpdateOldDelegate, false)
    appModel.putSEPeriodSubmission(ieReturnData.nino, ieReturnData.businessSummary.businessId, newSEPeriodSubmission)
}

/**
 * Nulling the return data is what hides the income and expense return view driven by that holder.
 */
private fun clearSeIeReturnSelection(
    appModel: AppModel,
    ieReturnProcessDataDelegate: MutableState<IEReturnProcessData?>
) {
    setIeReturnProcessData(ieReturnProcessDataDelegate, null)
    appModel.clearSubmissionResult()
}

/**
 * Uses the same source for the NINO and business id as the self-employment put, and calls
 * putUKPPeriodSubmission instead.
 */
private fun putUkpPeriodSubmissionAction(
    appModel: AppModel,
    ieReturnData: IEReturnProcessData,
    allowUpdateOldDelegate: MutableState<Boolean>,
    newUKPPeriodSubmission: UKPPeriodSubmission
) {
    setAllowUpdateOldForIe(allowUpdateOldDelegate, false)
    appModel.putUKPPeriodSubmission(ieReturnData.nino, ieReturnData.businessSummary.businessId, newUKPPeriodSubmission)
}

/**
 * Same reset as the self-employment variant, on the shared return data holder.
 */
private fun clearUkpIeReturnSelection(
    appModel: AppModel,
    ieReturnProcessDataDelegate: MutableState<IEReturnProcessData?>
) {
    setIeReturnProcessData(ieReturnProcessDataDelegate, null)
    appModel.clearSubmissionResult()
}

// Accessors for the screen's state holders used by the callbacks above.

private fun setManagePropertyId(state: MutableState<String>, value: String) {
    // Writing .value on a MutableState is what makes Compose recompose readers of that holder;
    // each setter below does only this write.
    state.value = value
}

private fun setIeReturnProcessData(state: MutableState<IEReturnProcessData?>, value: IEReturnProcessData?) {
    state.value = value
}

private fun setAaaProcessData(state: MutableState<AAAProcessData?>, value: AAAProcessData?) {
    state.value = value
}

private fun setTriggerSummaryProcessData(state: MutableState<AAAProcessData>, value: AAAProcessData) {
    state.value = value
}

private fun setShowLossClaimBusinessSummary(state: MutableState<BusinessSummary?>, value: BusinessSummary?) {
    state.value = value
}

private fun setSelectedLAC(state: MutableState<LossesAndClaims?>, value: LossesAndClaims?) {
    state.value = value
}

private fun setSelectedBSAdjustableSummary(
    state: MutableState<BSAdjustableSummaries.BusinessSourceSummary?>,
    value: BSAdjustableSummaries.BusinessSourceSummary?
) {
    state.value = value
}

private fun setShowBSAdjustableSummaryDialog(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setSelectedVatObligation(state: MutableState<VatObligations.VatObligation?>, value: VatObligations.VatObligation?) {
    state.value = value
}

private fun setShowVatReturnDialog(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Returns the NINO held at call time, so each action sees the latest value.
 */
private fun currentNino(ninoDelegate: State<String>): String = ninoDelegate.value

private fun setAllowUpdateOld(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setAllowUpdateOldForIe(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setDoneSubmitSe(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setDoneSubmitUkp(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setDoneSubmitFp(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * A null holder value passes straight through, and the post actions above then skip their call.
 */
private fun currentSeBsasProcessData(state: State<SEBSASProcessData?>): SEBSASProcessData? = state.value

private fun currentUkpBsasProcessData(state: State<UKPBSASProcessData?>): UKPBSASProcessData? = state.value

private fun currentFpBsasProcessData(state: State<FPBSASProcessData?>): FPBSASProcessData? = state.value

/*
 * Links the screen's Compose state holders to AppModel: each helper is given the State or
 * MutableState objects it needs rather than holding any, updates the screen flags or selections,
 * and then passes the request on to the model. Submit handlers mark the form as done and turn off
 * updating of old values before calling the model. Clear and dismiss handlers reset the screen
 * state first and then ask the model to drop its submission result. Print failures become a
 * message posted to the model, so they reach the screen through the model's error path.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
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
import uk.co.norviria.pcitsabridge.data.UKPAnnualAllowAndAdjust
import uk.co.norviria.pcitsabridge.data.UKPBSASProcessData
import uk.co.norviria.pcitsabridge.data.UKPBSAdjustments
import uk.co.norviria.pcitsabridge.data.VatObligations
import uk.co.norviria.pcitsabridge.data.print.PrintUtil
import uk.co.norviria.pcitsabridge.model.AppModel

// Helpers that wire AppScreen callbacks to the app model: printing, saving and
// deleting annual allowances, losses and claims, and the business-source
// adjustment submit and dismiss handlers. They use these state accessors,
// declared alongside the AppScreen composable:
//
// private fun setAllowUpdateOld(allowUpdateOld: MutableState<Boolean>, value: Boolean)
// private fun setDoneSubmit(doneSubmit: MutableState<Boolean>, value: Boolean)
// private fun getNino(nino: State<String>): String
// fun getSeBSASProcessData(seBSASProcessData: State<SEBSASProcessData?>): SEBSASProcessData?
// fun getUkpBSASProcessData(ukpBSASProcessData: State<UKPBSASProcessData?>): UKPBSASProcessData?
// fun getFpBSASProcessData(fpBSASProcessData: State<FPBSASProcessData?>): FPBSASProcessData?
// private fun setIeReturnProcessData(state: MutableState<IEReturnProcessData?>, data: IEReturnProcessData?)
// private fun setAaaProcessData(state: MutableState<AAAProcessData?>, data: AAAProcessData?)
// private fun setTriggerSummaryProcessData(state: MutableState<AAAProcessData?>, data: AAAProcessData?)
// private fun setShowLossClaimBusinessSummary(state: MutableState<BusinessSummary?>, summary: BusinessSummary?)
// private fun setSelectedBSAdjustableSummary(state: MutableState<BSAdjustableSummaries.BusinessSourceSummary?>, summary: BSAdjustableSummaries.BusinessSourceSummary?)
// private fun setSelectedVatObligation(state: MutableState<VatObligations.VatObligation?>, obligation: VatObligations.VatObligation?)
// private fun setShowBSAdjustableSummaryDialog(state: MutableState<Boolean>, value: Boolean)
// fun setShowVatReturnDialog(state: MutableState<Boolean>, value: Boolean)
// private fun setManagePropertyId(state: MutableState<String>, id: String)

fun printErrorHandler(
    appModel: AppModel,
    s: Throwable) {
    // PrintUtil builds the message text from the throwable, and appModel.postErrorMessage then
    // publishes it.
    val errorMessage = PrintUtil.printerErrorMessage(s)
    appModel.postErrorMessage(errorMessage)
}

fun printImages(appModel: AppModel, pdfImages: List<BufferedImage>) {
    // The lambda is the failure callback given to PrintUtil.printPages, so a print error for this
    // page list is routed through printErrorHandler with the same appModel.
    PrintUtil.printPages(pdfImages) { throwable ->
        printErrorHandler(appModel, throwable)
    }
}

/**
 * Declared as a function-typed value so it can be passed on directly as a callback; the write
 * replaces any earlier process data rather than merging with it.
 */
val onIeReturnProcessData: (MutableState<IEReturnProcessData?>, IEReturnProcessData) -> Unit = { ieReturnProcessData, data ->
    ieReturnProcessData.value = data
}

/**
 * Replaces the held property id outright; an empty string is stored as given.
 */
val onManagePropertyIdChange: (MutableState<String>, String) -> Unit = { propertyId, newId ->
    propertyId.value = newId
}

/**
 * Accepts only a non-null value, while setAaaProcessData also takes null, which clearAaaSubmission
 * uses as the reset.
 */
fun onAaaProcessData(aaaProcessData: MutableState<AAAProcessData?>, data: AAAProcessData) {
    setAaaProcessData(aaaProcessData, data)
}

val onTriggerSummaryProcessData: (MutableState<AAAProcessData?>, AAAProcessData) -> Unit = { triggerSummaryProcessData, data ->
    setTriggerSummaryProcessData(triggerSummaryProcessData, data)
}

/**
 * Stores a non-null summary; clearLossClaimSubmission undoes this by writing null.
 */
fun onShowLossClaimBusinessSummary(showLossClaimBusinessSummary: MutableState<BusinessSummary?>, bs: BusinessSummary) {
    setShowLossClaimBusinessSummary(showLossClaimBusinessSummary, bs)
}

/**
 * Records the selection before raising the dialog flag, so the dialog finds the chosen summary
 * when it shows; a null summary is stored as is and the dialog still opens.
 */
fun onBsAdjustableSummarySelected(showBSAdjustableSummaryDialog: MutableState<Boolean>, selectedBSAdjustableSummary: MutableState<BSAdjustableSummaries.BusinessSourceSummary?>, it: BSAdjustableSummaries.BusinessSourceSummary?) {
    setSelectedBSAdjustableSummary(selectedBSAdjustableSummary, it)
    setShowBSAdjustableSummaryDialog(showBSAdjustableSummaryDialog, true)
}

/**
 * Same order as onBsAdjustableSummarySelected, but the obligation parameter is non-null, so the
 * VAT dialog is never opened from here with an empty selection.
 */
val onVatObligationSelected: (MutableState<Boolean>, MutableState<VatObligations.VatObligation?>, VatObligations.VatObligation) -> Unit = { showVatReturnDialog, selectedVatObligation, it ->
    setSelectedVatObligation(selectedVatObligation, it)
    setShowVatReturnDialog(showVatReturnDialog, true)
}

/**
 * The nino is read from its State when the call runs, so the delete uses the current value, not
 * the one held when the callback was created.
 */
fun deleteAnnualAllowAndAdjust(appModel: AppModel, businessId: String, taxYear: String, nino: State<String>) {
    val ninoStr = getNino(nino)
    appModel.deleteAnnualAllowAndAdjust(ninoStr, businessId, taxYear)
}

/**
 * Resets the screen's process data to null first and then clears the model's submission result,
 * the same order as clearLossClaimSubmission.
 */
fun clearAaaSubmission(appModel: AppModel, aaaProcessData: MutableState<AAAProcessData?>) {
    setAaaProcessData(aaaProcessData,null)
    appModel.clearSubmissionResult()
}

fun onSeAnnualAllowSubmit(appModel: AppModel, aaaPD: AAAProcessData?, allowUpdateOld: MutableState<Boolean>, doneSubmit: MutableState<Boolean>, nino: State<String>, newSEAAA: SEAnnualAllowAndAdjust) {
    // Both flags are written before the model call, so the screen is out of update mode and marked
    // done while the put runs; aaaPD may be null and is passed on unchanged.
    setAllowUpdateOld(allowUpdateOld, false)
    setDoneSubmit(doneSubmit, true)
    appModel.putSEAnnualAllowAndAdjust(getNino(nino), aaaPD, newSEAAA)
}

/**
 * Same three steps as onSeAnnualAllowSubmit, sending the UKP values to putUKPAnnualAllowAndAdjust.
 */
fun onUkpAnnualAllowSubmit(appModel: AppModel, aaaPD: AAAProcessData?, allowUpdateOld: MutableState<Boolean>, doneSubmit: MutableState<Boolean>, nino: State<String>, newUKPAAA: UKPAnnualAllowAndAdjust) {
    setAllowUpdateOld(allowUpdateOld, false)
    setDoneSubmit(doneSubmit, true)
    appModel.putUKPAnnualAllowAndAdjust(getNino(nino), aaaPD, newUKPAAA)
}

/**
 * Same three steps again, sending the FP values to putFPAnnualAllowAndAdjust.
 */
fun onFpAnnualAllowSubmit(appModel: AppModel, aaaPD: AAAProcessData?, allowUpdateOld: MutableState<Boolean>, doneSubmit: MutableState<Boolean>, nino: State<String>, newFPAAA: FPAnnualAllowAndAdjust) {
    setAllowUpdateOld(allowUpdateOld, false)
    setDoneSubmit(doneSubmit, true)
    appModel.putFPAnnualAllowAndAdjust(getNino(nino), aaaPD, newFPAAA)
}

/**
 * Both the nino and the tax year are read from their State when the call runs.
 */
fun deleteLossesAndClaims(appModel: AppModel, bs: BusinessSummary, nino: State<String>, taxYear: State<String>) {
    appModel.deleteLossesAndClaims(getNino(nino), bs, getTaxYear(taxYear))
}

fun onLossesAndClaimsSubmit(appModel: AppModel, bs: BusinessSummary, allowUpdateOld: MutableState<Boolean>, doneSubmit: MutableState<Boolean>, taxYear: State<String>, newLAC: LossesAndClaims) {
    // Uses this file's public Lac setters rather than the private screen ones; they write the same
    // kind of MutableState<Boolean> with no extra checks.
    setAllowUpdateOldLac(allowUpdateOld, false)
    setDoneSubmitLac(doneSubmit, true)
    // Unlike deleteLossesAndClaims, no nino is passed; the model gets only the business summary,
    // the current tax year and the new values.
    appModel.postLossesAndClaims(bs, getTaxYear(taxYear), newLAC)
}

/**
 * Writing null to the summary state reverses onShowLossClaimBusinessSummary, and the model's
 * result is cleared afterwards.
 */
fun clearLossClaimSubmission(appModel: AppModel, showLossClaimBusinessSummary: MutableState<BusinessSummary?>) {
    setShowLossClaimBusinessSummary(showLossClaimBusinessSummary, null)
    appModel.clearSubmissionResult()
}

/**
 * A plain accessor over the given holder; like the getters and setters that follow, it adds no
 * checks, so values and nulls go in and come out unchanged.
 */
val getAllowUpdateOldLac: (MutableState<Boolean>) -> Boolean = { allowUpdateOld ->
    allowUpdateOld.value
}

fun setAllowUpdateOldLac(allowUpdateOld: MutableState<Boolean>, auo: Boolean) {
    allowUpdateOld.value = auo
}

val getTaxYear: (State<String>) -> String = { taxYear ->
        taxYear.value
}

/**
 * Returns the current Long held by the state; if called during composition, the read makes that
 * composition track later changes.
 */
val getDataSourceUpdate: (State<Long>) -> Long = { dataSourceUpdate ->
    dataSourceUpdate.value
}

/**
 * Null here means no value has been set or it was cleared through setNewLossAndClaim.
 */
fun getNewLossAndClaim(newLossAndClaim: MutableState<LossesAndClaims?>): LossesAndClaims? {
    return newLossAndClaim.value
}

fun setNewLossAndClaim(newLossAndClaim: MutableState<LossesAndClaims?>, lc: LossesAndClaims?) {
    newLossAndClaim.value = lc
}

/**
 * Reads a holder separate from the new loss-and-claim state; the two are never linked by this
 * code.
 */
fun getOldLossAndClaim(oldLossAndClaim: MutableState<LossesAndClaims?>): LossesAndClaims? {
    return oldLossAndClaim.value
}

fun setOldLossAndClaim(oldLossAndClaim: MutableState<LossesAndClaims?>, lc: LossesAndClaims?) {
    oldLossAndClaim.value = lc
}

/**
 * Read side of setDoneSubmitLac, which onLossesAndClaimsSubmit sets to true before posting.
 */
fun getDoneSubmitLac(doneSubmit: MutableState<Boolean>): Boolean {
    return doneSubmit.value
}

fun setDoneSubmitLac(doneSubmit: MutableState<Boolean>, value: Boolean) {
    doneSubmit.value = value
}

/**
 * Returns the flag as it is; setDoLoadData is its only writer in this file.
 */
val getDoLoadData: (MutableState<Boolean>) -> Boolean = { doLoadData ->
    doLoadData.value
}

fun setDoLoadData(doLoadData: MutableState<Boolean>, dld: Boolean) {
    doLoadData.value = dld
}

/**
 * Posts only when both the process data and its seBSAdjustableSummary are non-null; otherwise the
 * submit does nothing and reports no error.
 */
val onSeBsAdjustmentsSubmit: (State<SEBSASProcessData?>, AppModel, SEBSAdjustments) -> Unit = { seBSASProcessData, appModel, newSEBSAdjustments ->
    getSeBSASProcessData(seBSASProcessData)?.seBSAdjustableSummary?.let { seBSAS ->
        appModel.postSEBSAdjustments(seBSAS, newSEBSAdjustments)
    }
}

/**
 * Clears the selection and hides the dialog before clearing the model's result; the three dismiss
 * handlers run the same steps.
 */
val onSeBsAdjustmentsDismiss: (AppModel, MutableState<BSAdjustableSummaries.BusinessSourceSummary?>, MutableState<Boolean>) -> Unit = { appModel, selectedBSAdjustableSummary, showBSAdjustableSummaryDialog ->
    setSelectedBSAdjustableSummary(selectedBSAdjustableSummary, null)
    setShowBSAdjustableSummaryDialog(showBSAdjustableSummaryDialog, false)
    appModel.clearSubmissionResult()
}

/**
 * Same null checks as onSeBsAdjustmentsSubmit, using ukpBSAdjustableSummary and
 * postUKPBSAdjustments.
 */
val onUkpBsAdjustmentsSubmit: (State<UKPBSASProcessData?>, AppModel, UKPBSAdjustments) -> Unit = { ukpBSASProcessData, appModel, newUKPBSAdjustments ->
    getUkpBSASProcessData(ukpBSASProcessData)?.ukpBSAdjustableSummary?.let { ukpBSAS ->
        appModel.postUKPBSAdjustments(ukpBSAS, newUKPBSAdjustments)
    }
}

/**
 * Same reset steps as onSeBsAdjustmentsDismiss.
 */
val onUkpBsAdjustmentsDismiss: (AppModel, MutableState<BSAdjustableSummaries.BusinessSourceSummary?>, MutableState<Boolean>) -> Unit = { appModel, selectedBSAdjustableSummary, showBSAdjustableSummaryDialog ->
    setSelectedBSAdjustableSummary(selectedBSAdjustableSummary, null)
    setShowBSAdjustableSummaryDialog(showBSAdjustableSummaryDialog, false)
    appModel.clearSubmissionResult()
}

/**
 * Same null checks as onSeBsAdjustmentsSubmit, using fpBSAdjustableSummary and
 * postFPBSAdjustments.
 */
val onFpBsAdjustmentsSubmit: (State<FPBSASProcessData?>, AppModel, FPBSAdjustments) -> Unit = { fpBSASProcessData, appModel, newFPBSAdjustments ->
    getFpBSASProcessData(fpBSASProcessData)?.fpBSAdjustableSummary?.let { fpBSAS ->
        appModel.postFPBSAdjustments(fpBSAS, newFPBSAdjustments)
    }
}

/**
 * Same reset steps as onSeBsAdjustmentsDismiss.
 */
val onFpBsAdjustmentsDismiss: (AppModel, MutableState<BSAdjustableSummaries.BusinessSourceSummary?>, MutableState<Boolean>) -> Unit = { appModel, selectedBSAdjustableSummary, showBSAdjustableSummaryDialog ->
    setSelectedBSAdjustableSummary(selectedBSAdjustableSummary, null)
    setShowBSAdjustableSummaryDialog(showBSAdjustableSummaryDialog, false)
    appModel.clearSubmissionResult()
}

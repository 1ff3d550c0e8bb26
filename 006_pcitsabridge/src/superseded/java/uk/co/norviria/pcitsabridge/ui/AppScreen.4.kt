/*
 * Each function here is a one-line accessor that reads or writes the `value` of a Compose `State`
 * or `MutableState` passed in by the caller, so the file itself holds no state and imposes no call
 * order. Holders typed as read-only `State` get only a getter. Every `MutableState` holder gets
 * both a getter and a setter. Reading `value` during composition registers the read, so a
 * composable that calls a getter is recomposed when that holder is later written.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import uk.co.norviria.pcitsabridge.data.AAAProcessData
import uk.co.norviria.pcitsabridge.data.AccountSettings
import uk.co.norviria.pcitsabridge.data.AppSettings
import uk.co.norviria.pcitsabridge.data.BSAdjustableSummaries
import uk.co.norviria.pcitsabridge.data.BusinessSummary
import uk.co.norviria.pcitsabridge.data.FPPeriodSubmission
import uk.co.norviria.pcitsabridge.data.ForeignPropertyDetail
import uk.co.norviria.pcitsabridge.data.IEReturnProcessData
import uk.co.norviria.pcitsabridge.data.LossesAndClaims
import uk.co.norviria.pcitsabridge.data.VatCustomerInfo
import uk.co.norviria.pcitsabridge.data.VatFinancialDetails
import uk.co.norviria.pcitsabridge.data.VatObligations
import uk.co.norviria.pcitsabridge.data.VatReturn
import uk.co.norviria.pcitsabridge.model.ActiveAccount
import uk.co.norviria.pcitsabridge.model.AppMessage
import uk.co.norviria.pcitsabridge.model.AppModel
import uk.co.norviria.pcitsabridge.model.SubmissionProgress

// Small helpers that read and write the values behind the AppScreen state delegates.

private fun getFpPeriodSubmissionPair(fpPeriodSubmissionPair: State<Pair<String, FPPeriodSubmission>>) = fpPeriodSubmissionPair.value

/**
 * Returns the list reference the holder currently has; no copy is made here, and an empty list is
 * returned as is.
 */
fun getForeignPropertyDetails(foreignPropertyDetails: State<List<ForeignPropertyDetail>>) = foreignPropertyDetails.value

private fun getNewFpPeriodSubmission(newFPPeriodSubmission: MutableState<FPPeriodSubmission>) = newFPPeriodSubmission.value

/**
 * Replaces the held submission wholesale rather than merging fields into the previous one, so
 * callers must pass a complete object.
 */
fun setNewFpPeriodSubmission(newFPPeriodSubmission: MutableState<FPPeriodSubmission>, it: FPPeriodSubmission) { newFPPeriodSubmission.value = it }

/**
 * The old and new submission holders share a type but are separate objects, so reading or writing
 * one never affects the other.
 */
private fun getOldFpPeriodSubmission(oldFPPeriodSubmission: MutableState<FPPeriodSubmission>) = oldFPPeriodSubmission.value

private fun setOldFpPeriodSubmission(oldFPPeriodSubmission: MutableState<FPPeriodSubmission>, it: FPPeriodSubmission) { oldFPPeriodSubmission.value = it }

/**
 * Only a getter exists because the parameter is a read-only `State`; a composable that reads it
 * recomposes each time the owner stores a different `Long`.
 */
private fun getSourceFilesUpdated(sourceFilesUpdated: State<Long>) = sourceFilesUpdated.value

private fun getNewVatReturn(newVatReturn: MutableState<VatReturn>) = newVatReturn.value

/**
 * Public setter paired with a private getter, so code outside this file can write the pending
 * return but reads it through the delegate instead.
 */
fun setNewVatReturn(newVatReturn: MutableState<VatReturn>, it: VatReturn) { newVatReturn.value = it }

private fun getVatReturn(vatReturn: State<VatReturn>) = vatReturn.value

private fun getVatInfo(vatInfo: State<VatCustomerInfo>) = vatInfo.value

/**
 * Returns the string exactly as stored, with no trimming or validation, including when it is
 * empty.
 */
private fun getNino(nino: State<String>) = nino.value

private fun getSubmissionProgress(submissionProgress: State<SubmissionProgress>) = submissionProgress.value

private fun getAppSettings(appSettings: State<AppSettings>) = appSettings.value

private fun getActiveAccount(activeAccount: State<ActiveAccount>) = activeAccount.value

private fun getAvailableAccounts(availableAccounts: State<List<AccountSettings>>) = availableAccounts.value

private fun getVatFinancialDetails(vatFinancialDetails: State<VatFinancialDetails>) = vatFinancialDetails.value

private fun getLossesAndClaim(lossesAndClaim: State<LossesAndClaims>) = lossesAndClaim.value

private fun getIeReturnProcessData(ieReturnProcessData: MutableState<IEReturnProcessData>) = ieReturnProcessData.value

private fun setIeReturnProcessData(ieReturnProcessData: MutableState<IEReturnProcessData>, it: IEReturnProcessData) { ieReturnProcessData.value = it }

private fun getAaaProcessData(aaaProcessData: MutableState<AAAProcessData>) = aaaProcessData.value

private fun setAaaProcessData(aaaProcessData: MutableState<AAAProcessData>, it: AAAProcessData) { aaaProcessData.value = it }

/**
 * Uses the same `AAAProcessData` type as the holder above but a distinct `MutableState`, so the
 * two process records update independently.
 */
private fun getTriggerSummaryProcessData(triggerSummaryProcessData: MutableState<AAAProcessData>) = triggerSummaryProcessData.value

private fun setTriggerSummaryProcessData(triggerSummaryProcessData: MutableState<AAAProcessData>, it: AAAProcessData) { triggerSummaryProcessData.value = it }

private fun getShowLossClaimBusinessSummary(showLossClaimBusinessSummary: MutableState<BusinessSummary>) = showLossClaimBusinessSummary.value

private fun setShowLossClaimBusinessSummary(showLossClaimBusinessSummary: MutableState<BusinessSummary>, it: BusinessSummary) { showLossClaimBusinessSummary.value = it }

/**
 * The nested `BusinessSourceSummary` type is the value held; the setter below swaps the whole
 * selection at once.
 */
private fun getSelectedBsAdjustableSummary(selectedBSAdjustableSummary: MutableState<BSAdjustableSummaries.BusinessSourceSummary>) = selectedBSAdjustableSummary.value

private fun setSelectedBsAdjustableSummary(selectedBSAdjustableSummary: MutableState<BSAdjustableSummaries.BusinessSourceSummary>, it: BSAdjustableSummaries.BusinessSourceSummary) { selectedBSAdjustableSummary.value = it }

/**
 * Public getter whose setter is private, the reverse of the VAT return dialog pair further down.
 */
fun getSelectedVatObligation(selectedVatObligation: MutableState<VatObligations.VatObligation>) = selectedVatObligation.value

private fun setSelectedVatObligation(selectedVatObligation: MutableState<VatObligations.VatObligation>, it: VatObligations.VatObligation) { selectedVatObligation.value = it }

/**
 * Boolean flags like this one carry dialog visibility, so a write of `true` or `false` shows or
 * hides that dialog on the next recomposition of any reader.
 */
private fun getShowBsAdjustableSummaryDialog(showBSAdjustableSummaryDialog: MutableState<Boolean>) = showBSAdjustableSummaryDialog.value

private fun setShowBsAdjustableSummaryDialog(showBSAdjustableSummaryDialog: MutableState<Boolean>, it: Boolean) { showBSAdjustableSummaryDialog.value = it }

private fun getShowVatReturnDialog(showVatReturnDialog: MutableState<Boolean>) = showVatReturnDialog.value

/**
 * Callers outside this file can open or close the VAT return dialog through this setter.
 */
fun setShowVatReturnDialog(showVatReturnDialog: MutableState<Boolean>, it: Boolean) { showVatReturnDialog.value = it }

private fun getShowSelectDataDialog(showSelectDataDialog: MutableState<Boolean>) = showSelectDataDialog.value

private fun setShowSelectDataDialog(showSelectDataDialog: MutableState<Boolean>, it: Boolean) { showSelectDataDialog.value = it }

private fun getManagePropertyId(managePropertyId: MutableState<String>) = managePropertyId.value

private fun setManagePropertyId(managePropertyId: MutableState<String>, it: String) { managePropertyId.value = it }

/**
 * No setter exists for this error state, so this file can only read it.
 */
private fun getInvalidDataSourceError(invalidDataSourceError: State<AppModel.SourceDataError>) = invalidDataSourceError.value

private fun getShowSelectAccountDialog(showSelectAccountDialog: MutableState<Boolean>) = showSelectAccountDialog.value

private fun setShowSelectAccountDialog(showSelectAccountDialog: MutableState<Boolean>, it: Boolean) { showSelectAccountDialog.value = it }

/**
 * The holder keeps a single `AppMessage`, and this returns whichever one was stored last.
 */
private fun getCurrentToast(currentToast: MutableState<AppMessage>) = currentToast.value

/**
 * Overwrites any message still held, so two calls in a row leave only the second message in the
 * holder.
 */
fun setCurrentToast(currentToast: MutableState<AppMessage>, toast: AppMessage) { currentToast.value = toast }

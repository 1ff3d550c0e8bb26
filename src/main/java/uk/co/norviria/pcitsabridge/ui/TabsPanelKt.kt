/*
 * Links a Compose tabs panel to AppModel and to the Compose state holders it reads and writes. The
 * action functions forward to AppModel: confirming a tax declaration, printing rendered pages
 * through PrintUtil with failures posted back as error messages, and submitting or closing tax
 * liability adjustments. The accessors only read or assign a holder's value, and an assignment
 * makes Compose recompose whatever read that holder. onNewTla and closeTaxLiabilityAdjustments
 * change their UI flags before calling the model, so the panel's state changes in the same step as
 * the request.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.awt.image.BufferedImage
import kotlin.Pair
import kotlin.Result
import uk.co.norviria.pcitsabridge.data.BusinessDetail
import uk.co.norviria.pcitsabridge.data.FPAnnualAllowAndAdjust
import uk.co.norviria.pcitsabridge.data.FinalDeclarationObligations
import uk.co.norviria.pcitsabridge.data.ForeignPropertyDetail
import uk.co.norviria.pcitsabridge.data.HMRCAssist
import uk.co.norviria.pcitsabridge.data.IndividualCalculation
import uk.co.norviria.pcitsabridge.data.IndividualItsaStatus
import uk.co.norviria.pcitsabridge.data.SEAnnualAllowAndAdjust
import uk.co.norviria.pcitsabridge.data.TaxCalculations
import uk.co.norviria.pcitsabridge.data.TaxLiabilityDataModel
import uk.co.norviria.pcitsabridge.data.UKPAnnualAllowAndAdjust
import uk.co.norviria.pcitsabridge.data.VatCustomerInfo
import uk.co.norviria.pcitsabridge.data.VatLiabilities
import uk.co.norviria.pcitsabridge.data.VatObligations
import uk.co.norviria.pcitsabridge.data.VatPayments
import uk.co.norviria.pcitsabridge.data.VatPenalties
import uk.co.norviria.pcitsabridge.data.print.PrintUtil
import uk.co.norviria.pcitsabridge.model.ActiveAccount
import uk.co.norviria.pcitsabridge.model.AppModel
import uk.co.norviria.pcitsabridge.model.SubmissionProgress
import uk.co.norviria.pcitsabridge.model.UserModel

//
// Functions
//
internal fun confirmTaxDeclaration(appModel: AppModel, activeAccount: ActiveAccount, calcId: String, calcType: String) {
  // Passes the account, calculation id and calculation type through unchanged; AppModel alone
  // decides what confirming means.
  appModel.confirmTaxDeclaration(activeAccount, calcId, calcType)
}

internal fun showPrintPending(appModel: AppModel, images: List<BufferedImage>) {
  appModel.postToastMessage("Printing of Tax Calculations is still to be implemented")
}

/**
 * Renders nothing itself: the pages go to PrintUtil.printPages, and the lambda runs only for a
 * failure that the utility reports back.
 */
internal fun printImages(appModel: AppModel, images: List<BufferedImage>) {
  PrintUtil.printPages(images) { e ->
    val errorMessage: String = e.message ?: e.javaClass.simpleName
    appModel.postErrorMessage(errorMessage)
  }
}

private fun discardImages(images: List<BufferedImage>) {
  // The images are not used here.
}

/**
 * Runs when the user submits new adjustments: it closes the option to update old ones, marks the
 * submission done, then posts to the model.
 */
private fun onNewTla(appModel: AppModel, allowUpdateOld: MutableState<Boolean>, doneSubmit: MutableState<Boolean>, taxYear: State<String>, newTla: TaxLiabilityDataModel.TaxLiabilityAdjustments) {
  // Both flags are set before the post, so the panel's next recomposition already shows the
  // submitted state, whatever the model does afterwards.
  setAllowUpdateOld(allowUpdateOld, false)
  setDoneSubmit(doneSubmit, true)
  // The tax year is read at call time, so the adjustments go to whichever year is selected when
  // the submit happens and not when the form opened.
  appModel.postTaxLiabilityAdjustments(taxYear.value, newTla)
}

/**
 * Hides the adjustments view first and then clears the model's submission result, so a later
 * opening starts without the previous outcome.
 */
private fun closeTaxLiabilityAdjustments(appModel: AppModel, showTaxLiabilityAdjustments: MutableState<Boolean>) {
  setShowTaxLiabilityAdjustments(showTaxLiabilityAdjustments, false)
  appModel.clearSubmissionResult()
}

//
// Private State Accessor Functions
//
private fun getActiveUser(activeUser: State<UserModel>): UserModel {
  // Like every getter in this group, this returns the holder's value at call time; a read made
  // during composition also subscribes the caller to later changes.
  return activeUser.value
}

private fun getNino(nino: State<String>): String {
  return nino.value
}

private fun getTaxYear(taxYear: State<String>): String {
  return taxYear.value
}

private fun getLoadingState(loadingState: State<AppModel.LoadingState>): AppModel.LoadingState {
  return loadingState.value
}

private fun getActiveAccount(activeAccount: State<ActiveAccount>): ActiveAccount {
  return activeAccount.value
}

private fun getCalcAssist(calcAssist: State<Pair<TaxCalculations.Calculation, HMRCAssist>>): Pair<TaxCalculations.Calculation, HMRCAssist> {
  return calcAssist.value
}

private fun getTaxCalculations(taxCalculations: State<TaxCalculations>): TaxCalculations {
  return taxCalculations.value
}

/**
 * The VAT getters return nullable values, so callers must handle null wherever the model holds no
 * VAT data.
 */
private fun getVatCustomerInfo(vatCustomerInfo: State<VatCustomerInfo?>): VatCustomerInfo? {
  return vatCustomerInfo.value
}

private fun getVatObligations(vatObligations: State<VatObligations?>): VatObligations? {
  return vatObligations.value
}

private fun getVatPayments(vatPayments: State<VatPayments?>): VatPayments? {
  return vatPayments.value
}

private fun getVatLiabilities(vatLiabilities: State<VatLiabilities?>): VatLiabilities? {
  return vatLiabilities.value
}

private fun getVatPenalties(vatPenalties: State<VatPenalties?>): VatPenalties? {
  return vatPenalties.value
}

private fun getFinalObligations(finalObligations: State<FinalDeclarationObligations>): FinalDeclarationObligations {
  return finalObligations.value
}

private fun getSeAnnualAllowAndAdjust(seAnnualAllowAndAdjust: State<SEAnnualAllowAndAdjust>): SEAnnualAllowAndAdjust {
  return seAnnualAllowAndAdjust.value
}

private fun getUkpAnnualAllowAndAdjust(ukpAnnualAllowAndAdjust: State<UKPAnnualAllowAndAdjust>): UKPAnnualAllowAndAdjust {
  return ukpAnnualAllowAndAdjust.value
}

/**
 * An empty list is returned as it is, so a caller sees no foreign property entries rather than
 * null.
 */
private fun getFPropertyDetails(fPropertyDetails: State<List<ForeignPropertyDetail>>): List<ForeignPropertyDetail> {
  return fPropertyDetails.value
}

private fun getFpAnnualAllowAndAdjust(fpAnnualAllowAndAdjust: State<FPAnnualAllowAndAdjust>): FPAnnualAllowAndAdjust {
  return fpAnnualAllowAndAdjust.value
}

private fun getShowAboutDialog(showAboutDialog: MutableState<Boolean>): Boolean {
  return showAboutDialog.value
}

private fun setShowAboutDialog(showAboutDialog: MutableState<Boolean>, value: Boolean) {
  showAboutDialog.value = value
}

private fun getShowFPHeaderResults(showFPHeaderResults: MutableState<Boolean>): Boolean {
  return showFPHeaderResults.value
}

private fun setShowFPHeaderResults(showFPHeaderResults: MutableState<Boolean>, value: Boolean) {
  showFPHeaderResults.value = value
}

private fun getTabTitles(tabTitles: State<List<String>>): List<String> {
  return tabTitles.value
}

private fun getSelectedTab(selectedTab: State<String>): String {
  return selectedTab.value
}

/**
 * The Result is returned still wrapped, so the caller chooses how to show a success or a failure.
 */
private fun getIndividualItsaStatus(individualItsaStatus: State<Result<IndividualItsaStatus>>): Result<IndividualItsaStatus> {
  return individualItsaStatus.value
}

private fun getPasswordProtectedFile(passwordProtectedFile: State<String>): String {
  return passwordProtectedFile.value
}

private fun getShowBusinessDetail(showBusinessDetail: MutableState<BusinessDetail?>): BusinessDetail? {
  return showBusinessDetail.value
}

/**
 * Passing null clears the stored detail; any other value replaces it and notifies readers.
 */
private fun setShowBusinessDetail(showBusinessDetail: MutableState<BusinessDetail?>, detail: BusinessDetail?) {
  showBusinessDetail.value = detail
}

private fun getShowIndividualItsaStatus(showIndividualItsaStatus: MutableState<Boolean>): Boolean {
  return showIndividualItsaStatus.value
}

private fun setShowIndividualItsaStatus(showIndividualItsaStatus: MutableState<Boolean>, value: Boolean) {
  showIndividualItsaStatus.value = value
}

private fun getSubmissionProgress(submissionProgress: State<SubmissionProgress>): SubmissionProgress {
  return submissionProgress.value
}

private fun getShowTaxLiabilityAdjustments(showTaxLiabilityAdjustments: MutableState<Boolean>): Boolean {
  return showTaxLiabilityAdjustments.value
}

/**
 * closeTaxLiabilityAdjustments sets this to false when the adjustments view closes.
 */
private fun setShowTaxLiabilityAdjustments(showTaxLiabilityAdjustments: MutableState<Boolean>, value: Boolean) {
  showTaxLiabilityAdjustments.value = value
}

private fun getIndividualTaxCalculation(individualTaxCalculation: State<IndividualCalculation?>): IndividualCalculation? {
  return individualTaxCalculation.value
}

/**
 * MutableIntState holds a primitive Int, so intValue is read directly instead of a boxed value.
 */
private fun getViewMode(viewMode: MutableIntState): Int {
  return viewMode.intValue
}

/**
 * This is internal while the other accessors are private, so code elsewhere in the module can
 * change the view mode, and readers of getViewMode then recompose.
 */
internal fun setViewMode(viewMode: MutableIntState, value: Int) {
  viewMode.intValue = value
}

private fun getPassword(password: MutableState<String>): String {
  return password.value
}

private fun setPassword(password: MutableState<String>, value: String) {
  password.value = value
}

private fun getAllowUpdateOld(allowUpdateOld: MutableState<Boolean>): Boolean {
  return allowUpdateOld.value
}

/**
 * onNewTla sets this to false once new adjustments are posted.
 */
private fun setAllowUpdateOld(allowUpdateOld: MutableState<Boolean>, value: Boolean) {
  allowUpdateOld.value = value
}

/**
 * Reads whichever tax-year holder the caller passes, the same kind of State<String> that onNewTla
 * reads.
 */
private fun getAdjustmentsTaxYear(taxYear: State<String>): String {
  return taxYear.value
}

private fun getDataSourceUpdate(dataSourceUpdate: State<Long>): Long {
  return dataSourceUpdate.value
}

private fun getNewTla(newTla: MutableState<TaxLiabilityDataModel.TaxLiabilityAdjustments>): TaxLiabilityDataModel.TaxLiabilityAdjustments {
  return newTla.value
}

/**
 * Replaces the whole adjustments object; the holder keeps no earlier value.
 */
private fun setNewTla(newTla: MutableState<TaxLiabilityDataModel.TaxLiabilityAdjustments>, adjustments: TaxLiabilityDataModel.TaxLiabilityAdjustments) {
  newTla.value = adjustments
}

private fun getOldTla(oldTla: MutableState<TaxLiabilityDataModel.TaxLiabilityAdjustments>): TaxLiabilityDataModel.TaxLiabilityAdjustments {
  return oldTla.value
}

/**
 * Holds the old adjustments in their own holder, apart from the new set in setNewTla.
 */
private fun setOldTla(oldTla: MutableState<TaxLiabilityDataModel.TaxLiabilityAdjustments>, adjustments: TaxLiabilityDataModel.TaxLiabilityAdjustments) {
  oldTla.value = adjustments
}

private fun getDoneSubmit(doneSubmit: MutableState<Boolean>): Boolean {
  return doneSubmit.value
}

/**
 * onNewTla sets this to true before posting, and nothing in this file sets it back to false.
 */
private fun setDoneSubmit(doneSubmit: MutableState<Boolean>, value: Boolean) {
  doneSubmit.value = value
}

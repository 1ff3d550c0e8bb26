/*
 * Wraps AppModel calls in small helpers that dialogs and buttons can use, pairing each model
 * action with the Compose state change that goes with it. The three period-submission savers share
 * one shape: they set the caller's allowUpdateOld flag to false, then pass the nino and business
 * id from IEReturnProcessData along with the new submission. The dismiss helpers reset their
 * dialog state first and then call clearSubmissionResult. Account actions go to AppModel or to its
 * startupModel.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import uk.co.norviria.pcitsabridge.data.AccountSettings
import uk.co.norviria.pcitsabridge.data.FPPeriodSubmission
import uk.co.norviria.pcitsabridge.data.IEReturnProcessData
import uk.co.norviria.pcitsabridge.data.SEPeriodSubmission
import uk.co.norviria.pcitsabridge.data.UKPPeriodSubmission
import uk.co.norviria.pcitsabridge.data.VatReturn
import uk.co.norviria.pcitsabridge.model.AppModel

// Callbacks for saving period submissions, account selection and management,
// VAT return posting, and a button that clears VAT financial details.

private fun saveSEPeriodSubmission(
    appModel: AppModel,
    ieReturnData: IEReturnProcessData,
    allowUpdateOld: MutableState<Boolean>,
    newSEPeriodSubmission: SEPeriodSubmission,
) {
    // The flag is set to false before the put call, so it is already false when the model is asked
    // to store the submission; the UKP and FP savers use the same order.
    allowUpdateOld.value = false
    appModel.putSEPeriodSubmission(
        ieReturnData.nino,
        ieReturnData.businessSummary.businessId,
        newSEPeriodSubmission,
    )
}

private fun dismissSEPeriodDialog(
    appModel: AppModel,
    ieReturnProcessData: MutableState<IEReturnProcessData?>,
) {
    // The shared holder is emptied before the submission result is cleared; the UKP and FP dismiss
    // helpers repeat this order.
    ieReturnProcessData.value = null
    appModel.clearSubmissionResult()
}

private fun saveUKPPeriodSubmission(
    appModel: AppModel,
    ieReturnData: IEReturnProcessData,
    allowUpdateOld: MutableState<Boolean>,
    newUKPPeriodSubmission: UKPPeriodSubmission,
) {
    allowUpdateOld.value = false
    appModel.putUKPPeriodSubmission(
        ieReturnData.nino,
        ieReturnData.businessSummary.businessId,
        newUKPPeriodSubmission,
    )
}

private fun dismissUKPPeriodDialog(
    appModel: AppModel,
    ieReturnProcessData: MutableState<IEReturnProcessData?>,
) {
    ieReturnProcessData.value = null
    appModel.clearSubmissionResult()
}

private fun saveFPPeriodSubmission(
    appModel: AppModel,
    ieReturnData: IEReturnProcessData,
    allowUpdateOld: MutableState<Boolean>,
    newFPPeriodSubmission: FPPeriodSubmission,
) {
    allowUpdateOld.value = false
    appModel.putForeignPropPeriodSubmission(
        ieReturnData.nino,
        ieReturnData.businessSummary.businessId,
        newFPPeriodSubmission,
    )
}

private fun dismissFPPeriodDialog(
    appModel: AppModel,
    ieReturnProcessData: MutableState<IEReturnProcessData?>,
) {
    ieReturnProcessData.value = null
    appModel.clearSubmissionResult()
}

private fun deleteAccount(
    appModel: AppModel,
    it: String,
) {
    // Deletion and addition go to startupModel, while selection goes through AppModel itself.
    appModel.startupModel.deleteAccount(it)
}

private fun selectAccount(
    appModel: AppModel,
    showSelectAccountDialog: MutableState<Boolean>,
    it: String,
) {
    appModel.selectAccount(it)
    // The dialog is hidden only after selectAccount returns, so if that call throws, the dialog
    // stays open.
    showSelectAccountDialog.value = false
}

private fun addAccount(
    appModel: AppModel,
    it: AccountSettings,
) {
    appModel.startupModel.addAccount(it)
}

private fun onServiceNamesSelected(
    scope: CoroutineScope,
    appModel: AppModel,
    serviceNames: List<String>,
) {
    // updateServiceNames runs in a coroutine launched on the caller's scope, so this callback
    // returns at once and the work lives only as long as that scope.
    scope.launch {
        updateServiceNames(appModel, serviceNames)
    }
}

private fun configureTestMode(
    appModel: AppModel,
    it: Boolean,
) {
    // Switching mode drops the current account selection first
    appModel.selectAccount("")
    appModel.startupModel.configureTestMode(it)
}

private fun postVatReturn(
    appModel: AppModel,
    vrn: String,
    newVatReturn: VatReturn,
) {
    appModel.postVatReturn(vrn, newVatReturn)
}

private fun dismissVatReturnDialog(
    appModel: AppModel,
    showVatReturnDialog: MutableState<Boolean>,
) {
    // The dialog is hidden through setShowVatReturnDialog rather than by writing the state
    // directly, and then the submission result is cleared, as in the period dismiss helpers.
    setShowVatReturnDialog(showVatReturnDialog, false)
    appModel.clearSubmissionResult()
}

@Composable
private fun ClearVatFinancialDetailsButton(appModel: AppModel) {
    // The button sets no enabled state, so it can always be pressed, and each click calls
    // clearVatFinancialDetails.
    Button(
        onClick = { appModel.clearVatFinancialDetails() },
    ) { Text("Clear VAT Financial Details") }
}

/*
 * Produces the VAT return for the selected obligation. A fulfilled obligation is fetched through
 * the app model using the VRN. An open obligation gets a new return, which the source data model
 * builds and this function stores in the given state.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.runtime.MutableState
import uk.co.norviria.pcitsabridge.data.VatObligations
import uk.co.norviria.pcitsabridge.data.VatReturn
import uk.co.norviria.pcitsabridge.model.AppModel

fun generateVatReturn(appModel: AppModel,
                      vrn: String,
                      selectedVatObligation: MutableState<VatObligations.VatObligation?>,
                      newVatReturn: MutableState<VatReturn?>,
                      showVatReturnDialog: MutableState<Boolean>) {

    // With no obligation selected, nothing happens.
    selectedVatObligation.value?.apply {
        if (fulfilled) {
            appModel.getVatReturn(vrn, this)
        } else {
            val result = appModel.sourceDataModel.createVatReturn(this)
            if (result.isSuccess) {
                    newVatReturn.value = result.getOrNull()
            }
            // A failure clears the return and closes its dialog before the alert is posted.
            result.exceptionOrNull()?.let {
                newVatReturn.value = null
                showVatReturnDialog.value = false
                appModel.postAlertMessage("Failed to generate VAT return: ${it.message}")
            }
        }
    }
}

/*
 * Chooses how to get a VAT return for the selected obligation: a fulfilled obligation goes to the
 * app model's fetch, while an unfulfilled one is built from source data into Compose state. With
 * no obligation selected, nothing happens.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.runtime.MutableState
import uk.co.norviria.pcitsabridge.data.VatObligations
import uk.co.norviria.pcitsabridge.data.VatReturn
import uk.co.norviria.pcitsabridge.model.AppModel

private suspend fun generateVatReturn(
    selectedVatObligation: MutableState<VatObligations.VatObligation?>,
    appModel: AppModel,
    vrn: String,
    newVatReturn: MutableState<VatReturn?>,
    showVatReturnDialog: MutableState<Boolean>
) {

    val obligation = selectedVatObligation.value

    if (obligation != null) {

        if (obligation.fulfilled) {

            appModel.getVatReturn(vrn, obligation)

        } else {

            appModel.sourceDataModel.createVatReturn(obligation).onSuccess {
                newVatReturn.value = it
            }.onFailure {
                // A failed build clears any earlier return and hides the dialog before alerting.
                newVatReturn.value = null
                showVatReturnDialog.value = false
                appModel.postAlertMessage("Failed to generate VAT return: ${it.message}")
            }
        }
    }
}

package uk.co.norviria.pcitsabridge.ui

import androidx.compose.runtime.MutableState
import uk.co.norviria.pcitsabridge.data.VatObligations
import uk.co.norviria.pcitsabridge.data.VatReturn
import uk.co.norviria.pcitsabridge.model.AppModel

/**
 * Generate a VAT return.
 *
 * This function generates a VAT return based on the selected VAT obligation.
 *
 * @param selectedVatObligation The currently selected VAT obligation.
 * @param appModel The application model responsible for managing VAT returns.
 * @param vrn The VAT registration number.
 * @param newVatReturn The new VAT return being generated.
 * @param showVatReturnDialog Flag indicating if the VAT return dialog should be displayed.
 */
suspend fun generateVatReturn(selectedVatObligation: MutableState<VatObligations.VatObligation?>, appModel: AppModel, vrn: String, newVatReturn: MutableState<VatReturn?>, showVatReturnDialog: MutableState<Boolean>) {
    // Does nothing when no obligation is selected.
    selectedVatObligation.value?.let { vatObligation ->
        if (vatObligation.fulfilled)
            // Fulfilled obligations fetch the existing return instead; newVatReturn and the dialog
            // flag are left untouched on this path.
            appModel.getVatReturn(vrn, vatObligation)
        else {
            appModel.sourceDataModel.createVatReturn(vatObligation).onSuccess {
                newVatReturn.value = it
            }.onFailure {
                // On failure the previous return is cleared and the dialog closed, so nothing
                // outdated stays visible.
                newVatReturn.value = null
                showVatReturnDialog.value = false
                appModel.postAlertMessage("Failed to generate VAT return: ${it.message}") }
        }
    }
}

/*
 * Acts on the currently selected VAT obligation. A fulfilled one is handed to the app model to
 * fetch its return, and an unfulfilled one gets new return data built from it; with no selection
 * nothing happens.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.runtime.MutableState
import uk.co.norviria.pcitsabridge.data.VatObligations
import uk.co.norviria.pcitsabridge.data.VatReturn
import uk.co.norviria.pcitsabridge.model.AppModel

/**
 * Fetches the VAT return of a fulfilled obligation, otherwise generates new VAT return data.
 */
internal suspend fun generateVatReturn(
  selectedVatObligation: MutableState<VatObligations.VatObligation?>,
  appModel: AppModel,
  vrn: String,
  newVatReturn: MutableState<VatReturn?>,
  showVatReturnDialog: MutableState<Boolean>,
) {
  selectedVatObligation.value?.let { obl ->
    if (obl.fulfilled) {
      // This branch writes neither newVatReturn nor the dialog flag.
      appModel.getVatReturn(vrn, obl)
    } else {
      val vatReturnData = appModel.sourceDataModel.createVatReturn(obl)
      vatReturnData.onSuccess { submission ->
        newVatReturn.value = submission
      }.onFailure { error ->
        newVatReturn.value = null
        // On failure the return dialog is closed as well as the return state cleared.
        showVatReturnDialog.value = false
        appModel.postAlertMessage("Failed to generate VAT return:\n${error.message}")
      }
    }
  }
}

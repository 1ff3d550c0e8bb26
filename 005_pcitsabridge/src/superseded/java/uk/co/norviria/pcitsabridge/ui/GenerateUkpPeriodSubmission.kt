/*
 * Builds a UK property period submission from the return data; the result lands in the supplied
 * Compose state, while a failure empties that state and raises an alert quoting the exception
 * message.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.runtime.MutableState

import uk.co.norviria.pcitsabridge.data.IEReturnProcessData
import uk.co.norviria.pcitsabridge.data.UKPPeriodSubmission
import uk.co.norviria.pcitsabridge.model.AppModel

suspend fun generateUkpPeriodSubmission(
    appModel: AppModel,
    ieReturnData: IEReturnProcessData,
    newUKPPeriodSubmission: MutableState<UKPPeriodSubmission?>
) {
    appModel.sourceDataModel.createUKPPeriodSubmission(ieReturnData).let {
        if (it.isSuccess) {
            val r = it.getOrThrow()
            newUKPPeriodSubmission.value = r
        }
        // An exception without a message still posts the alert, and the template renders the text
        // null.
        it.exceptionOrNull()?.let { exception ->
            newUKPPeriodSubmission.value = null
            appModel.postAlertMessage("Failed to generate UK Property Period data: ${exception.message}")
        }
    }
}

/*
 * Builds a self-employment period submission from the return data and writes it into the supplied
 * Compose state; when the build fails, the state is reset to null and an alert carrying the
 * exception message is posted.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.runtime.MutableState

import uk.co.norviria.pcitsabridge.data.IEReturnProcessData
import uk.co.norviria.pcitsabridge.data.SEPeriodSubmission
import uk.co.norviria.pcitsabridge.model.AppModel

suspend fun generateSePeriodSubmission(
    appModel: AppModel,
    ieReturnData: IEReturnProcessData,
    newSEPeriodSubmission: MutableState<SEPeriodSubmission?>
) {
    appModel.sourceDataModel.createSePeriodSubmission(ieReturnData).let {
        // Success and failure exclude each other here, so only one of the two branches updates the
        // state.
        if (it.isSuccess) {
            val r = it.getOrThrow()
            newSEPeriodSubmission.value = r
        }
        it.exceptionOrNull()?.let { exception ->
            newSEPeriodSubmission.value = null
            appModel.postAlertMessage("Failed to generate Self-Employment Period data: ${exception.message}")
        }
    }
}

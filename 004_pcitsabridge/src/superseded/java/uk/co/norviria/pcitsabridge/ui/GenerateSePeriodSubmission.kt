/*
 * Builds self-employment period data from the return data and publishes it through a mutable
 * state. If creation fails, the state is set to null and an alert carrying the exception message
 * is posted.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.runtime.MutableState
import uk.co.norviria.pcitsabridge.data.IEReturnProcessData
import uk.co.norviria.pcitsabridge.data.SEPeriodSubmission
import uk.co.norviria.pcitsabridge.model.AppModel

fun generateSePeriodSubmission(
    appModel: AppModel,
    ieReturnData: IEReturnProcessData,
    newSEPeriodSubmission: MutableState<SEPeriodSubmission?>
) {
    appModel.sourceDataModel.createSePeriodSubmission(ieReturnData)
        .onSuccess { newSEPeriodSubmission.value = it }
        .onFailure {
            // Resetting to null means observers never see an earlier submission after a failure.
            newSEPeriodSubmission.value = null
            appModel.postAlertMessage( "Failed to generate Self-Employment Period data: ${it.message}" )
        }
}

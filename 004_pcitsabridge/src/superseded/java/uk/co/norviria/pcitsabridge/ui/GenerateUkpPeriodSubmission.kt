/*
 * Builds UK property period data from the return data and publishes it through a mutable state. If
 * creation fails, the state is set to null and an alert carrying the exception message is posted.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.runtime.MutableState
import uk.co.norviria.pcitsabridge.data.IEReturnProcessData
import uk.co.norviria.pcitsabridge.data.UKPPeriodSubmission
import uk.co.norviria.pcitsabridge.model.AppModel

fun generateUkpPeriodSubmission(
    appModel: AppModel,
    ieReturnData: IEReturnProcessData,
    newUKPPeriodSubmission: MutableState<UKPPeriodSubmission?>
) {
    appModel.sourceDataModel.createUKPPeriodSubmission(ieReturnData)
        .onSuccess { newUKPPeriodSubmission.value = it }
        .onFailure {
            // Clearing the state stops an older submission from outliving this failed call.
            newUKPPeriodSubmission.value = null
            appModel.postAlertMessage("Failed to generate UK Property Period data: ${it.message}" )
        }
}

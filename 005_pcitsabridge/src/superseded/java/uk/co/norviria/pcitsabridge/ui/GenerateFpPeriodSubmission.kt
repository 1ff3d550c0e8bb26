/*
 * Asks the source data model to build a foreign property period submission from the return data
 * and the current property details list, then publishes the outcome to Compose state: the built
 * submission on success, or null plus an alert on failure.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import uk.co.norviria.pcitsabridge.data.FPPeriodSubmission
import uk.co.norviria.pcitsabridge.data.ForeignPropertyDetail
import uk.co.norviria.pcitsabridge.data.IEReturnProcessData
import uk.co.norviria.pcitsabridge.model.AppModel

suspend fun generateFpPeriodSubmission(
    appModel: AppModel,
    ieReturnData: IEReturnProcessData,
    foreignPropertyDetails: State<List<ForeignPropertyDetail>?>,
    newFPPeriodSubmission: MutableState<FPPeriodSubmission?>
) {
    appModel.sourceDataModel.createForeignPropPeriodSubmission(
        ieReturnData, foreignPropertyDetails.value
    ).let {

        if (it.isSuccess) {
            val r = it.getOrThrow()
            newFPPeriodSubmission.value = r
        }
        // A failure resets the state to null so an earlier submission does not stay next to the
        // alert.
        it.exceptionOrNull()?.let { exception ->
            newFPPeriodSubmission.value = null
            appModel.postAlertMessage("Failed to generate Foreign Property Period data: ${exception.message}")
        }
    }
}

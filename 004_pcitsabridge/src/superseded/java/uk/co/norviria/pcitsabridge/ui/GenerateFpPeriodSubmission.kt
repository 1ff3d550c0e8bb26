/*
 * Builds foreign property period data from the return data and the current foreign property detail
 * list. It writes the result into a Compose mutable state, or sets that state to null and posts an
 * alert when creation fails.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import uk.co.norviria.pcitsabridge.data.FPPeriodSubmission
import uk.co.norviria.pcitsabridge.data.ForeignPropertyDetail
import uk.co.norviria.pcitsabridge.data.IEReturnProcessData
import uk.co.norviria.pcitsabridge.model.AppModel

fun generateFpPeriodSubmission(
    appModel: AppModel,
    ieReturnData: IEReturnProcessData,
    foreignPropertyDetails: State<List<ForeignPropertyDetail>>,
    newFPPeriodSubmission: MutableState<FPPeriodSubmission?>
) {
    // Reads the state once, so the submission uses the list as it stands when this is called.
    val updatedList = foreignPropertyDetails.value

    appModel.sourceDataModel.createForeignPropPeriodSubmission(ieReturnData, updatedList)
        .onSuccess { newFPPeriodSubmission.value = it }
        .onFailure {
            // Setting null on failure keeps a submission from an earlier call from staying
            // visible.
            newFPPeriodSubmission.value = null
            appModel.postAlertMessage("Failed to generate Foreign Property Period data: ${it.message}" )
        }
}

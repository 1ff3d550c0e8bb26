/*
 * Turns the return process data and the current snapshot of foreign property details into a period
 * submission through the source data model, then publishes the outcome in caller-owned Compose
 * state and reports failures through the app model's alert.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import uk.co.norviria.pcitsabridge.data.FPPeriodSubmission
import uk.co.norviria.pcitsabridge.data.ForeignPropertyDetail
import uk.co.norviria.pcitsabridge.data.IEReturnProcessData
import uk.co.norviria.pcitsabridge.model.AppModel

/**
 * Builds the Foreign Property period submission, clearing it and alerting on failure.
 */
suspend fun generateFpPeriodSubmission(
    appModel: AppModel,
    ieReturnData: IEReturnProcessData,
    foreignPropertyDetails: State<List<ForeignPropertyDetail>>,
    newFpPeriodSubmission: MutableState<FPPeriodSubmission?>,
) {
    // The details list is read once here, so changes to that state after this point do not affect
    // this build.
    val fo =
        appModel.sourceDataModel.createForeignPropPeriodSubmission(
            ieReturnData,
            foreignPropertyDetails.value,
        )
    fo.onSuccess { foreignPeriodSubmission ->
        newFpPeriodSubmission.value = foreignPeriodSubmission
    }
    fo.onFailure { ex ->
        newFpPeriodSubmission.value = null
        appModel.postAlertMessage("Failed to generate Foreign Property Period data: ${ex.message}")
    }
}

/*
 * Runs the source data model's Self-Employment builder on the return data and mirrors the outcome
 * into Compose state, so the UI holds either the new submission or null.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.runtime.MutableState
import uk.co.norviria.pcitsabridge.data.IEReturnProcessData
import uk.co.norviria.pcitsabridge.data.SEPeriodSubmission
import uk.co.norviria.pcitsabridge.model.AppModel

/**
 * Builds the Self-Employment period submission, clearing it and alerting on failure.
 */
suspend fun generateSePeriodSubmission(
    appModel: AppModel,
    ieReturnData: IEReturnProcessData,
    newSePeriodSubmission: MutableState<SEPeriodSubmission?>,
) {
    val so =
        appModel.sourceDataModel.createSePeriodSubmission(ieReturnData)
    so.onSuccess { sePeriodSubmission ->
        newSePeriodSubmission.value = sePeriodSubmission
    }
    // Null replaces any earlier submission, so an old one is not taken as this run's result.
    so.onFailure { ex ->
        newSePeriodSubmission.value = null
        appModel.postAlertMessage("Failed to generate Self-Employment Period data: ${ex.message}")
    }
}

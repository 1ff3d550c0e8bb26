/*
 * Runs the source data model's UK Property period builder on the return data and mirrors the
 * outcome into Compose state, either the new submission or null with an alert.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.runtime.MutableState
import uk.co.norviria.pcitsabridge.data.IEReturnProcessData
import uk.co.norviria.pcitsabridge.data.UKPPeriodSubmission
import uk.co.norviria.pcitsabridge.model.AppModel

/**
 * Builds the UK Property period submission, clearing it and alerting on failure.
 */
suspend fun generateUkpPeriodSubmission(
    appModel: AppModel,
    ieReturnData: IEReturnProcessData,
    newUkpPeriodSubmission: MutableState<UKPPeriodSubmission?>,
) {
    val uo =
        appModel.sourceDataModel.createUKPPeriodSubmission(ieReturnData)
    uo.onSuccess { ukpPeriodSubmission ->
        newUkpPeriodSubmission.value = ukpPeriodSubmission
    }
    // Null replaces any earlier submission, so a stale value is never left showing.
    uo.onFailure { ex ->
        newUkpPeriodSubmission.value = null
        appModel.postAlertMessage("Failed to generate UK Property Period data: ${ex.message}")
    }
}

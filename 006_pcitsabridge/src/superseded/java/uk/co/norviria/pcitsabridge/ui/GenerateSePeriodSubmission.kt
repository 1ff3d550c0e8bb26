/*
 * Builds Self-Employment Period data through the source data model and writes the outcome into a
 * Compose state: the built period on success, or null on failure.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.runtime.MutableState
import uk.co.norviria.pcitsabridge.data.IEReturnProcessData
import uk.co.norviria.pcitsabridge.data.SEPeriodSubmission
import uk.co.norviria.pcitsabridge.model.AppModel

/**
 * Generates the Self-Employment Period data.
 */
internal suspend fun generateSePeriodSubmission(
  appModel: AppModel,
  ieReturnData: IEReturnProcessData,
  newSePeriodSubmission: MutableState<SEPeriodSubmission?>,
) {
  val newSePeriodData = appModel.sourceDataModel.createSePeriodSubmission(
    ieReturnData,
    appModel.isTestMode
  )
  newSePeriodData.onSuccess { period ->
    newSePeriodSubmission.value = period
  }.onFailure { error ->
    newSePeriodSubmission.value = null
    // Clearing the state before alerting means an earlier period is not left showing after a
    // failed attempt.
    appModel.postAlertMessage("Failed to generate Self-Employment Period data:\n${error.message}")
  }
}

/*
 * Builds UK property Period data from the return process data, passing the app's test mode, and
 * publishes the built period or null into a Compose state.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.runtime.MutableState
import uk.co.norviria.pcitsabridge.data.IEReturnProcessData
import uk.co.norviria.pcitsabridge.data.UKPPeriodSubmission
import uk.co.norviria.pcitsabridge.model.AppModel

/**
 * Generates the UK property Period data.
 */
internal suspend fun generateUkpPeriodSubmission(
  appModel: AppModel,
  ieReturnData: IEReturnProcessData,
  newUkpPeriodSubmission: MutableState<UKPPeriodSubmission?>,
) {
  val newUkpPeriodData = appModel.sourceDataModel.createUKPPeriodSubmission(
    ieReturnData,
    appModel.isTestMode
  )
  newUkpPeriodData.onSuccess { period ->
    newUkpPeriodSubmission.value = period
  }.onFailure { error ->
    newUkpPeriodSubmission.value = null
    // The error message follows a line break; an error with no message shows the text "null".
    appModel.postAlertMessage("Failed to generate UK Property Period data:\n${error.message}")
  }
}

/*
 * Builds Foreign Property Period data from the return process data and the current property
 * details list. It then publishes the period, or null with an alert on failure, into a Compose
 * state.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import uk.co.norviria.pcitsabridge.data.FPPeriodSubmission
import uk.co.norviria.pcitsabridge.data.ForeignPropertyDetail
import uk.co.norviria.pcitsabridge.data.IEReturnProcessData
import uk.co.norviria.pcitsabridge.model.AppModel

/**
 * Generates the Foreign Property Period data.
 */
internal suspend fun generateForeignPropPeriodSubmission(
  appModel: AppModel,
  ieReturnData: IEReturnProcessData,
  foreignPropertyDetails: State<List<ForeignPropertyDetail>>,
  newFpPeriodSubmission: MutableState<FPPeriodSubmission?>,
) {
  // The details list is read once here, so changes made to it during the build are not picked up.
  val newFpPeriodData = appModel.sourceDataModel.createForeignPropPeriodSubmission(
    ieReturnData,
    foreignPropertyDetails.value
  )
  newFpPeriodData.onSuccess { period -> newFpPeriodSubmission.value = period }
    .onFailure { error ->
      newFpPeriodSubmission.value = null
      appModel.postAlertMessage("Failed to generate Foreign Property Period data:\n${error.message}")
    }
}

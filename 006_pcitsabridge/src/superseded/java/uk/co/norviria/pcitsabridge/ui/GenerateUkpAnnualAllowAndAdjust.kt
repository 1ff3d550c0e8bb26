/*
 * Builds UK property annual allowances and adjustments from the supplied process data and stores
 * the result in a Compose state. If building fails, it stores null instead and posts an alert.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.runtime.MutableState
import uk.co.norviria.pcitsabridge.data.AAAProcessData
import uk.co.norviria.pcitsabridge.data.UKPAnnualAllowAndAdjust
import uk.co.norviria.pcitsabridge.model.AppModel

/**
 * Generates the UK property annual allowances and adjustments data.
 */
internal suspend fun generateUkpAnnualAllowAndAdjust(
  appModel: AppModel,
  aaaPd: AAAProcessData,
  newUkpAnnualAllowAndAdjust: MutableState<UKPAnnualAllowAndAdjust?>,
) {
  // Unlike the period builders, this call passes no test-mode flag.
  val newUkpAaa = appModel.sourceDataModel.createUKPAnnualAllowAndAdjust(aaaPd)
  newUkpAaa.onSuccess { aaa ->
    newUkpAnnualAllowAndAdjust.value = aaa
  }.onFailure { error ->
    newUkpAnnualAllowAndAdjust.value = null
    appModel.postAlertMessage("Failed to generate UK Property Annual Allowances and Adjustments data:\n${error.message}")
  }
}

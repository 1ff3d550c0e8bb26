/*
 * Feeds the annual allowances process data to the source data model's UK Property builder and
 * mirrors the outcome into caller-owned Compose state, so the UI sees either the new object or
 * null plus an alert.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.runtime.MutableState
import uk.co.norviria.pcitsabridge.data.AAAProcessData
import uk.co.norviria.pcitsabridge.data.UKPAnnualAllowAndAdjust
import uk.co.norviria.pcitsabridge.model.AppModel

/**
 * Builds the UK Property annual allowances and adjustments, clearing them and alerting on failure.
 */
suspend fun generateUkpAnnualAllowAndAdjust(
    appModel: AppModel,
    aaaPd: AAAProcessData,
    newUkpAnnualAllowAndAdjust: MutableState<UKPAnnualAllowAndAdjust?>,
) {
    val uo =
        appModel.sourceDataModel.createUKPAnnualAllowAndAdjust(aaaPd)
    uo.onSuccess { ukpAnnualAllowAndAdjust ->
        newUkpAnnualAllowAndAdjust.value = ukpAnnualAllowAndAdjust
    }
    // Clearing the state here keeps a previous result from looking current.
    uo.onFailure { ex ->
        newUkpAnnualAllowAndAdjust.value = null
        appModel.postAlertMessage("Failed to generate UK Property Annual Allowances and Adjustments data: ${ex.message}")
    }
}

/*
 * Wraps reads and writes of Compose State and MutableState holders in plain functions, so callers
 * pass a holder and get or replace its value instead of using property delegation. A getter
 * returns the holder's current value, and a read made during composition subscribes that
 * composable to later changes. A setter assigns a new value, which lets Compose recompose the
 * places that read it. Holders typed as read-only State (the Long update values, business-source
 * map, process data and period data) get only getters, while MutableState holders for flags and
 * draft objects get both. The self employment, UK property and foreign property groups repeat the
 * same get and set pairs against their own holders.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlin.Pair
import uk.co.norviria.pcitsabridge.data.BSAdjustableSummaries
import uk.co.norviria.pcitsabridge.data.FPBSASProcessData
import uk.co.norviria.pcitsabridge.data.FPBSAdjustments
import uk.co.norviria.pcitsabridge.data.SEBSASProcessData
import uk.co.norviria.pcitsabridge.data.SEBSAdjustments
import uk.co.norviria.pcitsabridge.data.SEPeriodSubmission
import uk.co.norviria.pcitsabridge.data.UKPBSASProcessData
import uk.co.norviria.pcitsabridge.data.UKPBSAdjustments
import uk.co.norviria.pcitsabridge.data.UKPPeriodSubmission

// Accessors and mutators for the delegated state values used by the app screen.
// Each one reads or writes a single remembered or collected value.

private fun setDoLoadData(doLoadData: MutableState<Boolean>, value: Boolean) {
    // The holder is passed in, so the caller alone decides which load flag changes. This body is
    // the same as setSEDoLoadData, setUKPDoLoadData and setFPDoLoadData.
    doLoadData.value = value
}

/**
 * Internal, so other files in this module can read the process data. The holder is read-only
 * State, so this file offers no setter for it.
 */
internal fun getSEBSASProcessData(seBSASProcessData: State<SEBSASProcessData>): SEBSASProcessData =
    seBSASProcessData.value

internal fun getUKPBSASProcessData(ukpBSASProcessData: State<UKPBSASProcessData>): UKPBSASProcessData =
    ukpBSASProcessData.value

internal fun getFPBSASProcessData(fpBSASProcessData: State<FPBSASProcessData>): FPBSASProcessData =
    fpBSASProcessData.value

/**
 * Returns the whole String-keyed map as it stands, empty or not. Looking up a missing key is left
 * to the caller.
 */
private fun getBusinessSources(
    businessSources: State<Map<String, BSAdjustableSummaries.BusinessSource>>
): Map<String, BSAdjustableSummaries.BusinessSource> =
    businessSources.value

/**
 * The getter is internal but its setter below is private, so the module can read this flag while
 * only this file can change it.
 */
internal fun getDeclareZeroAdjustments(declareZeroAdjustments: MutableState<Boolean>): Boolean =
    declareZeroAdjustments.value

private fun setDeclareZeroAdjustments(declareZeroAdjustments: MutableState<Boolean>, value: Boolean) {
    declareZeroAdjustments.value = value
}

// Self employment adjustments

private fun getSEDataSourceUpdate(dataSourceUpdate: State<Long>): Long =
    dataSourceUpdate.value

/**
 * Returns the same instance the holder stores. Changing fields on that instance writes nothing to
 * the holder.
 */
private fun getNewSEBSAdjustments(newSEBSAdjustments: MutableState<SEBSAdjustments>): SEBSAdjustments =
    newSEBSAdjustments.value

/**
 * Replacing the whole object is the change Compose observes. With the default structural equality
 * policy, assigning an object equal to the current one does not notify readers.
 */
internal fun setNewSEBSAdjustments(newSEBSAdjustments: MutableState<SEBSAdjustments>, adjustments: SEBSAdjustments) {
    newSEBSAdjustments.value = adjustments
}

internal fun getSEDoneSubmit(doneSubmit: MutableState<Boolean>): Boolean =
    doneSubmit.value

private fun setSEDoneSubmit(doneSubmit: MutableState<Boolean>, value: Boolean) {
    doneSubmit.value = value
}

private fun getSEDoLoadData(doLoadData: MutableState<Boolean>): Boolean =
    doLoadData.value

private fun setSEDoLoadData(doLoadData: MutableState<Boolean>, value: Boolean) {
    doLoadData.value = value
}

// UK property adjustments

private fun getUKPDataSourceUpdate(dataSourceUpdate: State<Long>): Long =
    dataSourceUpdate.value

private fun getNewUKPBSAdjustments(newUKPBSAdjustments: MutableState<UKPBSAdjustments>): UKPBSAdjustments =
    newUKPBSAdjustments.value

internal fun setNewUKPBSAdjustments(newUKPBSAdjustments: MutableState<UKPBSAdjustments>, adjustments: UKPBSAdjustments) {
    newUKPBSAdjustments.value = adjustments
}

internal fun getUKPDoneSubmit(doneSubmit: MutableState<Boolean>): Boolean =
    doneSubmit.value

/**
 * Every Boolean flag holder has the same type, so the compiler cannot stop a caller from passing
 * another section's flag here.
 */
private fun setUKPDoneSubmit(doneSubmit: MutableState<Boolean>, value: Boolean) {
    doneSubmit.value = value
}

private fun getUKPDoLoadData(doLoadData: MutableState<Boolean>): Boolean =
    doLoadData.value

private fun setUKPDoLoadData(doLoadData: MutableState<Boolean>, value: Boolean) {
    doLoadData.value = value
}

// Foreign property adjustments

private fun getFPDataSourceUpdate(dataSourceUpdate: State<Long>): Long =
    dataSourceUpdate.value

private fun getNewFPBSAdjustments(newFPBSAdjustments: MutableState<FPBSAdjustments>): FPBSAdjustments =
    newFPBSAdjustments.value

/**
 * The holder's type parameter ties this setter to foreign property adjustments, so the compiler
 * rejects a holder from another section.
 */
internal fun setNewFPBSAdjustments(newFPBSAdjustments: MutableState<FPBSAdjustments>, adjustments: FPBSAdjustments) {
    newFPBSAdjustments.value = adjustments
}

internal fun getFPDoneSubmit(doneSubmit: MutableState<Boolean>): Boolean =
    doneSubmit.value

private fun setFPDoneSubmit(doneSubmit: MutableState<Boolean>, value: Boolean) {
    doneSubmit.value = value
}

private fun getFPDoLoadData(doLoadData: MutableState<Boolean>): Boolean =
    doLoadData.value

private fun setFPDoLoadData(doLoadData: MutableState<Boolean>, value: Boolean) {
    doLoadData.value = value
}

// Self employment period submissions

private fun getSEPeriodDataSourceUpdate(dataSourceUpdate: State<Long>): Long =
    dataSourceUpdate.value

private fun getSEPeriodDoLoadData(doLoadData: MutableState<Boolean>): Boolean =
    doLoadData.value

private fun setSEPeriodDoLoadData(doLoadData: MutableState<Boolean>, value: Boolean) {
    doLoadData.value = value
}

private fun getAllowUpdateOld(allowUpdateOld: MutableState<Boolean>): Boolean =
    allowUpdateOld.value

/**
 * This flag is set through its own holder and has no link to the submission holders below.
 */
private fun setAllowUpdateOld(allowUpdateOld: MutableState<Boolean>, value: Boolean) {
    allowUpdateOld.value = value
}

/**
 * Self employment period data arrives as a map keyed by String. The UK property data further down
 * arrives as a single String and submission Pair.
 */
private fun getSEPeriodSubmissionMap(
    sePeriodSubmissionMap: State<Map<String, SEPeriodSubmission>>
): Map<String, SEPeriodSubmission> =
    sePeriodSubmissionMap.value

private fun getNewSEPeriodSubmission(newSEPeriodSubmission: MutableState<SEPeriodSubmission>): SEPeriodSubmission =
    newSEPeriodSubmission.value

internal fun setNewSEPeriodSubmission(newSEPeriodSubmission: MutableState<SEPeriodSubmission>, submission: SEPeriodSubmission) {
    newSEPeriodSubmission.value = submission
}

private fun getOldSeps(oldSeps: MutableState<SEPeriodSubmission>): SEPeriodSubmission =
    oldSeps.value

/**
 * Old and new submissions live in separate holders chosen by the caller. Writing one leaves the
 * other unchanged unless the same holder is passed for both.
 */
private fun setOldSeps(oldSeps: MutableState<SEPeriodSubmission>, submission: SEPeriodSubmission) {
    oldSeps.value = submission
}

// UK property period submissions

private fun getUKPPeriodSubmissionPair(
    ukpPeriodSubmissionPair: State<Pair<String, UKPPeriodSubmission>>
): Pair<String, UKPPeriodSubmission> =
    ukpPeriodSubmissionPair.value

/**
 * Only a getter exists because the holder is read-only State. A new value can come only from the
 * code that created it.
 */
private fun getUKPPeriodDataSourceUpdate(dataSourceUpdate: State<Long>): Long =
    dataSourceUpdate.value

private fun getNewUKPPeriodSubmission(newUKPPeriodSubmission: MutableState<UKPPeriodSubmission>): UKPPeriodSubmission =
    newUKPPeriodSubmission.value

internal fun setNewUKPPeriodSubmission(newUKPPeriodSubmission: MutableState<UKPPeriodSubmission>, submission: UKPPeriodSubmission) {
    newUKPPeriodSubmission.value = submission
}

private fun getOldUKPPeriodSubmission(oldUKPPeriodSubmission: MutableState<UKPPeriodSubmission>): UKPPeriodSubmission =
    oldUKPPeriodSubmission.value

/**
 * This follows the same pattern as setOldSeps, but for UK property. The stored submission is
 * replaced whole, and the new-submission holder is not touched.
 */
private fun setOldUKPPeriodSubmission(oldUKPPeriodSubmission: MutableState<UKPPeriodSubmission>, submission: UKPPeriodSubmission) {
    oldUKPPeriodSubmission.value = submission
}

/*
 * Renders small Compose pieces: a button that only forwards its click to a caller's lambda, and
 * text for the title and message of an AppModel.SourceDataError. It also wraps reads and writes of
 * Compose State and MutableState values in plain functions, in three parallel groups for the SE,
 * UKP and FP allowance-and-adjustment types. Each group has a read-only current value, a Long,
 * nullable new and old values that can be written, and two Boolean flags. Reading .value inside a
 * composable subscribes that composable, so a later write through a setter recomposes it.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import uk.co.norviria.pcitsabridge.data.FPAnnualAllowAndAdjust
import uk.co.norviria.pcitsabridge.data.ForeignPropertyDetail
import uk.co.norviria.pcitsabridge.data.SEAnnualAllowAndAdjust
import uk.co.norviria.pcitsabridge.data.UKPAnnualAllowAndAdjust
import uk.co.norviria.pcitsabridge.model.AppModel

// ===============================================================
// Components

@Composable
private fun dismissButton(onDismiss: () -> Unit) {
    // The lambda is passed as Button's onClick, so the button itself changes no state.
    Button(onDismiss) { Text("Dismiss") }
}

@Composable
private fun sourceDataErrorTitle(error: AppModel.SourceDataError) {
    // Title and message are drawn by separate functions, so a caller can place each one where it
    // likes from the same error object.
    Text(error.title)
}

@Composable
private fun sourceDataErrorMessage(error: AppModel.SourceDataError) {
    Text(
        text = error.message,
    )
}

// Accessors for the screen's delegated state values

private fun getAllowUpdateOld(state: MutableState<Boolean>): Boolean = state.value
/**
 * Writing MutableState.value schedules recomposition of every composable that read this state,
 * including reads made through the getter above.
 */
private fun setAllowUpdateOld(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
/**
 * The parameter is a State rather than a MutableState, so this group's current value can be read
 * here but never written.
 */
private fun getSeAnnualAllowAndAdjust(
    state: State<SEAnnualAllowAndAdjust>
) = state.value // Read-only access
private fun getDataSourceUpdate(
    state: State<Long>
) = state.value // Read-only access
/**
 * The result can be null, so callers must handle the case where no value has been set.
 */
private fun getNewSeAnnualAllowAndAdjust(
    state: MutableState<SEAnnualAllowAndAdjust?>
) = state.value // Read/Write access
private fun setNewSeAnnualAllowAndAdjust(
    state: MutableState<SEAnnualAllowAndAdjust?>,
    adjust: SEAnnualAllowAndAdjust?
) {
    state.value = adjust // Read/Write access
}
/**
 * Old and new values of the same type are kept in separate states, so both can be held and
 * compared at once.
 */
private fun getOldSeAnnualAllowAndAdjust(
    state: MutableState<SEAnnualAllowAndAdjust?>
) = state.value // Read/Write access
private fun setOldSeAnnualAllowAndAdjust(
    state: MutableState<SEAnnualAllowAndAdjust?>,
    adjust: SEAnnualAllowAndAdjust?
) {
    state.value = adjust // Read/Write access
}
private fun getDoneSubmit(state: MutableState<Boolean>): Boolean = state.value
private fun setDoneSubmit(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun getDoLoadData(state: MutableState<Boolean>): Boolean = state.value
private fun setDoLoadData(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Same shape as the SE group, but it reads and writes only its own states, so a write here never
 * touches the SE values.
 */
private fun getUkpAnnualAllowAndAdjust(
    state: State<UKPAnnualAllowAndAdjust>
) = state.value // Read-only access
private fun getDataSourceUpdate2(
    state: State<Long>
) = state.value // Read-only access
private fun getNewUkpAnnualAllowAndAdjust(
    state: MutableState<UKPAnnualAllowAndAdjust?>
) = state.value // Read/Write access
private fun setNewUkpAnnualAllowAndAdjust(
    state: MutableState<UKPAnnualAllowAndAdjust?>,
    adjust: UKPAnnualAllowAndAdjust?
) {
    state.value = adjust // Read/Write access
}
private fun getOldUkpAnnualAllowAndAdjust(
    state: MutableState<UKPAnnualAllowAndAdjust?>
) = state.value // Read/Write access
private fun setOldUkpAnnualAllowAndAdjust(
    state: MutableState<UKPAnnualAllowAndAdjust?>,
    adjust: UKPAnnualAllowAndAdjust?
) {
    state.value = adjust // Read/Write access
}
private fun getDoneSubmit2(state: MutableState<Boolean>): Boolean = state.value
private fun setDoneSubmit2(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun getDoLoadData2(state: MutableState<Boolean>): Boolean = state.value
private fun setDoLoadData2(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getFpAnnualAllowAndAdjust(
    state: State<FPAnnualAllowAndAdjust>
) = state.value // Read-only access
/**
 * The list is nullable, so null and an empty list are distinct cases for a caller.
 */
private fun getForeignPropertyDetails(
    state: State<List<ForeignPropertyDetail>?>
) = state.value // Read-only access
private fun getDataSourceUpdate3(
    state: State<Long>
) = state.value // Read-only access
private fun getNewFpAnnualAllowAndAdjust(
    state: MutableState<FPAnnualAllowAndAdjust?>
) = state.value // Read/Write access
private fun setNewFpAnnualAllowAndAdjust(
    state: MutableState<FPAnnualAllowAndAdjust?>,
    adjust: FPAnnualAllowAndAdjust?
) {
    state.value = adjust // Read/Write access
}
private fun getOldFpAnnualAllowAndAdjust(
    state: MutableState<FPAnnualAllowAndAdjust?>
) = state.value // Read/Write access
private fun setOldFpAnnualAllowAndAdjust(
    state: MutableState<FPAnnualAllowAndAdjust?>,
    adjust: FPAnnualAllowAndAdjust?
) {
    state.value = adjust // Read/Write access
}
/**
 * Each group has its own flags, so finishing a submit in the FP group leaves the SE and UKP flags
 * as they were.
 */
private fun getDoneSubmit3(state: MutableState<Boolean>): Boolean = state.value
private fun setDoneSubmit3(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun getDoLoadData3(state: MutableState<Boolean>): Boolean = state.value
private fun setDoLoadData3(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/*
 * Wraps reads and writes of Compose state holders for the screen in private named helpers, each of
 * which does nothing but get or set the holder's value. Read-only helpers take State and can be
 * handed either a derived State or a MutableState, while helpers that come with a writer take
 * MutableState. Since every helper goes through value, a read during composition registers the
 * caller with the snapshot system and a write schedules recomposition of those readers.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import uk.co.norviria.pcitsabridge.data.BSAdjustableSummaries
import uk.co.norviria.pcitsabridge.data.FPBSASProcessData
import uk.co.norviria.pcitsabridge.data.FPBSAdjustments
import uk.co.norviria.pcitsabridge.data.FPPeriodSubmission
import uk.co.norviria.pcitsabridge.data.ForeignPropertyDetail
import uk.co.norviria.pcitsabridge.data.SEBSASProcessData
import uk.co.norviria.pcitsabridge.data.SEBSAdjustments
import uk.co.norviria.pcitsabridge.data.SEPeriodSubmission
import uk.co.norviria.pcitsabridge.data.UKPBSASProcessData
import uk.co.norviria.pcitsabridge.data.UKPBSAdjustments
import uk.co.norviria.pcitsabridge.data.UKPPeriodSubmission

// Small accessors that read and write Compose state values used by the screen.

private fun readSeBsasProcessData(state: State<SEBSASProcessData?>): SEBSASProcessData? = state.value

/**
 * Yields null whenever the holder holds null, so callers must handle a missing process-data object
 * before using it.
 */
private fun readUkpBsasProcessData(state: State<UKPBSASProcessData?>): UKPBSASProcessData? = state.value

private fun readFpBsasProcessData(state: State<FPBSASProcessData?>): FPBSASProcessData? = state.value

/**
 * Returns the whole map as held; a key lookup happens in the caller, and an empty map is a valid
 * result.
 */
private fun readBusinessSources(
    state: State<Map<String, BSAdjustableSummaries.BusinessSource>>
): Map<String, BSAdjustableSummaries.BusinessSource> = state.value

/**
 * Takes MutableState even though it only reads, so the caller must pass the same writable holder
 * it hands to the writer below.
 */
private fun readDeclareZeroAdjustments(state: MutableState<Boolean>): Boolean = state.value

private fun writeDeclareZeroAdjustments(state: MutableState<Boolean>, value: Boolean) {
    // Assigning value marks the state changed; under a structural equality policy, writing true
    // over true causes no recomposition.
    state.value = value
}

/**
 * The numbered Long readers share one body, so which value comes back depends only on the State
 * passed in; a reader inside composition that sees 3 will be recomposed and then see 4 once the
 * state moves on.
 */
private fun readDataSourceUpdate1(state: State<Long>): Long = state.value

private fun readDataSourceUpdate2(state: State<Long>): Long = state.value

private fun readDataSourceUpdate3(state: State<Long>): Long = state.value

private fun readDataSourceUpdate4(state: State<Long>): Long = state.value

private fun readNewSeBsAdjustments(state: MutableState<SEBSAdjustments?>): SEBSAdjustments? = state.value

/**
 * Writing null clears the held adjustments, and the next read returns null.
 */
private fun writeNewSeBsAdjustments(state: MutableState<SEBSAdjustments?>, value: SEBSAdjustments?) {
    state.value = value
}

/**
 * Each numbered done-submit pair works on its own holder, so setting one flag leaves the others
 * unchanged.
 */
private fun readDoneSubmit(state: MutableState<Boolean>): Boolean = state.value

private fun writeDoneSubmit(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readDoneSubmit2(state: MutableState<Boolean>): Boolean = state.value

private fun writeDoneSubmit2(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readDoneSubmit3(state: MutableState<Boolean>): Boolean = state.value

private fun writeDoneSubmit3(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * The numbered load-data pairs match the done-submit pairs: a read reports the holder's current
 * Boolean, and a write replaces it.
 */
private fun readDoLoadData(state: MutableState<Boolean>): Boolean = state.value

private fun writeDoLoadData(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readDoLoadData2(state: MutableState<Boolean>): Boolean = state.value

private fun writeDoLoadData2(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readDoLoadData3(state: MutableState<Boolean>): Boolean = state.value

private fun writeDoLoadData3(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readDoLoadData4(state: MutableState<Boolean>): Boolean = state.value

private fun writeDoLoadData4(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readNewUkpBsAdjustments(state: MutableState<UKPBSAdjustments?>): UKPBSAdjustments? = state.value

private fun writeNewUkpBsAdjustments(state: MutableState<UKPBSAdjustments?>, value: UKPBSAdjustments?) {
    state.value = value
}

private fun readNewFpBsAdjustments(state: MutableState<FPBSAdjustments?>): FPBSAdjustments? = state.value

private fun writeNewFpBsAdjustments(state: MutableState<FPBSAdjustments?>, value: FPBSAdjustments?) {
    state.value = value
}

/**
 * Reads and writes the same holder, so a write here is seen by the next read of it.
 */
private fun readAllowUpdateOld(state: MutableState<Boolean>): Boolean = state.value

private fun writeAllowUpdateOld(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Same as the business-source reader: the whole map comes back, possibly empty, and the caller
 * selects the entry.
 */
private fun readSePeriodSubmissionMap(
    state: State<Map<String, SEPeriodSubmission>>
): Map<String, SEPeriodSubmission> = state.value

private fun readNewSePeriodSubmission(state: MutableState<SEPeriodSubmission?>): SEPeriodSubmission? = state.value

private fun writeNewSePeriodSubmission(state: MutableState<SEPeriodSubmission?>, value: SEPeriodSubmission?) {
    state.value = value
}

/**
 * Kept apart from the new-submission holder, so the two submissions can hold different values or
 * both be null.
 */
private fun readOldSeps(state: MutableState<SEPeriodSubmission?>): SEPeriodSubmission? = state.value

private fun writeOldSeps(state: MutableState<SEPeriodSubmission?>, value: SEPeriodSubmission?) {
    state.value = value
}

/**
 * The String and the submission come back together as one Pair, so both always belong to the same
 * state update.
 */
private fun readUkpPeriodSubmissionPair(
    state: State<Pair<String, UKPPeriodSubmission>>
): Pair<String, UKPPeriodSubmission> = state.value

private fun readDataSourceUpdate6(state: State<Long>): Long = state.value

private fun readNewUkpPeriodSubmission(state: MutableState<UKPPeriodSubmission?>): UKPPeriodSubmission? = state.value

private fun writeNewUkpPeriodSubmission(state: MutableState<UKPPeriodSubmission?>, value: UKPPeriodSubmission?) {
    state.value = value
}

private fun readOldUkpPeriodSubmission(state: MutableState<UKPPeriodSubmission?>): UKPPeriodSubmission? = state.value

private fun writeOldUkpPeriodSubmission(state: MutableState<UKPPeriodSubmission?>, value: UKPPeriodSubmission?) {
    state.value = value
}

private fun readFpPeriodSubmissionPair(
    state: State<Pair<String, FPPeriodSubmission>>
): Pair<String, FPPeriodSubmission> = state.value

/**
 * The list is returned exactly as stored, with order and any duplicates kept.
 */
private fun readForeignPropertyDetails(state: State<List<ForeignPropertyDetail>>): List<ForeignPropertyDetail> =
    state.value

/**
 * Returns null until a submission has been written into this holder.
 */
private fun readNewFpPeriodSubmission(state: MutableState<FPPeriodSubmission?>): FPPeriodSubmission? = state.value

package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import uk.co.norviria.pcitsabridge.data.SEBSASProcessData
import uk.co.norviria.pcitsabridge.data.SEBSAdjustments
import uk.co.norviria.pcitsabridge.model.SubmissionProgress

@Composable
private fun CalculationsSection(
    bsSEBSASProcessData: SEBSASProcessData?,
    newSEBSAdjustments: SEBSAdjustments?,
    submissionProgress: SubmissionProgress,
    hasChanges: Boolean,
    scrollState: ScrollState,
    displayControl: MutableState<DisplayControl>
) {
    // Keep the current display flags and only switch this section on
    val displayControlCalc = getDisplayControl(displayControl).copy(
        calculations2 = true
    )

    // The changed copy goes only to this content; the shared displayControl state keeps its old
    // flags.
    SEBSASContent(
        bsFC1Data = bsSEBSASProcessData,
        displayTitle = "calculations 2",
        newBSFC1Adjustments = newSEBSAdjustments,
        submissionProgress = submissionProgress,
        hasChanges = hasChanges,
        scrollState = scrollState,
        displayControl = displayControlCalc,
        onSelectionChanged = { onSelectionChanged(it) },
        onDisplayControlChanged = { onDisplayControlChanged(it) },
        onConfirm = {},
        onCancel = {}
    )
}

/**
 * Switches to the adjustments view and scrolls to the top even when newSEBSAdjustments is null;
 * onSubmit only runs when there is a value to submit.
 */
private fun onSubmitAdjustments(
    scope: CoroutineScope,
    newSEBSAdjustments: SEBSAdjustments?,
    displayType: MutableState<String>,
    scrollState: ScrollState,
    onSubmit: (SEBSAdjustments) -> Unit
) {
    setDisplayType(displayType, "adjustments")
    // animateScrollTo suspends, so it runs in the scope and finishes after this function returns
    // and after onSubmit is called.
    scope.launch { scrollState.animateScrollTo(0) }

    // Submit adjustments to callback
    newSEBSAdjustments?.let { adjustments ->
        onSubmit(adjustments)
    }
}

private fun onDisplayTypeSelected(displayType: MutableState<String>, it: String) {
    setDisplayType(displayType, it)
}

private fun onDisplayControlSelected(displayControl: MutableState<DisplayControl>, it: DisplayControl) {
    setDisplayControl(displayControl, it)
}

private fun dismissConfirmed(onDismiss: () -> Unit, showConfirmDismiss: MutableState<Boolean>) {
    // The prompt flag is cleared before onDismiss runs, so it is already false whatever the
    // callback does next.
    setShowConfirmDismiss(showConfirmDismiss, false)
    onDismiss()
}

@Composable
private fun DismissButton(onDismiss: () -> Unit, showConfirmDismiss: MutableState<Boolean>) {
    Button(
        onClick = {
            dismissConfirmed(onDismiss, showConfirmDismiss)
        }
    ) {
        Text("Reset & Close")
    }
}

@Composable
private fun KeepEditingButton(showConfirmDismiss: MutableState<Boolean>) {
    // Only hides the prompt; nothing is reset and onDismiss is not called.
    Button(
        onClick = {
            setShowConfirmDismiss(showConfirmDismiss, false)
        }
    ) {
        Text("Keep Editing")
    }
}

/**
 * Reading value inside a composable makes that composable recompose when this state changes.
 */
private fun getDisplayControl(state: MutableState<DisplayControl>): DisplayControl = state.value

private fun setDisplayControl(state: MutableState<DisplayControl>, value: DisplayControl) {
    state.value = value
}

private fun getShowConfirmDismiss(state: MutableState<Boolean>): Boolean = state.value

private fun setShowConfirmDismiss(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getDisplayType(state: MutableState<String>): String = state.value

private fun setDisplayType(state: MutableState<String>, value: String) {
    state.value = value
}

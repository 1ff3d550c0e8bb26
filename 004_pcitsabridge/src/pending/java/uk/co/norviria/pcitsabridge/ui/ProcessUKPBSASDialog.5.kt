package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import uk.co.norviria.pcitsabridge.data.UKPBSASProcessData
import uk.co.norviria.pcitsabridge.data.UKPBSAdjustments
import uk.co.norviria.pcitsabridge.model.SubmissionProgress

// UK PBS Adjustments content
@Composable
private fun AdjustmentsContent(
    ukpBSASProcessData: UKPBSASProcessData,
    newUKPBSAdjustments: UKPBSAdjustments?,
    submissionProgress: SubmissionProgress,
    hasChanges: Boolean,
    scrollState: ScrollState,
    displayControl: MutableState<DisplayControl>,
) {
    // The copy sets readOnly for this view only and leaves displayControl's stored value
    // untouched. The four empty callbacks make every edit action a no-op.
    UKPBSASContent(
        ukpBSASProcessData = ukpBSASProcessData,
        displayType = "adjustments",
        newUKPBSAdjustments = newUKPBSAdjustments,
        submissionProgress = submissionProgress,
        hasChanges = hasChanges,
        scrollState = scrollState,
        displayControl = displayControl.value.copy(readOnly = true),
        { },
        { },
        { },
        { },
    )
}

// UK PBS Calculations content
@Composable
private fun CalculationsContent(
    ukpBSASProcessData: UKPBSASProcessData,
    newUKPBSAdjustments: UKPBSAdjustments?,
    submissionProgress: SubmissionProgress,
    hasChanges: Boolean,
    scrollState: ScrollState,
    displayControl: MutableState<DisplayControl>,
) {
    // Same read-only copy and no-op callbacks as AdjustmentsContent, so the calculations view
    // cannot change anything.
    UKPBSASContent(
        ukpBSASProcessData = ukpBSASProcessData,
        displayType = "calculations",
        newUKPBSAdjustments = newUKPBSAdjustments,
        submissionProgress = submissionProgress,
        hasChanges = hasChanges,
        scrollState = scrollState,
        displayControl = displayControl.value.copy(readOnly = true),
        { },
        { },
        { },
        { },
    )
}

/**
 * The view still switches and scrolls when newUKPBSAdjustments is null, but onSubmit is only
 * called with a non-null value.
 */
private fun SubmitAdjustments(
    scope: CoroutineScope,
    newUKPBSAdjustments: UKPBSAdjustments?,
    displayType: MutableState<String>,
    scrollState: ScrollState,
    onSubmit: (UKPBSAdjustments) -> Unit,
) {
    // Switch to the adjustments view and scroll to the end
    displayType.value = "adjustments"
    // animateScrollTo suspends, so it runs in a coroutine and onSubmit below does not wait for the
    // scroll to finish.
    scope.launch {
        scrollState.animateScrollTo(scrollState.maxValue)
    }

    // Use the let function to safely handle the non-nullable types once they have been unwrapped
    newUKPBSAdjustments?.let { ukpBSAdjustments ->
        onSubmit(ukpBSAdjustments)
    }
}

private fun onDisplayTypeChange(displayType: MutableState<String>, newDisplayType: String) {
    displayType.value = newDisplayType
}

private fun onDisplayControlChange(displayControl: MutableState<DisplayControl>, control: DisplayControl) {
    displayControl.value = control
}

@Composable
private fun DismissButton(onDismiss: () -> Unit, showConfirmDismiss: MutableState<Boolean>) {
    // The confirmation is hidden before onDismiss runs, so it is cleared even if onDismiss throws.
    Button(onClick = {
        showConfirmDismiss.value = false
        onDismiss()
    }) {
        Text("Dismiss")
    }
}

@Composable
private fun CancelDismissButton(showConfirmDismiss: MutableState<Boolean>) {
    Button(onClick = { showConfirmDismiss.value = false }) {
        Text("Cancel")
    }
}

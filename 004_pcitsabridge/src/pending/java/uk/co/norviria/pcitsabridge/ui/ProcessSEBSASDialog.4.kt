package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import uk.co.norviria.pcitsabridge.data.SEBSASProcessData
import uk.co.norviria.pcitsabridge.data.SEBSAdjustments
import uk.co.norviria.pcitsabridge.model.SubmissionProgress

// Content block that shows the SEBSAS content for the "adjustments" step.
@Composable
private fun ProcessSEBSASDialogContentA(
    bsSEBSASProcessData: SEBSASProcessData,
    newSEBSAdjustments: SEBSAdjustments,
    submissionProgress: SubmissionProgress,
    hasChanges: Boolean,
    scrollState: ScrollState,
    displayControlDelegate: MutableState<DisplayControl>
) {
    // Reading the state's value here recomposes this block when it changes. The copy enables the
    // top buttons for this view only and leaves the shared state unchanged. All callbacks are
    // empty, so edits, tab changes, reanalyse and adjust requests do nothing here.
    SEBSASContent(
        bsSEBSASProcessData = bsSEBSASProcessData,
        message = "adjustments",
        newSEBSAdjustments = newSEBSAdjustments,
        submissionProgress = submissionProgress,
        hasChanges = hasChanges,
        scrollState = scrollState,
        displayControl = displayControlDelegate.value.copy(topButtonsEnabled = true),
        onNewSEBSASAdjustmentsChanged = { },
        onFrontTabChange = { },
        onReanalyse = { },
        onAdjustValues = { }
    )
}

// Content block that shows the SEBSAS content for the "calculations 1" step.
@Composable
private fun ProcessSEBSASDialogContentB(
    bsSEBSASProcessData: SEBSASProcessData,
    newSEBSAdjustments: SEBSAdjustments,
    submissionProgress: SubmissionProgress,
    hasChanges: Boolean,
    scrollState: ScrollState,
    displayControlDelegate: MutableState<DisplayControl>
) {
    // Same wiring as the adjustments block. Only the message differs, and every callback is
    // likewise a no-op.
    SEBSASContent(
        bsSEBSASProcessData = bsSEBSASProcessData,
        message = "calculations 1",
        newSEBSAdjustments = newSEBSAdjustments,
        submissionProgress = submissionProgress,
        hasChanges = hasChanges,
        scrollState = scrollState,
        displayControl = displayControlDelegate.value.copy(topButtonsEnabled = true),
        onNewSEBSASAdjustmentsChanged = { },
        onFrontTabChange = { },
        onReanalyse = { },
        onAdjustValues = { }
    )
}

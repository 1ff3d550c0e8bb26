package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import uk.co.norviria.pcitsabridge.data.UKPBSASProcessData
import uk.co.norviria.pcitsabridge.data.UKPBSAdjustments
import uk.co.norviria.pcitsabridge.model.SubmissionProgress

@Composable
private fun ProcessUKPBSASDialogContent(
    ukpBSASProcessData: UKPBSASProcessData,
    newUKPBSAdjustments: UKPBSAdjustments,
    submissionProgress: SubmissionProgress,
    hasChanges: Boolean,
    scrollState: ScrollState,
    onLoad: () -> Unit,
    onDeclareZero: () -> Unit,
    displayTypeState: MutableState<String>,
    displayControlState: MutableState<DisplayControl>,
    showConfirmDismissState: MutableState<Boolean>,
    onDismiss: () -> Unit,
) {
    val displayType = displayTypeState.value
    val displayControl = displayControlState.value

    // Remembered without keys, so these lambdas keep the same instance across recompositions and
    // write to the state object passed on the first composition.
    val onDisplayTypeChange = remember { { type: String -> displayTypeState.value = type } }
    val onDisplayControlChange = remember { { control: DisplayControl -> displayControlState.value = control } }

    UKPBSASContent(
        ukpBSASProcessData = ukpBSASProcessData,
        displayType = displayType,
        newUKPBSAdjustments = newUKPBSAdjustments,
        submissionProgress = submissionProgress,
        hasChanges = hasChanges,
        scrollState = scrollState,
        displayControl = displayControl,
        onDisplayTypeChange = onDisplayTypeChange,
        onDisplayControlChange = onDisplayControlChange,
        onLoad = onLoad,
        onDeclareZero = onDeclareZero,
    )

    // Reading the value here makes this composable recompose when the confirmation is shown or
    // hidden.
    if (showConfirmDismissState.value) {
        // Remembered only while the confirmation is shown; a new lambda is made each time it
        // reappears.
        val onHideConfirmDismiss = remember { { showConfirmDismissState.value = false } }
        // Tapping outside or pressing back only hides the confirmation and never calls onDismiss.
        AlertDialog(
            onDismissRequest = onHideConfirmDismiss,
            confirmButton = { ConfirmDismissConfirmButton(onDismiss, showConfirmDismissState) },
            dismissButton = { ConfirmDismissDismissButton(showConfirmDismissState) },
            title = { Text("Discard changes?") },
            text = { Text("You have unsaved changes. Close without submitting?") },
        )
    }
}

// Disables the generate buttons before starting the load
private fun startLoad(generateEnabled: MutableState<Boolean>, onLoad: () -> Unit) {
    // Nothing here sets this back to true.
    generateEnabled.value = false
    onLoad()
}

// Disables the generate buttons before declaring zero
private fun startDeclareZero(generateEnabled: MutableState<Boolean>, onDeclareZero: () -> Unit) {
    generateEnabled.value = false
    onDeclareZero()
}

@Composable
private fun UKPBSASTabs(
    selectedTabIndex: Int,
    onDisplayTypeChange: (String) -> Unit,
    title: String,
) {
    // Adjustments tab
    val adjustmentsSelected = selectedTabIndex == 0
    // Index 0 pairs with "adjustments" and index 1 with "calculations"; these strings must match
    // whatever maps the display type to selectedTabIndex.
    Tab(
        selected = adjustmentsSelected,
        onClick = remember(onDisplayTypeChange) { { onDisplayTypeChange("adjustments") } },
        text = {
            Text(
                text = "Adjustments",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
            )
        },
    )
    // Calculations tab
    val calculationsSelected = selectedTabIndex == 1
    // The label comes from title, while the first tab's label is fixed.
    Tab(
        selected = calculationsSelected,
        onClick = remember(onDisplayTypeChange) { { onDisplayTypeChange("calculations") } },
        text = {
            Text(
                text = title,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
            )
        },
    )
}

/*
 * Shows a large dialog for processing FPBSAS adjustments. Before a successful submission it shows
 * one editable view, and after success it shows two read-only views, one for adjustments and one
 * for calculations. The caller owns the data, the pending adjustments, the submission progress and
 * the change flag. The dialog keeps only local UI state: display control, the selected display
 * type, a dismiss-confirmation flag and one scroll state shared by every content view. Dismissing
 * goes through a guard that can open a confirmation alert. Submitting scrolls to the top and
 * passes the adjustments to onSubmit.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.launch
import uk.co.norviria.pcitsabridge.data.FPBSASProcessData
import uk.co.norviria.pcitsabridge.data.FPBSAdjustments
import uk.co.norviria.pcitsabridge.model.SubmissionProgress

@Composable
fun ProcessFPBSASDialog(
    fpBSASProcessData: FPBSASProcessData,
    newFPBSAdjustments: FPBSAdjustments?,
    submissionProgress: SubmissionProgress,
    hasChanges: Boolean,
    onDismiss: () -> Unit,
    onSubmit: (FPBSAdjustments) -> Unit,
) {
    // The editable content replaces this through its callback; the read-only views get a copy with
    // readOnly set to true, so the stored value is left unchanged.
    var displayControl by remember { mutableStateOf(DisplayControl()) }

    // State to control the visibility of the confirmation dialog for dismiss
    var showConfirmDismiss by remember { mutableStateOf(false) }

    // Starts as "adjustments" and is changed only by the editable content's callback; once
    // submission succeeds it is ignored and both fixed display types are shown.
    var displayType by remember { mutableStateOf("adjustments") }

    // Shared by every content view, so the two read-only views use one scroll position.
    val scrollState = rememberScrollState()
    val scope = rememberCoroutineScope()
    // True for any progress state other than Success, so both the editable view and the dismiss
    // guard stay active until a Success arrives.
    val nothingSubmitted = submissionProgress !is SubmissionProgress.Success
    val fpDetails = fpBSASProcessData.fpDetails

    // Confirm dismiss dialog
    if (showConfirmDismiss) {
        // Tapping outside or pressing back only hides this alert; the main dialog closes only
        // through the confirm button.
        AlertDialog(
            onDismissRequest = { showConfirmDismiss = false },
            title = { Text("Confirmar fechar") },
            text = { Text("As alterações não foram submetidas. Deseja realmente fechar sem submeter as alterações?") },
            confirmButton = {
                Button(content = {Text("Fechar sem submeter")},onClick = {
                    showConfirmDismiss = false
                    onDismiss()})
            },
            dismissButton = { Button(content = {Text("Cancelar")},onClick = { showConfirmDismiss = false }) }
        )
    }

    Dialog(
        onDismissRequest = {
            // Ask for confirmation only while there are changes that have not been submitted
            if (hasChanges && nothingSubmitted) {
                showConfirmDismiss = true
            } else {
                onDismiss()
            }
        },
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.95f)
                .fillMaxHeight(0.9f),
            shape = MaterialTheme.shapes.large,
        ) {
            Column(
                modifier = Modifier.padding(Dimens.paddingMedium),
            ) {
                if (nothingSubmitted) {
                    FPBSASContent(
                        fpBSASProcessData,
                        displayType,
                        newFPBSAdjustments,
                        submissionProgress,
                        hasChanges,
                        scrollState,
                        displayControl,
                        { displayType = it },
                        { displayControl = it },
                        {
                            // Scroll back to the top, then submit the adjustments if there are any
                            scope.launch { scrollState.animateScrollTo(0) }
                            // The scroll runs in its own coroutine, so onSubmit is called at once
                            // without waiting for it; when no adjustments exist, only the scroll
                            // happens.
                            newFPBSAdjustments?.let { onSubmit(it) }
                        },
                        onDismiss,
                    )
                } else {
                    // Read-only views with no-op callbacks
                    Column {
                        // Always shows "adjustments" whatever displayType holds; every callback is
                        // a no-op, including the slot that receives onDismiss in the editable
                        // view, so this view cannot change state or close the dialog.
                        FPBSASContent(
                            fpBSASProcessData.copy(fpDetails = fpDetails),
                            "adjustments",
                            newFPBSAdjustments,
                            submissionProgress,
                            hasChanges,
                            scrollState,
                            displayControl.copy(readOnly = true),
                            {},
                            {},
                            {},
                            {},
                        )
                    }

                    // Shown after the adjustments view in the same column, using the same no-op
                    // callbacks and read-only display control.
                    FPBSASContent(
                        fpBSASProcessData,
                        "calculations",
                        newFPBSAdjustments,
                        submissionProgress,
                        hasChanges,
                        scrollState,
                        displayControl.copy(readOnly = true),
                        {},
                        {},
                        {},
                        {},
                    )
                }
            }
        }
    }
}

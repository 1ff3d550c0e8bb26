package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.unit.dp
import java.awt.image.BufferedImage
import uk.co.norviria.pcitsabridge.data.SEBSASProcessData
import uk.co.norviria.pcitsabridge.data.SEBSAdjustments
import uk.co.norviria.pcitsabridge.data.print.PrintUtil
import uk.co.norviria.pcitsabridge.model.SubmissionProgress
import uk.co.norviria.pcitsabridge.util.Util

// Dialog for reviewing and submitting self-employment business source adjustments,
// with print and submit actions in its button row.
@Composable
fun ProcessSEBSASDialog(
    bsSEBSASProcessData: SEBSASProcessData?,
    isTestMode: Boolean,
    isAgent: Boolean,
    newSEBSAdjustments: SEBSAdjustments?,
    submissionProgress: SubmissionProgress,
    onPrint: (List<BufferedImage>) -> Unit,
    onLoad: () -> Unit,
    onDeclareZero: () -> Unit,
    onSubmit: (SEBSAdjustments) -> Unit,
    onDismiss: () -> Unit
) {

    val displayControlState = remember { mutableStateOf(DisplayControl(false, false)) }

    // A null value means no new adjustments exist.
    val hasChanges = newSEBSAdjustments != null

    val showConfirmDismissState = remember { mutableStateOf(false) }

    // Nothing has been sent yet while the submission is pending or waiting on the user
    val nothingSubmitted = when (submissionProgress) {
        is SubmissionProgress.Pending -> true
        is SubmissionProgress.UserWait -> true
        else -> false
    }

    val displayTypeState = remember { mutableStateOf("adjustments") }

    val scrollState = rememberScrollState()

    val scope = rememberCoroutineScope()

    // Keyed on the inputs the closure reads, so a new lambda is built when changes or progress
    // change and dismissal never acts on stale values. The confirm state holder is remembered and
    // stays the same object.
    val onDlgDismiss = remember(hasChanges, nothingSubmitted, onDismiss) {

        {
            onDismissAction(hasChanges, nothingSubmitted, onDismiss, showConfirmDismissState)
        }

    }

    val submissionMessage = Util.getSubmissionConfirmationMessage(isAgent, isTestMode)

    // Submit is enabled only while there are new adjustments and nothing has been sent yet.
    val canSubmit = nothingSubmitted && hasChanges

    // Renders the three printable pages to images and passes them on
    val onPrintAction = remember(
        onPrint, bsSEBSASProcessData, newSEBSAdjustments, submissionProgress, hasChanges, scrollState
    ) {

        {
            // All three pages are rendered again on every print, using the current data and
            // display-control state.
            onPrint.invoke(
                listOf(
                    PrintUtil.generateImage { printPageOne(bsSEBSASProcessData, newSEBSAdjustments, submissionProgress, hasChanges, scrollState, displayControlState) },
                    PrintUtil.generateImage { printPageTwo(bsSEBSASProcessData, newSEBSAdjustments, submissionProgress, hasChanges, scrollState, displayControlState) },
                    PrintUtil.generateImage { printPageThree(bsSEBSASProcessData, newSEBSAdjustments, submissionProgress, hasChanges, scrollState, displayControlState) },
                )
            )
        }

    }

    // The display-type state holder is remembered and never replaced, so it is not needed as a
    // key.
    val onSubmitClick = remember(scope, scrollState, newSEBSAdjustments, onSubmit) {

        {
            onSubmitAction(scope, newSEBSAdjustments, displayTypeState, scrollState, onSubmit)
        }

    }

    // Closing the dialog and pressing Cancel share one handler, so both follow the same dismissal
    // path.
    AppDialog(
        title = "Process Self-Employment Business Source Adjustable Summary",
        onDismiss = onDlgDismiss,
        buttonRow = generateSubmitButtonRow(
            submissionMessage = submissionMessage,
            canSubmit = canSubmit,
            onPrint = onPrintAction,
            onSubmit = onSubmitClick,
            onCancel = onDlgDismiss
        ),
        width = 1200.dp,
        height = 1000.dp
    ) {

        dialogContent(
            bsSEBSASProcessData, newSEBSAdjustments, submissionProgress, hasChanges, scrollState,
            onLoad, onDeclareZero, displayTypeState, displayControlState, showConfirmDismissState,
            onDismiss
        )
    }
}

package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import java.io.File
import org.koin.compose.koinInject
import uk.co.norviria.pcitsabridge.model.AppModel
import uk.co.norviria.pcitsabridge.model.SubmissionProgress

/**
 * A successful submission as the result dialog hands it on: its result id and the PDF copy of it,
 * when one was saved.
 */
data class SubmissionResult(val resultId: String, val pdf: File? = null)

/**
 * Shows the progress of the submission in hand until the user closes it. "Open" is offered once the
 * submission has succeeded and a PDF copy of it exists.
 */
@Composable
fun ResultDialog(onDismiss: () -> Unit, onOpenClick: (SubmissionResult) -> Unit) {
    val submissionProgress by koinInject<AppModel>().submissionProgress.collectAsState()
    val result = (submissionProgress as? SubmissionProgress.Success)?.let { SubmissionResult(it.resultId) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Submission") },
        text = { Column { ResultSection(submissionProgress) } },
        confirmButton = { DialogButton("Close", onClick = onDismiss) },
        dismissButton = result?.takeIf { it.pdf != null }?.let { { DialogButton("Open") { onOpenClick(it) } } },
    )
}

package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import uk.co.norviria.pcitsabridge.model.SubmissionProgress
import uk.co.norviria.pcitsabridge.settings.SettingsManager
import uk.co.norviria.pcitsabridge.ui.theme.DarkGreen
import uk.co.norviria.pcitsabridge.ui.theme.DarkRed
import uk.co.norviria.pcitsabridge.util.Util

@Composable
fun TitleMedium(s: String, modifier: Modifier = Modifier) {
    Text(
        s, modifier, fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleMedium
    )

}

@Composable
fun TitleLarge(s: String, modifier: Modifier = Modifier) {
    Text(
        s, modifier, fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleLarge
    )

}

@Composable
fun StatusText(s: String, modifier: Modifier = Modifier) {
    Text(
        s, modifier,
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleLarge
    )
}

@Composable
private fun generateSubmitButtonRowBody(
    onSubmit: (() -> Unit)? = null,
    confirmMsg: String = "",
    submitEnabled: Boolean,
    onPrint: () -> Unit, onDismiss: () -> Unit,
    sendText: String
) {
    var showResultWindow by remember { mutableStateOf(false) }
    var showConfirmMessage by remember { mutableStateOf(false) }

    Row() {
        Resources_button(title = "Tax Return View", onClick = onPrint)
        Resources_button(
            enabled = submitEnabled,
            title = sendText,
            onClick = {
                if (onSubmit == null) {
                    // This applies only when no onSubmit is given. A value of "1" skips the
                    // confirmation, and any other value, including a missing one, asks first.
                    if (app_prefs.preferenceList.getString("DeclareAutomatically") == "1")
                        showResultWindow = true
                    else
                        showConfirmMessage = true
                } else {
                    // onSubmit runs before the result window opens, so the dialog shows the
                    // progress that onSubmit starts.
                    onSubmit()
                    showResultWindow = true
                }
            }
        )
        Resources_button(title = "Close", onClick = onDismiss)
    }
    // The result window is checked before the confirmation so that it wins whenever both flags are
    // set.
    if (showResultWindow) {

        val te = SettingsManager.LogicSettings.getTestMode()

        // Progress is reset with the test mode read from settings at this point, before the dialog
        // reads it.
        viewModel_app.resetSubmissionProgress(te)
        // The whole row is dismissed only after a successful submission. On any other outcome only
        // the dialog closes.
        ResultDialog(onDismiss = {
            showResultWindow = false
            if (viewModel_app.submissionProgress.value is SubmissionProgress.Success) onDismiss()
        }, onOpenClick = {
            viewModel_app.launchEvent = LaunchEvent.OpenPDFSubmission(
                it.pdf!!
            )
        })
    } else if (showConfirmMessage) {

        // Setting the flag here triggers a recomposition into the result branch.
        // showConfirmMessage stays true, but the result branch is checked first, so it takes over.
        if (confirmMsg.isEmpty()) showResultWindow = true
        else
            ConfirmMessageWindow(
                onDismiss = {
                    showConfirmMessage = false
                }, confirmMessage = confirmMsg,
                onDeclare = {
                    showConfirmMessage = false
                    showResultWindow = true
                },
            )
    }
}

/**
 * This returns a composable lambda rather than composing directly, so the caller must invoke it
 * inside a composition. The remembered flags belong to wherever it is invoked.
 */
fun generateSubmitButtonRow(
    confirmMsg: String = "",
    sendText: String = "Send to HMRC",
    submitEnabled: Boolean = true,
    onPrint: () -> Unit,
    onSubmit: (() -> Unit)? = null,
    onDismiss: () -> Unit = {}
): @Composable () -> Unit = {
    generateSubmitButtonRowBody(
        onSubmit = onSubmit,
        confirmMsg = confirmMsg,
        submitEnabled = submitEnabled,
        onPrint = onPrint,
        onDismiss = onDismiss,
        sendText = sendText
    )
}

@Composable
fun ResultSection(submissionProgress: SubmissionProgress) {
    // Test wording appears only when the progress is in test mode and
    // SettingsManager.IGNORE_TEST_MODE is false.
    val delaration =
        if (submissionProgress.isTestMode && !SettingsManager.IGNORE_TEST_MODE) "I UNDERSTAND THIS IS TEST DATA" else

            "I DECLARE THAT THIS INFORMATION IS TRUE AND COMPLETE"

    Text(
        delaration,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleSmall
    )

    Text(
        "Result of Submission",
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleLarge
    )
    Column(
        modifier = Modifier.padding(start = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        if (submissionProgress is SubmissionProgress.HmrcWait) {
            Text(
                text = "Waiting for HMRC response...",
                style = MaterialTheme.typography.bodyLarge
            )
        } else if (submissionProgress is SubmissionProgress.Success) {
            val dateTime = Util.getLocalDateTimeString(submissionProgress.instant, false)
            val s =
                "$dateTime - Successful ${if (submissionProgress.isTestMode) "test" else ""} submission with ID : ${submissionProgress.resultId}"

            Text(
                text =
                s, style = MaterialTheme.typography.bodyLarge,
                color = DarkGreen
            )
        } else if (submissionProgress is SubmissionProgress.Failure) {
            val dateTime = Util.getLocalDateTimeString(submissionProgress.instant, false)
            val s = "$dateTime - Failed submission : ${submissionProgress.error.message}"
            Text(
                text =
                s, style = MaterialTheme.typography.bodyLarge,
                color = DarkRed
            )
        } else {
            // This covers every state other than waiting, success and failure, and uses the same
            // test-mode rule as the declaration.
            val text =
                if (submissionProgress.isTestMode && !SettingsManager.IGNORE_TEST_MODE) "Press 'Send to HMRC' to test your data against HMRC's test API" else
                    "Press 'Send to HMRC' to file the data with HMRC"
            Text(
                text =
                text,
                style = MaterialTheme.typography.bodyLarge
            )
        }
    }
}

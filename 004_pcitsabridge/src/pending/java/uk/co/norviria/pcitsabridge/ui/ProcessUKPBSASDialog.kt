package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import java.awt.image.BufferedImage
import uk.co.norviria.pcitsabridge.data.UKPBSASProcessData
import uk.co.norviria.pcitsabridge.data.UKPBSAdjustments
import uk.co.norviria.pcitsabridge.data.print.PrintUtil
import uk.co.norviria.pcitsabridge.model.SubmissionProgress
import uk.co.norviria.pcitsabridge.util.Util

@Composable
fun ProcessUKPBSASDialog(
    ukpBSASProcessData: UKPBSASProcessData?,
    isTestMode: Boolean,
    isAgent: Boolean,
    newUKPBSAdjustments: UKPBSAdjustments?,
    submissionProgress: SubmissionProgress,
    onPrint: (pages: List<BufferedImage>) -> Unit,
    onLoad: () -> Unit,
    onDeclareZero: () -> Unit,
    onSubmit: (UKPBSAdjustments) -> Unit,
    onDismiss: () -> Unit,
) {
    var displayControl by remember {
        mutableStateOf(
            DisplayControl(false, false)
        )
    }
    // A non-null adjustments object is treated as an unsaved edit, even if its values match the
    // loaded data.
    val hasChanges = newUKPBSAdjustments != null
    val showConfirmDismiss = remember { mutableStateOf(false) }
    // Only Pending and UserWait count as nothing submitted. Every other progress state means a
    // submission has started or finished.
    val nothingSubmitted = when (submissionProgress) {
        is SubmissionProgress.Pending -> true
        is SubmissionProgress.UserWait -> true
        else -> false
    }

    // The view starts on "adjustments". It is one remembered state object shared with
    // submitAction, so it is not needed as a remember key below.
    val displayType = remember { mutableStateOf("adjustments") }
    val scrollState = rememberScrollState()
    val scope = rememberCoroutineScope()

    // Rebuilt when any key changes so the dismiss handler never acts on stale change or submission
    // state. The title bar and the Cancel button share this one handler, so both go through the
    // same confirmation path.
    val onDlgDismiss = remember(hasChanges, nothingSubmitted, onDismiss) {
        {
            confirmDismissAction(hasChanges, nothingSubmitted, onDismiss, showConfirmDismiss)
        }
    }
    // Submit appears only while nothing is submitted and there are changes.
    AppDialog(
        title = "Process UK Property Business Source Adjustable Summary",
        onDismiss = onDlgDismiss,
        bottomBar = generateSubmitButtonRow(
            subTitleMessage = Util.getSubmissionConfirmationMessage(isAgent, isTestMode),
            showSubmit = nothingSubmitted && hasChanges,
            onPrint = remember(
                onPrint,
                ukpBSASProcessData,
                newUKPBSAdjustments,
                submissionProgress,
                hasChanges,
                scrollState
            ) {
                {
                    // Both pages are built when Print is pressed, page one first. They are passed
                    // as one list in that order.
                    onPrint(
                        listOf(
                            PrintUtil.generateImage {
                                printPageOne(
                                    ukpBSASProcessData,
                                    newUKPBSAdjustments,
                                    submissionProgress,
                                    hasChanges,
                                    scrollState,
                                    displayControl
                                )
                            },
                            PrintUtil.generateImage {
                                printPageTwo(
                                    ukpBSASProcessData,
                                    newUKPBSAdjustments,
                                    submissionProgress,
                                    hasChanges,
                                    scrollState,
                                    displayControl
                                )
                            },
                        )
                    )
                }
            },
            onSubmit = remember(scope, scrollState, newUKPBSAdjustments, onSubmit) {
                {
                    submitAction(
                        scope,
                        newUKPBSAdjustments,
                        displayType,
                        scrollState,
                        onSubmit
                    )
                }
            },
            onDismiss = onDlgDismiss,
        ),
        width = 1200.dp,
        height = 1000.dp,
    ) {
        dialogContent(
            ukpBSASProcessData,
            newUKPBSAdjustments,
            submissionProgress,
            hasChanges,
            scrollState,
            onLoad,
            onDeclareZero,
            displayType,
            displayControl,
            showConfirmDismiss,
            onDismiss
        )
    }
}

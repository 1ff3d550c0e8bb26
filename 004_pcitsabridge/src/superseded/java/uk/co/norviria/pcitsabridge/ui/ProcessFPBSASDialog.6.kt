/*
 * Renders a large Compose dialog for reviewing foreign property BSAS adjustments and calculations,
 * and for asking the caller to recalculate or declare zero. ProcessFPBSASDialog holds the
 * dialog-level state: the selected tab, the display control, the close-confirmation flag and the
 * scroll state. It passes that state to FPBSASContent, which draws the tabs, action buttons and
 * status line, then either the adjustments or AdjustableSummarySection. The caller owns the data
 * and the SubmissionProgress value, and the dialog reports user actions back only through onLoad,
 * onDeclareZero and onDismiss.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import uk.co.norviria.pcitsabridge.data.FPBSASProcessData
import uk.co.norviria.pcitsabridge.data.FPBSAdjustableSummary
import uk.co.norviria.pcitsabridge.data.FPBSAdjustments
import uk.co.norviria.pcitsabridge.data.ForeignPropertyDetail
import uk.co.norviria.pcitsabridge.model.SubmissionProgress
import uk.co.norviria.pcitsabridge.model.matches

@Composable
fun ProcessFPBSASDialog(
    fpBSASProcessData: FPBSASProcessData,
    isTestMode: Boolean,
    isAgent: Boolean,
    newFPBSAdjustments: FPBSAdjustments,
    submissionProgress: SubmissionProgress,
    onPrint: (FPBSAdjustments) -> Unit,
    onLoad: () -> Unit,
    onDeclareZero: () -> Unit,
    onSubmit: (FPBSAdjustments) -> Unit,
    onDismiss: () -> Unit,
) {
    // Holds which tab is shown; the shown code only ever sets it to "adjustments" or
    // "calculations".
    var displayType by remember {
        mutableStateOf("adjustments")
    }
    // Kept here rather than in FPBSASContent so that display choices survive switching tabs.
    var displayControl by remember { mutableStateOf(DisplayControl()) }
    var showConfirmDismiss by remember { mutableStateOf(false) }
    // The scroll state is hoisted to dialog level so the position is kept across recompositions of
    // the content.
    val dialogScrollState = rememberScrollState()
    // Adjustments differ from the ones the dialog was opened with
    val initialAdjustments = remember { newFPBSAdjustments }
    // remember with no key captures the adjustments passed on first composition, so this compares
    // every later value with the opening one rather than with the previous one; changing a value
    // and then changing it back makes this false again.
    val hasChanges = newFPBSAdjustments != initialAdjustments
    // Back presses, taps outside the dialog, Close and the idle Cancel button all go through here,
    // so one set of rules decides whether the dialog may close.
    val requestDismiss = {
        if (submissionProgress == SubmissionProgress.CALCULATING) {
            // Closing is ignored while a calculation is running
        } else if (hasChanges) {
            // There are unsaved changes, so the confirmation dialog is shown instead of closing.
            showConfirmDismiss = true
        } else {
            // Nothing changed, so the dialog closes straight away.
            onDismiss()
        }
    }

    // usePlatformDefaultWidth = false removes the platform width limit, which lets the modifier
    // size the dialog to 90% of the window width and 80% of its height.
    AlertDialog(
        onDismissRequest = { requestDismiss() },
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
        modifier = Modifier
            .fillMaxWidth(0.9f)
            .fillMaxHeight(0.8f),
        text = {
            FPBSASContent(
                fpBSASProcessData = fpBSASProcessData,
                displayType = displayType,
                newFPBSAdjustments = newFPBSAdjustments,
                submissionProgress = submissionProgress,
                hasChanges = hasChanges,
                scrollState = dialogScrollState,
                displayControl = displayControl,
                onDisplayTypeChange = { displayType = it },
                onDisplayControlChange = { displayControl = it },
                onLoad = onLoad,
                onDeclareZero = onDeclareZero,
            )

            if (showConfirmDismiss) {
                // The confirmation dialog is drawn from inside the text slot; Discard closes the
                // outer dialog through onDismiss, while Cancel or a tap outside only hides this
                // prompt.
                AlertDialog(
                    onDismissRequest = { showConfirmDismiss = false },
                    confirmButton = {
                        TextButton(onClick = {
                            onDismiss()
                            showConfirmDismiss = false
                        }) { Text("Discard") }
                    },
                    dismissButton = {
                        TextButton(onClick = { showConfirmDismiss = false }) { Text("Cancel") }
                    },
                    title = { Text("Unsaved Changes") },
                    text = { Text("You have unsaved changes. Discard and close?") },
                )
            }
        },
        confirmButton = {
            Button(onClick = requestDismiss) { Text("Close") }
        },
        dismissButton = {
            if (submissionProgress != SubmissionProgress.NOT_INITIALISED && submissionProgress !=
                SubmissionProgress.SUCCEEDED
            ) {
                // For any progress other than NOT_INITIALISED or SUCCEEDED, for example
                // CALCULATING or FAILED, this opens the discard prompt directly, skipping both the
                // calculating guard and the hasChanges check in requestDismiss.
                TextButton(onClick = { showConfirmDismiss = true }) { Text("Cancel submission") }
            } else {
                // When idle or finished, this behaves exactly like the Close button.
                TextButton(onClick = requestDismiss) { Text("Cancel") }
            }
        },
        title = { Text("FPBSAS to include with FPS") },
    )
}


@Composable
private fun AdjustableSummarySection(
    adjustable: FPBSAdjustableSummary.AdjustableSummaryCalculation,
    adjusted: FPBSAdjustableSummary.AdjustedSummaryCalculation,
    fpDetails: List<ForeignPropertyDetail>,
    displayControl: DisplayControl,
) {
    // Country level detail entries are left out of the adjustable listing
    val adjustableItems = remember(adjustable) {
        // Keyed on adjustable, so the filtered list is rebuilt only when a different summary
        // object arrives; entries whose key satisfies matches("countryLevelDetail") are dropped.
        adjustable.fields.entries.asSequence()
            .filter { dse -> !dse.key.matches("countryLevelDetail") }
            .toList()
    }
    val adjustedItems = remember(adjusted) {
        // Keeps every adjusted entry, in the map's iteration order.
        adjusted.fields.entries.asSequence()
            .filter { true }
            .toList()
    }
    // Adjustable rows come first, then adjusted rows; a key present in both maps appears twice.
    val items = adjustableItems + adjustedItems

    Spacer(modifier = Modifier.height(16.dp))
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        elevation = CardDefaults.cardElevation(defaultElevation = 6.dp),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                text = "Adjustable Summary",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
            )
            Spacer(modifier = Modifier.height(8.dp))
            // Each map entry is destructured into its key and value to make one label and value
            // row.
            items.forEach { (key, value) ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The key takes 60% of the row width and the value takes the remaining 40%.
                    Text(
                        text = key.toString(),
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.weight(0.6f),
                    )
                    Text(
                        text = value.toString().ifBlank { "-" },
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.End,
                        modifier = Modifier.weight(0.4f),
                    )
                }
            }
        }
    }
}

@Composable
private fun FPBSASContent(
    fpBSASProcessData: FPBSASProcessData,
    displayType: String,
    newFPBSAdjustments: FPBSAdjustments,
    submissionProgress: SubmissionProgress,
    hasChanges: Boolean,
    scrollState: ScrollState,
    displayControl: DisplayControl,
    onDisplayTypeChange: (String) -> Unit,
    onDisplayControlChange: (DisplayControl) -> Unit,
    onLoad: () -> Unit,
    onDeclareZero: () -> Unit,
) {
    // Keyed on submissionProgress, so it is reset whenever progress changes: it is true only for
    // NOT_INITIALISED or FAILED. Clicking either action sets it false so Request update cannot be
    // pressed twice. For example, after FAILED a click disables it, CALCULATING keeps it false,
    // and a new FAILED enables it again.
    var generateEnabled by remember(submissionProgress) {
        mutableStateOf(
            submissionProgress == SubmissionProgress.NOT_INITIALISED ||
                submissionProgress == SubmissionProgress.FAILED,
        )
    }
    // Used only as the label of the second tab.
    var title = "FPBSAS (Foreign property capital calculation)"

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(scrollState),
    ) {
        // Any value other than "adjustments" selects the second tab.
        val selectedTabIndex = if (displayType == "adjustments") 0 else 1
        TabRow(selectedTabIndex = selectedTabIndex) {
            Tab(
                selected = selectedTabIndex == 0,
                onClick = { onDisplayTypeChange("adjustments") },
                text = { Text("FP adjustments") },
            )
            Tab(
                selected = selectedTabIndex == 1,
                onClick = { onDisplayTypeChange("calculations") },
                text = {
                    Text(
                        text = title,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleLarge,
                    )
                },
            )
        }

        Spacer(modifier = Modifier.height(6.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Row {
                // Request update needs three things: no calculation running, a currency set on the
                // adjustments, and generateEnabled still true.
                Button(
                    onClick = {
                        generateEnabled = false
                        onLoad()
                    },
                    enabled =
                    submissionProgress != SubmissionProgress.CALCULATING &&
                        newFPBSAdjustments.currency != null && generateEnabled,
                ) {
                    // While calculating, a spinner replaces the label; the padded Box keeps the
                    // button about as wide as before.
                    if (submissionProgress == SubmissionProgress.CALCULATING) {
                        Box(
                            modifier = Modifier.padding(horizontal = 15.dp),
                        ) {
                            CircularProgressIndicator(
                                Modifier.size(25.dp),
                                color = MaterialTheme.colorScheme.onPrimary,
                                strokeWidth = 2.dp,
                            )
                        }
                    } else {
                        Box(
                            modifier = Modifier.padding(horizontal = 15.dp),
                        ) {
                            Text("Request update")
                        }
                    }
                }
                Spacer(modifier = Modifier.width(8.dp))
                // Declare zero ignores generateEnabled and is enabled only when the adjustments
                // differ from the opening ones and neither calculating nor declaring zero is in
                // progress. Its click still clears generateEnabled, which disables Request update.
                Button(
                    onClick = {
                        generateEnabled = false
                        onDeclareZero()
                    },
                    enabled = hasChanges && submissionProgress != SubmissionProgress.CALCULATING &&
                        submissionProgress != SubmissionProgress.DECLARING_ZERO,
                ) {
                    // This spinner is not wrapped in the padded Box, so the button narrows while
                    // declaring zero.
                    if (submissionProgress == SubmissionProgress.DECLARING_ZERO) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(25.dp),
                            color = MaterialTheme.colorScheme.onPrimary,
                            strokeWidth = 2.dp,
                        )
                    } else {
                        Box(
                            modifier = Modifier.padding(horizontal = 15.dp),
                        ) {
                            Text("Declare zero")
                        }
                    }
                }
            }
            Row {
                // DiagnosticsSwitch gets the current display control and sends changes up through
                // onDisplayControlChange into the dialog's state.
                DiagnosticsSwitch(
                    displayControl = displayControl,
                    submissionProgress = submissionProgress,
                    onDisplayControlChange = onDisplayControlChange,
                )
            }
        }

        // Show submission status
        if (submissionProgress != SubmissionProgress.NOT_INITIALISED) {
            // Maps progress to a status label and colour; the else branch gives empty text with an
            // unspecified colour for any remaining value.
            val (statusText, statusColor) = when (submissionProgress) {
                SubmissionProgress.CALCULATING -> "Processing — this may take a few moments..." to Color(
                    0xFFFFA500,
                )
                SubmissionProgress.DECLARING_ZERO -> "Processing — this may take a few moments..." to Color(
                    0xFFFFA500,
                )
                SubmissionProgress.SUCCEEDED -> "Calculated" to Color(0xFF4CAF50)
                SubmissionProgress.FAILED -> "Calculation failed" to Color(0xFFF44336)
                else -> "" to Color.Unspecified
            }
            Spacer(modifier = Modifier.height(6.dp))
            // The error dialog is built only when errorMessage is non-null, and its show flag is
            // true only in FAILED. Dismissing or confirming it switches to the calculations tab.
            fpBSASProcessData.errorMessage?.let { errorMessage ->
                AlertDialogWith(
                    show =
                    submissionProgress == SubmissionProgress.FAILED,
                    icon = { Icon(Icons.Default.Warning, contentDescription = null) },
                    title = { Text("FPBSAS Error") },
                    text = {
                        Row(modifier = Modifier.padding(10.dp)) {
                            Icon(
                                Icons.Default.Error,
                                tint = MaterialTheme.colorScheme.error,
                                contentDescription = null,
                            )
                            Text("Hmmm, error message handling needs some work...")
                            Text(errorMessage)
                        }
                    },
                    onDismiss = { onDisplayTypeChange("calculations") },
                    onConfirm = { onDisplayTypeChange("calculations") },
                )
            }
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.padding(vertical = 4.dp),
            ) {
                // Uses the label and colour chosen above; this row appears only after a submission
                // has started.
                Text(
                    text = "Status area...:  $statusText",
                    style = MaterialTheme.typography.bodyMedium,
                    color = statusColor,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
        // A displayType matching neither branch renders nothing below the status area.
        when (displayType) {
            "adjustments" -> {
                // Passes the current adjustments, the foreign property details and the display
                // control to AdjustmentsSection.
                AdjustmentsSection(newFPBSAdjustments, fpBSASProcessData.fpDetails, displayControl)
            }

            "calculations" -> {
                // If no adjustable summary is present yet, the calculations tab shows nothing
                // below the status area.
                fpBSASProcessData.adjustableSummary?.let { adjustableSummary ->
                    AdjustableSummarySection(
                        adjustable = adjustableSummary.adjustable,
                        adjusted = adjustableSummary.adjusted,
                        fpDetails = fpBSASProcessData.fpDetails,
                        displayControl = displayControl,
                    )
                }
            }
        }
    }
}

package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import uk.co.norviria.pcitsabridge.data.SEBSAdjustments
import uk.co.norviria.pcitsabridge.model.matches

@Composable
private fun AdjustmentsSection(
    adjustments: SEBSAdjustments?,
    displayControl: DisplayControl,
    ) {
    Column(
        modifier = Modifier
            .padding(start = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // A null value means no adjustments exist, so a message replaces every section.
        if (adjustments == null) {
            Text("No adjustments have been made")
        } else {
            // When zero adjustments are claimed, only the entries matching "zeroAdjustments" are
            // listed, and the income section is skipped even if income is present.
            if (adjustments.zeroAdjustments) {
                SourceComparisonRows(
                    items = adjustments.dataEntries.filter { it.key.matches("zeroAdjustments") },
                    onRowClick = null,
                    displayControl = displayControl,
                )
            } else  {
                if (adjustments.income != null) {
                    SourceLabelRow(label = "Income", displayControl = displayControl)
                    SourceComparisonRows(
                        items = adjustments.income.dataEntries,
                        onRowClick = null,
                        displayControl = displayControl,
                    )
                }
            }
            // Consolidated expenses show only the entries matching "consolidatedExpenses", and
            // additions are not shown at all.
            if (adjustments.isConsolidated) {
                if (adjustments.expenses != null) {
                    // The 8dp gap separates this section from the one above it.
                    Spacer(modifier = Modifier.height(8.dp))
                    SourceLabelRow(label = "Expenses", displayControl = displayControl)
                    SourceComparisonRows(
                        items = adjustments.expenses.dataEntries.filter { it.key.matches("consolidatedExpenses") },
                        onRowClick = null,
                        displayControl = displayControl,
                    )
                }
            } else {
                // This filter is the reverse of the consolidated branch, so each expense entry
                // appears under only one of the two modes.
                if (adjustments.expenses != null) {
                    Spacer(modifier = Modifier.height(8.dp))
                    SourceLabelRow(label = "Expenses", displayControl = displayControl)
                    SourceComparisonRows(
                        items = adjustments.expenses.dataEntries.filterNot { it.key.matches("consolidatedExpenses") },
                        onRowClick = null,
                        displayControl = displayControl,
                    )
                }
                if (adjustments.additions != null) {
                    Spacer(modifier = Modifier.height(8.dp))
                    SourceLabelRow(label = "Additions", displayControl = displayControl)
                    SourceComparisonRows(
                        items = adjustments.additions.dataEntries,
                        onRowClick = null,
                        displayControl = displayControl,
                    )
                }
            }
        }
    }
}

// Asks for confirmation before dismissing when there are unsubmitted changes.
private fun dismissOrConfirm(
    hasChanges: Boolean,
    nothingSubmitted: Boolean,
    onDismiss: () -> Unit,
    showConfirmDismiss: MutableState<Boolean>,
) {
    // Once something has been submitted, or nothing has changed, the dialog closes at once without
    // asking.
    if (hasChanges && nothingSubmitted) {
        showConfirmDismiss.value = true
    } else {
        onDismiss()
    }
}

private fun onFirstTextChange(it: String) {}
private fun onFirstDisplayChange(it: DisplayControl) {}

private fun onSecondTextChange(it: String) {}
private fun onSecondDisplayChange(it: DisplayControl) {}

private fun onThirdTextChange(it: String) {}

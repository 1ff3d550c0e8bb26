package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import uk.co.norviria.pcitsabridge.data.UKPBSAdjustments
import uk.co.norviria.pcitsabridge.model.matches

@Composable
private fun AdjustmentsSection(
    adjustments: UKPBSAdjustments?,
    displayControl: DisplayControl
) {
    // Adjustments Heading
    Text(
        "Adjustments",
        style = MaterialTheme.typography.titleLarge,
        fontWeight = FontWeight.SemiBold,
        color = MaterialTheme.colorScheme.primary
    )

    Column(
        modifier = Modifier.padding(start = 16.dp)
    ) {
        // A null value means no adjustments exist, so a message is shown instead of empty rows.
        if (adjustments == null) {
            Text("No adjustments have been made")
        } else {

            // With zero adjustments, only the entries matching "zeroAdjustments" are shown, and
            // the income and expense sections are skipped.
            if (adjustments.zeroAdjustments) {
                SourceComparisonRows(
                    null,
                    adjustments.dataEntries.filter { it.key matches "zeroAdjustments" },
                    displayControl = displayControl
                )
            } else {

                // 1. Income
                adjustments.income?.let {
                    SourceLabelRow(
                        "Income",
                        displayControl
                    )
                    SourceComparisonRows(
                        null,
                        it.dataEntries,
                        displayControl = displayControl
                    )
                }

                // 2. Expenses
                if (adjustments.isConsolidated) {
                    // A consolidated return shows only the entries matching
                    // "consolidatedExpenses".
                    adjustments.expenses?.let { it ->
                        // Expenses section
                        Spacer(Modifier.height(8.dp))
                        SourceLabelRow(
                            "Expenses",
                            displayControl
                        )
                        SourceComparisonRows(
                            null,
                            it.dataEntries.filter { it.key matches "consolidatedExpenses" },
                            displayControl = displayControl
                        )
                    }
                } else {
                    // Otherwise, entries matching "consolidatedExpenses" are left out, so the two
                    // branches never show the same expense entry.
                    adjustments.expenses?.let { it ->
                        // Expenses section
                        Spacer(Modifier.height(8.dp))
                        SourceLabelRow(
                            "Expenses",
                            displayControl
                        )
                        SourceComparisonRows(
                            null,
                            it.dataEntries.filterNot { it.key matches "consolidatedExpenses" },
                            displayControl = displayControl
                        )
                    }
                }

            }
        }
    }
}

private fun handleDismiss(
    hasChanges: Boolean,
    nothingSubmitted: Boolean,
    onDismiss: () -> Unit,
    showConfirmDismiss: MutableState<Boolean>
) {
    // Close straight away when nothing was changed or something has already been submitted; ask
    // for confirmation only when there are changes and nothing has been submitted.
    if (!hasChanges || !nothingSubmitted) {
        onDismiss()
    } else {
        showConfirmDismiss.value = true
    }
}

private val ignoreString = { s: String -> }

private val ignoreDisplayControl = { s: DisplayControl -> }

private val ignoreString2 = { s: String -> }

private val ignoreDisplayControl2 = { s: DisplayControl -> }

/*
 * Renders the SEBSAS dialog body. Tabs switch between an adjustments view and a calculations view,
 * and a segmented row filters the adjustments view. Below them sit a table, a summary, step
 * navigation and the Generate and Hammer buttons. The data, the selected tab and the filter all
 * come from the caller, and every user choice goes back through a callback. The only local state
 * is the Generate button's enabled flag, which is keyed on hasChanges.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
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
import uk.co.norviria.pcitsabridge.data.SEBSASProcessData
import uk.co.norviria.pcitsabridge.data.SEBSAdjustments
import uk.co.norviria.pcitsabridge.model.SubmissionProgress

/**
 * SEBSAS content with adjustments/calculations display type and on/off/both filter control.
 * Buttons are at the footer, and generate is disabled when there are no changes.
 *
 * Displays:
 * - Step navigation buttons with visual progress feedback
 */
@Composable
private fun SEBSASContent(
    bsSEBSASProcessData: SEBSASProcessData,
    selectedDisplayType: String,
    newSEBSAdjustments: SEBSAdjustments,
    submissionProgress: SubmissionProgress,
    hasChanges: Boolean,
    scrollState: ScrollState,
    displayControl: DisplayControl,
    onDisplayTypeChange: (String) -> Unit,
    onDisplayControlChange: (DisplayControl) -> Unit,
    onLoad: () -> Unit,
    onDeclareZero: () -> Unit
) {
    // The tab row, filter row and content stack vertically, and the content part is skipped
    // entirely when there are no slivers.
    Column {
        // Display type tabs
        val selectedTabIndex = if (selectedDisplayType == "adjustments") 0 else 1
        // The second tab takes its label from this value, so the label differs from the
        // "calculations" string that the tab reports.
        val title = "Generation"
        // Only the exact string "adjustments" selects tab 0; "calculations" or any other value
        // selects tab 1 and later shows CalculationsTable.
        TabRow(selectedTabIndex = selectedTabIndex) {
            Tab(
                selected = selectedTabIndex == 0,
                onClick = { onDisplayTypeChange("adjustments") },
                text = {
                    Text(
                        text = "Adjustments",
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleLarge
                    )
                },
            )
            // Clicking this tab reports "calculations" to the caller, which must pass it back as
            // selectedDisplayType before the selection moves.
            Tab(
                selected = selectedTabIndex == 1,
                onClick = { onDisplayTypeChange("calculations") },
                text = {
                    Text(
                        text = title,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleLarge
                    )
                },
            )
        }

        // Display On/Off/Both control - Material 3 SegmentedButton
        SingleChoiceSegmentedButtonRow(
            modifier = Modifier.fillMaxWidth()
        ) {
            // Each DisplayControl entry gets one segment, and itemShape uses its index and the
            // entry count to shape the outer segments. The segments are disabled unless the
            // adjustments tab is selected, because only AdjustmentsTable uses displayControl.
            DisplayControl.entries.forEachIndexed { index, control ->
                SegmentedButton(
                    shape = SegmentedButtonDefaults.itemShape(
                        index = index,
                        count = DisplayControl.entries.size
                    ),
                    icon = {},
                    onClick = { onDisplayControlChange(control) },
                    selected = displayControl == control,
                    enabled = selectedDisplayType == "adjustments",
                    label = { Text(control.displayName) }
                )
            }
        }

        Spacer(modifier = Modifier.height(8.dp))

        // With an empty slivers list, only this message appears below the filter; the tables,
        // summary, step navigation and both action buttons are not shown.
        if (bsSEBSASProcessData.slivers.isEmpty()) {
            Text(
                text = "No sliver data available",
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        } else {
            if (selectedDisplayType == "adjustments") {
                // Only this table receives the new adjustments and the On/Off/Both filter.
                AdjustmentsTable(
                    bsSEBSASCalculations = bsSEBSASProcessData,
                    sEBSAdjustments = newSEBSAdjustments,
                    displayControl = displayControl,
                    scrollState = scrollState
                )
            } else {
                // Both tables take the same scrollState from the caller, so switching tabs keeps
                // one shared scroll position.
                CalculationsTable(
                    bsSEBSASCalculations = bsSEBSASProcessData,
                    scrollState = scrollState
                )
            }

            Spacer(modifier = Modifier.height(16.dp))

            // Summary
            SEBSASSummary(
                bsSEBSASProcessData = bsSEBSASProcessData,
                newSEBSAdjustments = newSEBSAdjustments,
                displayType = selectedDisplayType
            )

            // Step navigation buttons with progress indicator
            StepNavigationButtons(
                submissionState = submissionProgress.state,
                canRetry = submissionProgress.canRetry,
                canContinue = submissionProgress.canContinue,
                onRetry = onLoad,
                onSkip = onDeclareZero,
                modifier = Modifier.padding(bottom = 8.dp)
            )

            // Re-enabled whenever the changes flag is updated
            var generateEnabled by remember(hasChanges) { mutableStateOf(hasChanges) }

            // Generate and hammer buttons
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)
            ) {
                // Generate starts enabled only when hasChanges is true, and a click disables it
                // before calling onLoad, so a second tap cannot fire again. The state is
                // remembered against hasChanges, so it resets only when that flag changes. For
                // example: true, click, disabled; then the caller sets false and later true, and
                // the button is enabled again. onLoad is also the retry action in the step
                // navigation above.
                AppButton(
                    enabled = generateEnabled,
                    text = "Generate",
                    onClick = {
                        generateEnabled = false
                        onLoad()
                    }
                )

                // Hammer is always enabled and calls onDeclareZero, the same callback used for
                // skip in the step navigation. It also disables Generate until hasChanges changes.
                AppButton(
                    variant = AppButtonVariant.TERTIARY,
                    text = "Hammer!",
                    onClick = {
                        generateEnabled = false
                        onDeclareZero()
                    }
                )
            }
        }
    }
}

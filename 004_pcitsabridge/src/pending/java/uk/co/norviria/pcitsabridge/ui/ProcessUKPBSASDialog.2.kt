package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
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
import uk.co.norviria.pcitsabridge.data.UKPBSASProcessData
import uk.co.norviria.pcitsabridge.data.UKPBSAdjustments
import uk.co.norviria.pcitsabridge.model.DataStructValueType
import uk.co.norviria.pcitsabridge.model.SubmissionProgress
import uk.co.norviria.util.PeriodUtil

@Composable
fun UKPBSASContent(
    ukpBSASProcessData: UKPBSASProcessData?,
    displayType: String,
    newUKPBSAdjustments: UKPBSAdjustments?,
    submissionProgress: SubmissionProgress,
    hasChanges: Boolean,
    scrollState: ScrollState,
    displayControl: DisplayControl,
    onDisplayTypeChange: (String) -> Unit,
    onDisplayControlChange: (DisplayControl) -> Unit,
    onLoad: () -> Unit,
    onDeclareZero: () -> Unit
) {
    // True only when the adjusted timestamp is present and non-empty. A missing summary or missing
    // metadata counts as not adjusted, so the Load and Declare Zero buttons stay available.
    val hasBeenAdjusted =
        !ukpBSASProcessData?.ukpBSAdjustableSummary?.metadata?.adjustedDateTime.isNullOrEmpty()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .then(
                if (displayControl.isPrint) {
                    // Print output gets extra page margins on top of the normal 16dp padding.
                    Modifier.padding(start = 64.dp, top = 64.dp, end = 32.dp)
                } else {
                    Modifier
                }
            )
    ) {
        // In print mode the summary header is only shown on the adjustments view
        if (displayType == "adjustments" || !displayControl.isPrint) {
            Text(
                "UK Property Business Source Adjustable Summary",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.primary
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(
                    modifier = Modifier.padding(16.dp).widthIn(max = 400.dp)
                ) {
                    // The outer let returns the inner let's result. A summary with null metadata
                    // therefore also falls through to the waiting message, not only a null
                    // summary.
                    ukpBSASProcessData?.ukpBSAdjustableSummary?.let { ukpBSAS ->
                        ukpBSAS.metadata?.let { metadata ->
                            LabelledValue("Tax Year", metadata.taxYear)
                            LabelledValue("Status", metadata.summaryStatus)
                            LabelledValue("Requested", PeriodUtil.date(metadata.requestedDateTime))
                            LabelledValue("Adjusted", PeriodUtil.date(metadata.adjustedDateTime))
                        }
                    } ?: run {
                        Text("Waiting for UKP Business Source Adjustable Summary data")
                    }
                }
                // The actions are offered only before adjustment and never in print output.
                if (!hasBeenAdjusted && !displayControl.isPrint) {
                    // One flag is shared by both buttons, so clicking either disables both, which
                    // prevents a second request. Nothing here re-enables them. The flag lives only
                    // while this block stays composed, so it resets to true if the block leaves
                    // and re-enters composition.
                    var generateEnabled by remember { mutableStateOf(true) }
                    Spacer(modifier = Modifier.width(32.dp))
                    Button(
                        onClick = {
                            generateEnabled = false
                            onLoad()
                        },
                        enabled = generateEnabled
                    ) {
                        Text("Load AS")
                    }
                    Spacer(modifier = Modifier.width(32.dp))
                    Button(
                        onClick = {
                            generateEnabled = false
                            onDeclareZero()
                        },
                        enabled = generateEnabled
                    ) {
                        Text("Declare Zero")
                    }
                }
            }
            HorizontalDivider()
        }

        // With neither a stored summary nor edited adjustments, only the header is drawn. In print
        // mode on the calculations view, the header is also skipped, so nothing is drawn at all.
        if (ukpBSASProcessData?.ukpBSAdjustableSummary == null && newUKPBSAdjustments == null) {
            return
        }

        val ukpBSAS = ukpBSASProcessData?.ukpBSAdjustableSummary

        // Any display type other than "adjustments" selects the calculations tab and view.
        val selectedTabIndex = if (displayType == "adjustments") 0 else 1
        // The tab label switches to "Adjusted" once an adjusted calculation exists. The same test
        // drives the value column title below.
        val title = if (ukpBSAS?.adjustedSummaryCalculation == null) {
            "Adjustable Summary Calculation"
        } else {
            "Adjusted Summary Calculation"
        }
        if (!displayControl.isPrint) {
            PrimaryTabRow(selectedTabIndex = selectedTabIndex) {
                Tab(
                    selected = selectedTabIndex == 0,
                    onClick = { onDisplayTypeChange("adjustments") },
                    text = {
                        Text(text = "Adjustments")
                    }
                )
                Tab(
                    selected = selectedTabIndex == 1,
                    onClick = { onDisplayTypeChange("calculations") },
                    text = {
                        Text(text = title)
                    }
                )
            }
            Spacer(modifier = Modifier.height(32.dp))
        } else {
            // Tabs are replaced by a plain heading when printing
            Row(modifier = Modifier.padding(vertical = 16.dp)) {
                if (displayType == "adjustments") {
                    Text(
                        "Adjustments",
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.SemiBold,
                        color = MaterialTheme.colorScheme.primary
                    )
                } else {
                    Text(
                        title,
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.SemiBold,
                        color = MaterialTheme.colorScheme.primary
                    )
                }
            }
        }

        if (displayType == "adjustments") {
            DataTitleChipButtonsRow(
                listOf("Description", "Value", "Reference"),
                displayControl,
                onDisplayControlChange
            )
            Row {
                // Weight 1f fills the row but leaves room for the fixed-width scrollbar beside it.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 16.dp)
                        .verticalScroll(scrollState)
                ) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(16.dp)
                    ) {
                        // Edited adjustments carry the UK property block under "ukProperty"
                        val newAdjustments = newUKPBSAdjustments?.let {
                            (it.getDataValue("ukProperty") as? DataStructValueType)?.value?.let { ds ->
                                UKPBSAdjustments(ds)
                            }
                        }

                        // Edited adjustments take precedence over the stored ones. If the edits
                        // lack a "ukProperty" struct, the stored summary's adjustments are shown
                        // instead.
                        AdjustmentsSection(
                            adjustments = newAdjustments ?: ukpBSAS?.adjustments,
                            displayControl = displayControl
                        )

                        // Submission progress is shown only when there are unsaved edits.
                        if (hasChanges) {
                            ResultSection(submissionProgress)
                        }
                    }
                }
                // Both views use the same scroll state, so the scroll position carries over when
                // switching tabs.
                VerticalScrollbar(
                    adapter = rememberScrollbarAdapter(scrollState),
                    modifier = Modifier.width(16.dp).fillMaxHeight()
                )
            }
        } else {
            // Once an adjusted calculation exists, each row shows the adjustable value beside the
            // adjusted one. The header names both columns to match.
            val valueTitle =
                if (ukpBSAS?.adjustedSummaryCalculation == null) {
                    "Value"
                } else {
                    "Old Value -> New Value"
                }
            DataTitleChipButtonsRow(
                listOf("Description", valueTitle, "Reference"),
                displayControl,
                onDisplayControlChange
            )
            Row {
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 16.dp)
                        .verticalScroll(scrollState)
                ) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(16.dp)
                    ) {
                        // Both calculations are passed even when the adjusted one is null. The
                        // section then shows only the adjustable values.
                        AdjustableSummarySection(
                            ukpBSAS?.adjustableSummaryCalculation,
                            ukpBSAS?.adjustedSummaryCalculation,
                            displayControl
                        )
                    }
                }
                VerticalScrollbar(
                    adapter = rememberScrollbarAdapter(scrollState),
                    modifier = Modifier.width(16.dp).fillMaxHeight()
                )
            }
        }
    }
}

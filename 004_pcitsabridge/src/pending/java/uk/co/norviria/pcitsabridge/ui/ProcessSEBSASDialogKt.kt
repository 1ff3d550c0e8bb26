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
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import uk.co.norviria.pcitsabridge.data.SEBSASProcessData
import uk.co.norviria.pcitsabridge.data.SEBSAdjustments
import uk.co.norviria.pcitsabridge.model.SubmissionProgress
import uk.co.norviria.util.PeriodUtil

/**
 * Shows the adjustable summary header, then either the adjustments or the summary calculation,
 * chosen by displayType. Only the exact value "adjustments" selects the adjustments view; any
 * other value shows the summary. In print mode the summary displayType may carry a page number
 * after a space, such as "summary 2".
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SEBSASContent(
    bsSEBSASProcessData: SEBSASProcessData?,
    displayType: String,
    newSEBSAdjustments: SEBSAdjustments?,
    submissionProgress: SubmissionProgress,
    hasChanges: Boolean,
    scrollState: ScrollState,
    displayControl: DisplayControl,
    onDisplayTypeChange: (String) -> Unit,
    onDisplayControlChange: (DisplayControl) -> Unit,
    onLoad: () -> Unit,  // Callback for load request
    onDeclareZero: () -> Unit
) {
    // This is null until data has been loaded, so every read below is null-safe.
    val adjustableSummary = bsSEBSASProcessData?.seBSAdjustableSummary
    // Check whether the summary has been adjusted
    val hasBeenAdjusted = adjustableSummary?.metadata?.adjustedDateTime?.isNotEmpty() == true

    // Display data when available
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .then(
                if (displayControl.isPrint()) Modifier.padding(
                    start = 64.dp,
                    top = 64.dp,
                    end = 32.dp
                ) else Modifier
            )
    ) {

        // In print mode the header appears only on the adjustments page, so it is not repeated on
        // each summary page. On screen it is always shown.
        if (displayType == "adjustments" || !displayControl.isPrint()) {
            // Title
            Text(
                text = "Self-Employment Business Source Adjustable Summary",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.primary
            )

            // Metadata and, while not yet adjusted, the Load and Declare Zero buttons
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Metadata column
                Column(
                    modifier = Modifier
                        .padding(16.dp)
                        .widthIn(max = 400.dp)
                ) {
                    // Pairs the summary with its metadata so both are non-null inside the branch.
                    // A summary without metadata still shows the waiting text.
                    val currentAdjustableSummary = adjustableSummary?.let { summary ->
                        summary.metadata?.let { metadata -> summary to metadata }
                    }

                    if (currentAdjustableSummary != null) {
                        val (summary, metadata) = currentAdjustableSummary

                        // Business Name with null/empty check
                        val businessName = summary.inputs?.businessName
                        // The literal text "null" is treated like a missing name, so it never
                        // appears as a business name.
                        if (!businessName.isNullOrBlank() && businessName != "null") {
                            LabelledValue("Business Name", businessName)
                        }

                        // Tax Year
                        LabelledValue("Tax Year", metadata.taxYear)

                        // Status
                        LabelledValue("Status", metadata.summaryStatus)

                        // Dates formatted
                        LabelledValue("Requested", PeriodUtil.date(metadata.requestedDateTime))
                        LabelledValue("Adjusted", PeriodUtil.date(metadata.adjustedDateTime))
                    } else {
                        Text("Waiting for SE Business Source Adjustable Summary data")
                    }
                }

                // Show Load and Declare Zero buttons only if summary not yet generated/adjusted
                // and not in print mode
                if (!hasBeenAdjusted && !displayControl.isPrint()) {
                    // Button enable/disable state management
                    val generateEnabled =
                        remember { mutableStateOf(true) }  // Start with buttons enabled

                    Spacer(Modifier.width(32.dp))

                    Button(
                        onClick = remember(onLoad) {
                            {
                                // Both buttons share generateEnabled, so one click on either
                                // disables both. The check also ignores a second click that
                                // arrives before recomposition has disabled the button.
                                if (generateEnabled.value) {
                                    onLoad()
                                    generateEnabled.value = false
                                }
                            }
                        },
                        enabled = generateEnabled.value
                    ) { Text("Load") }

                    Spacer(Modifier.width(32.dp))

                    Button(
                        onClick = remember(onDeclareZero) {
                            {
                                // Shares the same guard as Load, so Declare Zero cannot run after
                                // Load has been pressed, and the reverse.
                                if (generateEnabled.value) {
                                    onDeclareZero()
                                    generateEnabled.value = false
                                }
                            }
                        },
                        enabled = generateEnabled.value
                    ) { Text("Declare Zero") }
                }
            }

            HorizontalDivider()

        }

        // Tabs and content appear only once there is a loaded summary or locally built
        // adjustments. Before that only the header is shown.
        if (adjustableSummary != null || newSEBSAdjustments != null) {

            // Any displayType other than "adjustments", including a paged value like "summary 2",
            // selects the summary tab.
            val selectedTabIndex = if (displayType == "adjustments") 0 else 1
            // The label switches to "Adjusted" once an adjusted calculation exists.
            val title = if (adjustableSummary?.adjustedSummaryCalculation == null)
                "Adjustable Summary Calculation" else "Adjusted Summary Calculation"

            // Tabs are interactive, so print mode uses a plain heading for the current page
            // instead.
            if (!displayControl.isPrint()) {
                PrimaryTabRow(
                    selectedTabIndex = selectedTabIndex,
                ) {
                    Tab(
                        selected = selectedTabIndex == 0,
                        onClick = { onDisplayTypeChange("adjustments") },
                        text = { Text("Adjustments") })

                    Tab(
                        selected = selectedTabIndex == 1,
                        onClick = { onDisplayTypeChange("summary") },
                        text = { Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis) })
                }

                Spacer(Modifier.height(32.dp))
            } else {
                Row(
                    modifier = Modifier.padding(vertical = 16.dp),
                    horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top
                ) {
                    if (displayType == "adjustments")
                        Text(
                            text = "Adjustments",
                            style = MaterialTheme.typography.titleLarge,
                            fontWeight = FontWeight.SemiBold,
                            color = MaterialTheme.colorScheme.primary
                        )
                    else
                        Text(
                            text = title,
                            style = MaterialTheme.typography.titleLarge,
                            fontWeight = FontWeight.SemiBold,
                            color = MaterialTheme.colorScheme.primary
                        )
                }
            }

            if (displayType == "adjustments") {
                val titleList = listOf("Description", "Value", "Reference")

                DataTitleChipButtonsRow(titleList, displayControl, onDisplayControlChange)

                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {

                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .padding(
                                start = 16.dp,
                                top = 0.dp,
                                end = 16.dp,
                                bottom = 16.dp
                            )
                            .verticalScroll(scrollState),
                    ) {
                        Column(
                            verticalArrangement = Arrangement.spacedBy(16.dp)
                        ) {

                            // Use new adjustments if available, otherwise use existing ones
                            val adjustmentsToShow =
                                newSEBSAdjustments ?: adjustableSummary?.adjustments
                            AdjustmentsSection(adjustmentsToShow, displayControl)

                            // Show results section only when there are changes
                            if (hasChanges) {
                                ResultSection(submissionProgress)
                            }
                        }
                    }
                    // The scrollbar and the column share one scrollState, and both tabs reuse it,
                    // so the scroll position carries over when switching tabs.
                    VerticalScrollbar(
                        modifier = Modifier
                            .width(16.dp)
                            .fillMaxHeight(),
                        adapter = rememberScrollbarAdapter(scrollState)
                    )

                }
            } else {
                // Print pages use displayType values such as "summary 2", which gives page 2. With
                // no space, substringAfter returns the whole string, toIntOrNull gives null, and
                // the page falls back to 1. Outside print mode the page is always 0.
                val printPageNum = if (displayControl.isPrint()) {
                    displayType.substringAfter(" ").toIntOrNull() ?: 1
                } else {
                    0
                }
                // When an adjusted calculation exists, each row shows the old and new values, so
                // the column header names both.
                val valueTitle =
                    if (adjustableSummary?.adjustedSummaryCalculation == null) "Value" else "Old Value -> New Value"
                val titleList = listOf("Description", valueTitle, "Reference")

                DataTitleChipButtonsRow(titleList, displayControl, onDisplayControlChange)

                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .padding(
                                start = 16.dp,
                                top = 0.dp,
                                end = 16.dp,
                                bottom = 16.dp
                            )
                            .verticalScroll(scrollState),
                    ) {
                        Column(
                            verticalArrangement = Arrangement.spacedBy(16.dp)
                        ) {

                            // Passes both calculations, which lets the section show old and new
                            // values side by side. The adjusted calculation is null until
                            // adjustments have been applied.
                            AdjustableSummarySection(
                                adjustableSummary?.adjustableSummaryCalculation,
                                adjustableSummary?.adjustedSummaryCalculation,
                                displayControl,
                                printPageNum
                            )
                        }
                    }

                    VerticalScrollbar(
                        modifier = Modifier
                            .width(16.dp)
                            .fillMaxHeight(),
                        adapter = rememberScrollbarAdapter(scrollState)
                    )
                }
            }
        }
    }
}

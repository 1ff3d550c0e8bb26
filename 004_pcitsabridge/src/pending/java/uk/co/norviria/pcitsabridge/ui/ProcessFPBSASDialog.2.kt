package uk.co.norviria.pcitsabridge.ui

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
import androidx.compose.foundation.ScrollState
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
import uk.co.norviria.pcitsabridge.data.FPBSASProcessData
import uk.co.norviria.pcitsabridge.data.FPBSAdjustments
import uk.co.norviria.pcitsabridge.data.ForeignPropertyDetail
import uk.co.norviria.pcitsabridge.model.SubmissionProgress
import uk.co.norviria.util.PeriodUtil

/**
 * Renders the adjustable summary header with its load and declare-zero actions, then either the
 * adjustments view or the summary calculation view. A displayType of "adjustments" picks the
 * first; any other value picks the second.
 */
@Composable
fun FPBSASContent(
    fpBSASProcessData: FPBSASProcessData?,
    displayType: String,
    newFPBSAdjustments: FPBSAdjustments?,
    submissionProgress: SubmissionProgress,
    hasChanges: Boolean,
    scrollState: ScrollState,
    displayControl: DisplayControl,
    onDisplayTypeChange: (String) -> Unit,
    onDisplayControlChange: (DisplayControl) -> Unit,
    onLoad: () -> Unit,
    onDeclareZero: () -> Unit,
) {
    val adjustedDateTime = fpBSASProcessData?.fpBSAdjustableSummary?.metadata?.adjustedDateTime
    // A null or empty adjustedDateTime both count as not yet adjusted, so the load and
    // declare-zero buttons stay available.
    val hasBeenAdjusted = !adjustedDateTime.isNullOrEmpty()

    // Print mode adds wider top and side margins on top of the base 16dp padding.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .then(
                if (displayControl.isPrint()) Modifier.padding(
                    top = 64.dp,
                    start = 64.dp,
                    end = 32.dp,
                ) else Modifier
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // On screen the header always shows. In print it only heads the adjustments view, so a
        // printed summary page starts straight at its calculation.
        if (displayType == "adjustments" || !displayControl.isPrint()) {
            Text(
                text = "Foreign Property Business Source Adjustable Summary",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold
            )

            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(
                    modifier = Modifier.padding(16.dp).widthIn(max = 400.dp)
                ) {
                    val metadata = fpBSASProcessData?.fpBSAdjustableSummary?.metadata
                    if (metadata == null) {
                        Text("Waiting for FP Business Source Adjustable Summary data")
                    } else {
                        LabelledValue("Tax Year", metadata.taxYear)
                        LabelledValue("Status", metadata.summaryStatus)
                        LabelledValue("Requested", PeriodUtil.date(metadata.requestedDateTime))
                        LabelledValue("Adjusted", PeriodUtil.date(metadata.adjustedDateTime))
                    }
                }
                // The buttons are never shown in print or once the summary has been adjusted. The
                // remembered flag lives only while this block is composed, so leaving and
                // re-entering it (e.g. toggling print) enables the buttons again.
                if (!hasBeenAdjusted && !displayControl.isPrint()) {
                    // Both buttons are disabled once either has been clicked
                    var generateEnabled by remember { mutableStateOf(true) }
                    Spacer(modifier = Modifier.width(32.dp))
                    Button(
                        onClick = {
                            generateEnabled = false
                            onLoad()
                        },
                        enabled = generateEnabled
                    ) { Text("Load FP Business Source Adjustable Summary") }
                    Spacer(modifier = Modifier.width(32.dp))
                    Button(
                        onClick = {
                            generateEnabled = false
                            onDeclareZero()
                        },
                        enabled = generateEnabled
                    ) { Text("Declare Zero Adjustments") }
                }
            }
            HorizontalDivider()
        }

        val fpBSAS = fpBSASProcessData?.fpBSAdjustableSummary
        // Either source is enough to show the tabs, so locally edited adjustments can be displayed
        // before any summary has arrived.
        if (fpBSAS != null || newFPBSAdjustments != null) {
            val selectedTabIndex = if (displayType == "adjustments") {
                0
            } else {
                1
            }

            // The second tab is named after whichever calculation will be shown, switching once an
            // adjusted calculation exists.
            val title =
                if (fpBSAS?.adjustedSummaryCalculation == null) "Adjustable Summary Calculation" else "Adjusted Summary Calculation"

            // Tabs are not clickable on paper, so print replaces the tab row with a single heading
            // for the current view.
            if (displayControl.isPrint()) {
                Row(
                    modifier = Modifier.padding(vertical = 16.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    if (displayType == "adjustments") {
                        Text("Adjustments",
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.titleLarge,
                            fontWeight = FontWeight.SemiBold
                        )
                    } else {
                        Text(title,
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.titleLarge,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
            } else {
                PrimaryTabRow(selectedTabIndex = selectedTabIndex) {
                    Tab(
                        selected = selectedTabIndex == 0,
                        onClick = { onDisplayTypeChange("adjustments") },
                        text = { Text("Adjustments") },
                    )
                    Tab(
                        selected = selectedTabIndex == 1,
                        onClick = { onDisplayTypeChange("summaries") },
                        text = { Text(title) },
                    )
                }
                Spacer(Modifier.height(32.dp))
            }

            // Title Row
            if (displayType == "adjustments") {
                val titles = listOf("Description", "Value", "Reference")
                DataTitleChipButtonsRow(titles, displayControl, onDisplayControlChange)

                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // The weight lets the content take the remaining width while the scrollbar
                    // keeps its fixed 16dp. Both views share the caller's scrollState, so the
                    // scroll position carries over when switching tabs.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .padding(start = 16.dp, top = 0.dp, bottom = 16.dp, end = 16.dp)
                            .verticalScroll(scrollState)
                    ) {
                        Column(
                            verticalArrangement = Arrangement.spacedBy(16.dp)
                        ) {
                            // New, unsubmitted adjustments take precedence over those stored on
                            // the summary. Both may be null, which AdjustmentsSection receives as
                            // is.
                            val adjustments = newFPBSAdjustments ?: fpBSAS?.adjustments
                            // Missing property details become an empty list, so the section never
                            // receives null details.
                            val fPropertyDetails: List<ForeignPropertyDetail> = fpBSASProcessData?.fPropertyDetails?: emptyList()
                            AdjustmentsSection(adjustments, fPropertyDetails, displayControl)
                            // The submission result is only shown once there are changes to
                            // submit.
                            if (hasChanges) {
                                ResultSection(submissionProgress)
                            }
                        }
                    }

                    VerticalScrollbar(
                        modifier = Modifier
                            .width(16.dp)
                            .fillMaxHeight(),
                        adapter = rememberScrollbarAdapter(scrollState),
                    )
                }
            } else {
                // With an adjusted calculation present, each row shows the adjustable value beside
                // the adjusted one, so the header reads as a transition.
                val valueTitle =
                    if (fpBSAS?.adjustedSummaryCalculation == null) "Value" else "Old Value -> New Value"
                val titles = listOf("Description", valueTitle, "Reference")
                DataTitleChipButtonsRow(titles, displayControl, onDisplayControlChange)

                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .padding(start = 16.dp, top = 0.dp, bottom = 16.dp, end = 16.dp)
                            .verticalScroll(scrollState)
                    ) {
                        Column(
                            verticalArrangement = Arrangement.spacedBy(16.dp)
                        ) {
                            // Either calculation may be null. The adjusted one is null until an
                            // adjustment has been made.
                            val calculation = fpBSAS?.adjustableSummaryCalculation
                            val calculation1 = fpBSAS?.adjustedSummaryCalculation
                            val fPropertyDetails: List<ForeignPropertyDetail> = fpBSASProcessData?.fPropertyDetails?: emptyList()
                            AdjustableSummarySection(calculation, calculation1, fPropertyDetails, displayControl)
                        }
                    }
                }

                VerticalScrollbar(
                    modifier = Modifier
                        .width(16.dp)
                        .fillMaxHeight(),
                    adapter = rememberScrollbarAdapter(scrollState),
                )
            }
        }
    }
}

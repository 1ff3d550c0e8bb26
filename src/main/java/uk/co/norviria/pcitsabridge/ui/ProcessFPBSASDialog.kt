/*
 * Builds a Compose dialog for a foreign property business source adjustable summary. The user can
 * load the summary or declare zero adjustments, switch between an adjustments tab and a summary
 * calculation tab, submit new adjustments and print. ProcessFPBSASDialog holds the state (tab
 * choice, display control, scroll position and the confirm-dismiss flag) and passes it down to
 * dialogContent, which renders FPBSASContent and writes tab and display changes back into that
 * state. Printing renders FPBSASContent again with isPrint set and no-op callbacks, once per pair
 * of properties plus one summary page. Closing goes through dismissOrConfirm, which may raise the
 * confirmation AlertDialog instead of closing.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.unit.dp
import uk.co.norviria.pcitsabridge.model.dataEntries
import uk.co.norviria.pcitsabridge.data.FPBSASProcessData
import uk.co.norviria.pcitsabridge.data.FPBSAdjustments
import uk.co.norviria.pcitsabridge.data.print.PrintUtil
import uk.co.norviria.pcitsabridge.model.SubmissionProgress
import uk.co.norviria.pcitsabridge.util.Util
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import uk.co.norviria.pcitsabridge.data.ForeignPropertyDetail
import uk.co.norviria.util.PeriodUtil
import SelbeVan.DataType
import SelbeVan.MapType
import SelbeVan.ValueMap
import java.util.AbstractMap
import uk.co.norviria.pcitsabridge.data.FPBSAdjustableSummary
import uk.co.norviria.pcitsabridge.data.SCRData
import uk.co.norviria.pcitsabridge.data.getScrDataList
import uk.co.norviria.pcitsabridge.model.IDataValueType
import uk.co.norviria.pcitsabridge.model.StringDataValueType
import uk.co.norviria.pcitsabridge.data.ForeignPropertyElement
import uk.co.norviria.pcitsabridge.model.matches

// Dialog for processing a foreign property business source adjustable summary: it holds the
// dialog state, its dismiss and submit handlers, and builds the images used for printing.
@Composable
fun ProcessFPBSASDialog(
  fpBSASProcessData: FPBSASProcessData?,
  isTestMode: Boolean,
  isAgent: Boolean,
  newFPBSAdjustments: FPBSAdjustments?,
  submissionProgress: SubmissionProgress,
  onPrint: (List<java.awt.image.BufferedImage>) -> Unit,
  onLoad: () -> Unit,
  onDeclareZero: () -> Unit,
  onSubmit: (FPBSAdjustments) -> Unit,
  onDismiss: () -> Unit,
) {
  // Shared by the screen and every printed page; print pages only read it and copy it with isPrint
  // set, so printing leaves the on-screen value unchanged.
  val displayControl = remember { mutableStateOf(DisplayControl(false, false)) }
  // Any non-null set of new adjustments counts as a change; its contents are not compared with the
  // stored adjustments.
  val hasChanges = newFPBSAdjustments != null
  val showConfirmDismiss = remember { mutableStateOf(false) }
  // Only these two progress states count as not yet submitted, so every other state disables the
  // Submit button and skips the discard confirmation.
  val nothingSubmitted = (submissionProgress is SubmissionProgress.Pending || submissionProgress is SubmissionProgress.UserWait)
  // Holds "adjustments" or "summaries"; FPBSASContent treats any value other than "adjustments" as
  // the summary tab.
  val displayType = remember { mutableStateOf("adjustments") }
  // One scroll state serves both tabs and the printed pages, so a scroll position carries over
  // when the tab changes.
  val scrollState = rememberScrollState()
  val scope = rememberCoroutineScope()
  // Keyed on its inputs so the handler is rebuilt whenever hasChanges or nothingSubmitted changes;
  // a handler remembered without keys would keep testing the first values it saw.
  val onDlgDismiss = remember(hasChanges, nothingSubmitted, onDismiss) { { dismissOrConfirm(hasChanges, nothingSubmitted, onDismiss, showConfirmDismiss) } }
  AppDialog(
    title = "Process Foreign Property Business Source Adjustable Summary",
    width = 1200.dp,
    height = 1000.dp,
    onDismiss = onDlgDismiss,
    controlRow = generateSubmitButtonRow(
      Util.getSubmissionConfirmationMessage(isAgent, isTestMode),
      submitEnabled = nothingSubmitted && hasChanges,
      onPrint = remember(onPrint, fpBSASProcessData, newFPBSAdjustments, submissionProgress, hasChanges, scrollState) { {
      // Adjustment pages come first and the summary page last. For example, 5 property details
      // give chunks of 2, 2 and 1, so 3 adjustment images plus 1 summary image, 4 in all. When the
      // process data is null, only the summary image is added.
      var images = mutableListOf<java.awt.image.BufferedImage>()
      // Property details are rendered two per image
      fpBSASProcessData?.fPropertyDetails?.chunked(2)?.forEach { fpDetails ->
        images.add(PrintUtil.generateImage { PrintedAdjustmentsPage(fpBSASProcessData, fpDetails, newFPBSAdjustments, submissionProgress, hasChanges, scrollState, displayControl) })
      }
      // Gets the full process data rather than a chunk, because the summary calculation is not
      // split by property.
      images.add(PrintUtil.generateImage { PrintedSummaryPage(fpBSASProcessData, newFPBSAdjustments, submissionProgress, hasChanges, scrollState, displayControl) })
      // The whole list is built before the callback runs, so onPrint is called once per print with
      // every page.
      onPrint(images)
    } },
      onSubmit = remember(scope, scrollState, newFPBSAdjustments, onSubmit) { { onSubmitAdjustments(scope, newFPBSAdjustments, scrollState, onSubmit) } },
      onDismiss = onDlgDismiss
    )
  ) { dialogContent(fpBSASProcessData, newFPBSAdjustments, submissionProgress, hasChanges, scrollState, onLoad, onDeclareZero, displayType, displayControl, showConfirmDismiss, onDismiss) }
}

/**
 * Renders both the live dialog body and the printed pages, with displayControl.isPrint choosing
 * between them. In print mode the header block appears only on the adjustments page, the tab row
 * becomes a plain heading, and the Load and Declare Zero buttons are hidden. Tab changes and
 * display-control changes go out through the two callbacks, so this function keeps no tab state of
 * its own.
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
    // A null or empty adjustedDateTime counts as not adjusted, and that is the only case in which
    // the Load and Declare Zero buttons are offered.
    val hasBeenAdjusted = !adjustedDateTime.isNullOrEmpty()

    // In print mode the extra page margins are added on top of the 16dp padding that applies in
    // both modes.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .then(
                if (displayControl.isPrint) Modifier.padding(
                    top = 64.dp,
                    start = 64.dp,
                    end = 32.dp,
                ) else Modifier
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // On screen the header is always shown. In print it appears only on adjustment pages, so
        // the printed summary page starts straight at its heading.
        if (displayType == "adjustments" || !displayControl.isPrint) {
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
                    // Metadata stays null until a summary has been loaded, so this placeholder
                    // shows in its place.
                    if (metadata == null) {
                        Text("Waiting for FP Business Source Adjustable Summary data")
                    } else {
                        LabelledValue("Tax Year", metadata.taxYear)
                        LabelledValue("Status", metadata.summaryStatus)
                        LabelledValue("Requested", PeriodUtil.date(metadata.requestedDateTime))
                        LabelledValue("Adjusted", PeriodUtil.date(metadata.adjustedDateTime))
                    }
                }
                // The buttons are hidden once a summary has an adjustedDateTime, and they never
                // appear on printed pages.
                if (!hasBeenAdjusted && !displayControl.isPrint) {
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
        // The tab section appears as soon as either a stored summary or locally made adjustments
        // exist, so new adjustments can be viewed before any summary is loaded.
        if (fpBSAS != null || newFPBSAdjustments != null) {
            // Any displayType other than "adjustments" selects index 1, the summary tab.
            val selectedTabIndex = if (displayType == "adjustments") {
                0
            } else {
                1
            }

            // The label changes to "Adjusted" only once the summary carries an adjusted
            // calculation; this same value is used as the tab text and as the printed heading.
            val title =
                if (fpBSAS?.adjustedSummaryCalculation == null) "Adjustable Summary Calculation" else "Adjusted Summary Calculation"

            if (displayControl.isPrint) {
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
                // Clicking a tab only reports the new type upward; the selection changes when the
                // caller stores that type and this content recomposes.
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
                // Gets the column titles along with the current display control and the callback
                // that reports changes to it.
                DataTitleChipButtonsRow(titles, displayControl, onDisplayControlChange)

                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // weight(1f) gives the scrolling column all the width the scrollbar leaves.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .padding(start = 16.dp, top = 0.dp, bottom = 16.dp, end = 16.dp)
                            .verticalScroll(scrollState)
                    ) {
                        Column(
                            verticalArrangement = Arrangement.spacedBy(16.dp)
                        ) {
                            // Locally made adjustments take precedence over those stored in the
                            // summary, so what is about to be submitted is what is shown.
                            val adjustments = newFPBSAdjustments ?: fpBSAS?.adjustments
                            val fPropertyDetails: List<ForeignPropertyDetail> = fpBSASProcessData?.fPropertyDetails?: emptyList()
                            AdjustmentsSection(adjustments, fPropertyDetails, displayControl)
                            // The submission result is shown only when there are new adjustments,
                            // because submissionProgress describes their submission.
                            if (hasChanges) {
                                ResultSection(submissionProgress)
                            }
                        }
                    }

                    // Driven by the same scrollState as the column, so the bar and the content
                    // stay in step.
                    VerticalScrollbar(
                        modifier = Modifier
                            .width(16.dp)
                            .fillMaxHeight(),
                        adapter = rememberScrollbarAdapter(scrollState),
                    )
                }
            } else {
                // When an adjusted calculation exists, each row shows the old value next to the
                // new one, and the column heading says so.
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
                            // Either calculation may be null; AdjustableSummarySection then builds
                            // its rows from whichever side is present.
                            val calculation = fpBSAS?.adjustableSummaryCalculation
                            val adjustedCalculation = fpBSAS?.adjustedSummaryCalculation
                            val fPropertyDetails: List<ForeignPropertyDetail> = fpBSASProcessData?.fPropertyDetails?: emptyList()
                            AdjustableSummarySection(calculation, adjustedCalculation, fPropertyDetails, displayControl)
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

// Shows the adjustable or adjusted summary title and its source comparison rows,
// with property ids replaced by the matching property names.
@Composable
private fun AdjustableSummarySection(
    adjustable: FPBSAdjustableSummary.AdjustableSummaryCalculation?,
    adjusted: FPBSAdjustableSummary.AdjustedSummaryCalculation?,
    fpDetails: List<ForeignPropertyDetail>,
    displayControl: DisplayControl
) {
    // Shows the adjusted heading whenever an adjusted calculation is passed, even if the
    // adjustable one is missing.
    Text(
        text = if (adjusted == null) "Adjustable Summary Calculation" else "Adjusted Summary Calculation",
        style = MaterialTheme.typography.titleLarge,
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.SemiBold
    )

    // Printing and screen display filter the data entries differently
    val entryFilter = if (displayControl.isPrint) {
        // In print mode an entry is dropped only when its key is a ValueMap whose name contains
        // "-Col" and its value prints as empty. For example, a key named "x-Col1" with an empty
        // value is dropped, while a label key with an empty value is kept.
        remember {
            { dse: Map.Entry<*, *> ->
                val mapValue = (dse.key as? ValueMap)
                // A key that is not a ValueMap at all is also treated as a label and kept.
                val probablyLabel = mapValue == null || !mapValue.name.contains("-Col")
                val dvt = dse.value as? IDataValueType
                // Emptiness is judged by the value's toString(); a value that is not an
                // IDataValueType never counts as empty.
                val isEmpty = dvt != null && dvt.toString() == ""
                probablyLabel || !isEmpty
            }
        }
    } else {
        // On screen every entry whose value prints as empty is dropped, labels included, while
        // entries whose value is not an IDataValueType are kept.
        remember<(Map.Entry<*, *>) -> Boolean> {
            {
                val dvt = it.value as? IDataValueType
                dvt == null || dvt.toString() != ""
            }
        }
    }
    // Each side stays null when its calculation is null, instead of becoming an empty set.
    val dse = adjustable?.dataEntries?.filter(entryFilter)?.toSet()
    val dse2 = adjusted?.dataEntries?.filter(entryFilter)?.toSet()

    Column(
        modifier = Modifier.padding(start = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The row list is copied into a mutable list so that property id rows can be replaced in
        // place below.
        val sds = getScrDataList(dse, dse2, 0).toMutableList()
        // Row indexes paired with their property id entries
        val pidsDse = sds.mapIndexedNotNull { index, it ->
            it.anyExactMatch("propertyId").let { entry ->
                if (entry != null) index to entry
                else null
            }
        }

        // Each id row is looked up by comparing the id value's toString() with propertyId. An id
        // with a null value or no matching property detail keeps its raw row.
        pidsDse.forEach { (index, dse) ->
            val value = dse.value
            if (value != null) {
                val detail = fpDetails.find { it.propertyId == value.toString() }
                if (detail != null) {
                    // Replace in place by index so row order is kept. Clearing rhsDse stops the
                    // adjusted side showing the raw id. The cell reference and path carry over
                    // from the id value.
                    sds[index] = sds[index].copy(
                        lhsDse = AbstractMap.SimpleEntry(
                            ValueMap(
                                name = "propertyName",
                                map_type = MapType.LABEL,
                                data_type = DataType.STRING
                            ),
                            StringDataValueType(value = detail.propertyName, cellReference = value.cellReference, path = value.path)
                        ),
                        rhsDse = null
                    )
                }
            }
        }

        // Receives the rows in their original order, with the matched ids now shown as property
        // names.
        SourceComparisonRows(sds, displayControl)
    }
}

/**
 * Picks one of three layouts: nothing to show, a single zero-adjustments entry, or per-property
 * sections. A zero adjustment takes precedence even if property details exist, because that case
 * is tested before the property list.
 */
@Composable
private fun AdjustmentsSection(adjustments: FPBSAdjustments?, fpDetails: List<ForeignPropertyDetail>, displayControl: DisplayControl) {

    Text("Adjustments", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.primary)
    Column(modifier = Modifier.padding(start = 16.dp)) {

        when {
            adjustments == null -> {  // No adjustments
                Text("No adjustments have been made")
            } // End of no adjustments
            adjustments.zeroAdjustments -> { // Zero adjustments taken from adjustments
                // Shows only the zeroAdjustments entry, as a one-item list, or nothing at all when
                // the adjustments have no such entry.
                SourceComparisonRows(entries = adjustments.getDataEntry("zeroAdjustments")?.let { listOf(it) } ?: emptyList(), newEntries = null, displayControl = displayControl )
            } // End of zero adjustments
            else -> { // There are property adjustments

                // An empty property list gets a message instead of a blank area.
                when (adjustments.propertyLevelDetailList.isEmpty()) { // No property adjustments
                    true ->  {
                        Text("No property adjustments have been made")
                    } // end of No property adjustments
                    false -> { // There are property adjustments

                        // Only properties that have a matching detail entry are shown
                        adjustments.propertyLevelDetailList.filter { pld -> fpDetails.any{ it.propertyId == pld.propertyId } }.forEach { pld ->
                            // Show property name from fpDetails where the propertyId matches pld.propertyId
                            val propertyName = fpDetails.find { it.propertyId == pld.propertyId }?.propertyName ?: "???"
                            TitleLarge(s = "Property : $propertyName")

                            // Income Adjustment
                            pld.income?.let{ incomeAdjustments ->
                                Spacer(Modifier.height(8.dp))
                                // Income appears only when the property has income adjustments.
                                SourceLabelRow(label = "Income", displayControl = displayControl)
                                SourceComparisonRows(entries = incomeAdjustments.dataEntries, newEntries = null, displayControl = displayControl)

                            }

                            // Expenses Adjustment Either Consolidated or itemised
                            if ( pld.expenses?.isConsolidated == true ) {
                                // Show consolidated expenses adjustments

                               pld.expenses?.let{ adj ->
                                    Spacer(Modifier.height(8.dp))
                                    SourceLabelRow(label = "Expenses", displayControl = displayControl)
                                    // Consolidated expenses show only the consolidatedExpenses
                                    // entries, and additions are not shown in this case.
                                    SourceComparisonRows(entries = adj.dataEntries.filter { it.key.matches("consolidatedExpenses") }, newEntries = null, displayControl = displayControl)
                                }
                            }
                            else { // Expenses are itemised, list all non consolidated expenses adjustments
                                pld.expenses?.let{ adj ->
                                    Spacer(Modifier.height(8.dp))
                                    SourceLabelRow(label = "Expenses", displayControl = displayControl)
                                    // Itemised expenses show every entry except
                                    // consolidatedExpenses, so the two branches split the same
                                    // entry list between them.
                                    SourceComparisonRows(entries = adj.dataEntries.filterNot { it.key.matches("consolidatedExpenses") }, newEntries = null, displayControl = displayControl)
                                }

                                // Additional Adjustments if the expenses are not consolidated
                                pld.additions?.let { additionsAdj ->
                                    Spacer(Modifier.height(8.dp))
                                    // Additions are shown only for properties whose expenses are
                                    // not consolidated.
                                    SourceLabelRow(label = "Additions", displayControl = displayControl)
                                    SourceComparisonRows(entries = additionsAdj.dataEntries, newEntries = null, displayControl = displayControl)
                                }
                            }
                            Spacer(modifier = Modifier.height(16.dp)) // Spacer between properties
                        }
                    } // end of there are property adjustments
                }
            } // end of zeroAdjustments if
        }
    } // end of column

}

// Closes the dialog at once, or asks first when there are changes that have not been submitted.
private fun dismissOrConfirm(
  hasChanges: Boolean,
  nothingSubmitted: Boolean,
  onDismiss: () -> Unit,
  showConfirmDismiss: MutableState<Boolean>
) {
  // Confirmation is asked only while new adjustments exist and no submission has progressed. Once
  // submission has moved past Pending or UserWait, the dialog closes straight away.
  if (hasChanges && nothingSubmitted) {
    // The dialog is not closed here; dialogContent sees the flag and shows the discard
    // confirmation.
    showConfirmDismiss.value = true
  } else {
    onDismiss()
  }
}

// Printed adjustments page for the given property details (two per page).
@Composable
private fun PrintedAdjustmentsPage(
  fpBSASProcessData: FPBSASProcessData,
  fpDetails: List<ForeignPropertyDetail>,
  newFPBSAdjustments: FPBSAdjustments?,
  submissionProgress: SubmissionProgress,
  hasChanges: Boolean,
  scrollState: ScrollState,
  displayControl: MutableState<DisplayControl>
) {
  // Replaces fPropertyDetails with the chunk, so both the property filter in AdjustmentsSection
  // and the print pagination use the same two properties. The four empty lambdas make tab,
  // display-control, load and declare-zero actions do nothing on paper.
  FPBSASContent(
    fpBSASProcessData.copy(fPropertyDetails = fpDetails), "adjustments", newFPBSAdjustments, submissionProgress,
    hasChanges, scrollState, displayControl.value.copy(isPrint = true), {}, {}, {}, {}
  )
}

// Printed summary calculation page.
@Composable
private fun PrintedSummaryPage(
  fpBSASProcessData: FPBSASProcessData?,
  newFPBSAdjustments: FPBSAdjustments?,
  submissionProgress: SubmissionProgress,
  hasChanges: Boolean,
  scrollState: ScrollState,
  displayControl: MutableState<DisplayControl>
) {
  // Receives the full process data, so property ids on the summary page resolve against every
  // property detail.
  FPBSASContent(
    fpBSASProcessData, "summaries", newFPBSAdjustments, submissionProgress,
    hasChanges, scrollState, displayControl.value.copy(isPrint = true), {}, {}, {}, {}
  )
}

// Scrolls back to the top, then submits the adjustments when there are any.
private fun onSubmitAdjustments(
  scope: CoroutineScope,
  newFPBSAdjustments: FPBSAdjustments?,
  scrollState: ScrollState,
  onSubmit: (FPBSAdjustments) -> Unit
) {
  // launch returns immediately, so onSubmit runs without waiting for the scroll animation to end.
  scope.launch { scrollState.animateScrollTo(0) }
  // With no new adjustments nothing is submitted and only the scroll happens.
  newFPBSAdjustments?.let { onSubmit(it) }
}

// The dialog's content on screen, with the confirmation asked before unsubmitted changes are
// dismissed.
@Composable
private fun dialogContent(
  fpBSASProcessData: FPBSASProcessData?,
  newFPBSAdjustments: FPBSAdjustments?,
  submissionProgress: SubmissionProgress,
  hasChanges: Boolean,
  scrollState: ScrollState,
  onLoad: () -> Unit,
  onDeclareZero: () -> Unit,
  displayType: MutableState<String>,
  displayControl: MutableState<DisplayControl>,
  showConfirmDismiss: MutableState<Boolean>,
  onDismiss: () -> Unit
) {
  // The two lambdas write tab and display-control changes into the state held by
  // ProcessFPBSASDialog, which makes this content recompose with the new values.
  FPBSASContent(
    fpBSASProcessData, displayType.value, newFPBSAdjustments, submissionProgress, hasChanges, scrollState,
    displayControl.value, { displayType.value = it }, { displayControl.value = it }, onLoad, onDeclareZero
  )
  // Drawn over the content whenever dismissOrConfirm has set the flag. Dismissing this alert from
  // outside only clears the flag, which has the same effect as Keep Editing.
  if (showConfirmDismiss.value) {
    AlertDialog(
      onDismissRequest = { showConfirmDismiss.value = false },
      confirmButton = {
        Button(onClick = {
          showConfirmDismiss.value = false
          onDismiss()
        }) { Text("Discard & Close") }
      },
      dismissButton = { Button(onClick = { showConfirmDismiss.value = false }) { Text("Keep Editing") } },
      title = { Text("Discard changes?") },
      text = { Text("You have unsaved changes. Close without submitting?") },
    )
  }
}

/*
 * Shows a large dialog for reviewing an adjustable summary and its adjustments, with options to
 * load or declare zero, print and submit. ProcessUKPBSASDialog holds the shared state: the
 * selected view, the display control, the flag that shows the confirm-dismiss alert, and one
 * scroll state. It wires these into AppDialog's control row and passes them to
 * ProcessUKPBSASDialogContent, which hands them to the stateless UKPBSASContent. Printing renders
 * the adjustments view and then the calculations view to images, each with a print copy of the
 * display control. Every dismiss goes through handleDismiss, which closes at once or raises the
 * discard-changes alert.
 */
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
import uk.co.norviria.pcitsabridge.model.dataEntries
import uk.co.norviria.pcitsabridge.data.UKPBSASProcessData
import uk.co.norviria.pcitsabridge.data.UKPBSAdjustments
import uk.co.norviria.pcitsabridge.data.print.PrintUtil
import uk.co.norviria.pcitsabridge.model.SubmissionProgress
import uk.co.norviria.pcitsabridge.util.Util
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import uk.co.norviria.pcitsabridge.model.DataStructValueType
import uk.co.norviria.util.PeriodUtil
import uk.co.norviria.pcitsabridge.data.UKPBSAdjustableSummary
import androidx.compose.runtime.MutableState
import uk.co.norviria.pcitsabridge.model.matches
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.material3.AlertDialog

/**
 * Entry composable for the dialog. A non-null newUKPBSAdjustments counts as having changes, and
 * submit is enabled only when there are changes and submissionProgress is still Pending or
 * UserWait. The print and submit lambdas are remembered and keyed on the values they capture, so a
 * change to any of those inputs builds a fresh lambda instead of reusing one that holds stale
 * data.
 */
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
    // Starts as DisplayControl(false, false). The live view reads and writes it, while the print
    // renders read only a copy of its current value.
    val displayControl = remember {
        mutableStateOf(
            DisplayControl(false, false)
        )
    }
    // Only null versus non-null is checked here; nothing compares the edits with the loaded
    // summary.
    val hasChanges = newUKPBSAdjustments != null
    val showConfirmDismiss = remember { mutableStateOf(false) }
    // Pending and UserWait mean nothing has been sent yet. Every other progress state disables
    // submit and also lets dismiss close without asking.
    val nothingSubmitted = when (submissionProgress) {
        is SubmissionProgress.Pending -> true
        is SubmissionProgress.UserWait -> true
        else -> false
    }

    // Holds "adjustments" or "calculations". It chooses the tab and the body, and
    // SubmitAdjustments forces it back to "adjustments".
    val displayType = remember { mutableStateOf("adjustments") }
    // One scroll state serves both tabs and both print renders, so the offset carries over when
    // the user switches tabs, and the submit path can scroll it to the end.
    val scrollState = rememberScrollState()
    val scope = rememberCoroutineScope()

    // Keyed on the three values it captures, so a dialog that gains changes asks for confirmation
    // on the next dismiss. showConfirmDismiss is a remembered holder, so capturing it stays
    // current.
    val onDlgDismiss = remember(hasChanges, nothingSubmitted, onDismiss) {
        {
            handleDismiss(hasChanges, nothingSubmitted, onDismiss, showConfirmDismiss)
        }
    }
    // The dialog is fixed at 1200 by 1000 dp. The control row and the content both receive the
    // same onDlgDismiss.
    AppDialog(
        title = "Process UK Property Business Source Adjustable Summary",
        onDismiss = onDlgDismiss,
        controlRow = generateSubmitButtonRow(
            confirmMsg = Util.getSubmissionConfirmationMessage(isAgent, isTestMode),
            submitEnabled = nothingSubmitted && hasChanges,
            onPrint = remember(
                onPrint,
                ukpBSASProcessData,
                newUKPBSAdjustments,
                submissionProgress,
                hasChanges,
                scrollState
            ) {
                {
                    // Sends the pages in order: the adjustments image first, then the calculations
                    // image.
                    onPrint(
                        listOf(
                            PrintUtil.generateImage {
                                // Receives the MutableState rather than its value, so the print
                                // copy is taken from whatever display control is current when the
                                // page is rendered.
                                AdjustmentsContent(
                                    ukpBSASProcessData,
                                    newUKPBSAdjustments,
                                    submissionProgress,
                                    hasChanges,
                                    scrollState,
                                    displayControl
                                )
                            },
                            PrintUtil.generateImage {
                                CalculationsContent(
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
                    // Does nothing to the data when newUKPBSAdjustments is null, but still
                    // switches to the adjustments view and scrolls.
                    SubmitAdjustments(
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
        // The raw state holders are passed down so the content can write the view type, the
        // display control and the confirm-dismiss flag.
        ProcessUKPBSASDialogContent(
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

/**
 * Renders the header, the tabs or print heading, and either the adjustments view or the
 * calculations view. It keeps no state of its own except the load-button flag, and reports every
 * change through its callbacks. When displayControl.isPrint is set, the buttons and tabs are
 * removed and the margins are widened for a page.
 */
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
    // True only when adjustedDateTime is present and non-empty. A null at any level of the chain
    // gives false, so the load and declare-zero buttons stay available.
    val hasBeenAdjusted =
        !ukpBSASProcessData?.ukpBSAdjustableSummary?.metadata?.adjustedDateTime.isNullOrEmpty()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .then(
                if (displayControl.isPrint) {
                    // Added after the base 16 dp padding, so a printed page is indented 80 dp at
                    // the start and top and 48 dp at the end.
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
                    // The waiting text also appears when the summary exists but its metadata is
                    // null. The inner let then yields null, so the outer let yields null and the
                    // elvis branch runs.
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
                // Loading is offered only on screen and only before an adjusted date exists.
                if (!hasBeenAdjusted && !displayControl.isPrint) {
                    // One flag disables both buttons, so pressing either one blocks the other.
                    // Because it is remembered inside this branch, it resets if the branch leaves
                    // composition and later returns.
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

        // With no summary and no edits, nothing appears below the header: no tabs, no headings, no
        // rows.
        if (ukpBSASProcessData?.ukpBSAdjustableSummary == null && newUKPBSAdjustments == null) {
            return
        }

        val ukpBSAS = ukpBSASProcessData?.ukpBSAdjustableSummary

        // Any value other than "adjustments" maps to index 1, the calculations tab.
        val selectedTabIndex = if (displayType == "adjustments") 0 else 1
        // The tab and print heading read "Adjusted" once an adjusted calculation exists, and
        // "Adjustable" before that.
        val title = if (ukpBSAS?.adjustedSummaryCalculation == null) {
            "Adjustable Summary Calculation"
        } else {
            "Adjusted Summary Calculation"
        }
        // The tab clicks only report the new type; the parent stores it in displayType, and that
        // causes the redraw.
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

        // Both branches use the same column-plus-scrollbar layout and differ in the header labels
        // and the section they show.
        if (displayType == "adjustments") {
            DataTitleChipButtonsRow(
                listOf("Description", "Value", "Reference"),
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
                    // Edits take precedence over the loaded adjustments. If the edits have no
                    // "ukProperty" struct, newAdjustments is null and ukpBSAS?.adjustments is
                    // shown instead.
                    Column(
                        verticalArrangement = Arrangement.spacedBy(16.dp)
                    ) {
                        // Edited adjustments carry the UK property block under "ukProperty"
                        val newAdjustments = newUKPBSAdjustments?.let {
                            (it.getDataValue("ukProperty") as? DataStructValueType)?.value?.let { ds ->
                                UKPBSAdjustments(ds)
                            }
                        }

                        // May receive null, which AdjustmentsSection shows as a no-adjustments
                        // message.
                        AdjustmentsSection(
                            adjustments = newAdjustments ?: ukpBSAS?.adjustments,
                            displayControl = displayControl
                        )

                        // The submission outcome is shown only when there are edits, which keeps
                        // it under the adjustments it belongs to.
                        if (hasChanges) {
                            ResultSection(submissionProgress)
                        }
                    }
                }
                // Bound to the same scroll state as the column beside it, so the scrollbar and the
                // content move together.
                VerticalScrollbar(
                    adapter = rememberScrollbarAdapter(scrollState),
                    modifier = Modifier.width(16.dp).fillMaxHeight()
                )
            }
        } else {
            // With an adjusted calculation present, the middle column shows old and new values
            // side by side.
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
                        // The adjustable calculation supplies the base rows and the adjusted
                        // calculation, when present, supplies the new values.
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

// Lays out the source comparison rows for the adjustable and adjusted summary calculations.
@Composable
private fun AdjustableSummarySection(
    adjustable: UKPBSAdjustableSummary.AdjustableSummaryCalculation?,
    adjusted: UKPBSAdjustableSummary.AdjustedSummaryCalculation?,
    displayControl: DisplayControl
) {
    // A missing adjustable calculation becomes an empty list, while a missing adjusted calculation
    // stays null and is passed on as null.
    val listA = adjustable?.dataEntries ?: emptyList()
    val listB = adjusted?.dataEntries
    Column(modifier = Modifier.padding(start = 16.dp)) {
        SourceComparisonRows(
            entries = listA,
            newEntries = listB,
            displayControl = displayControl
        )
    }
}

/**
 * Shows one of three layouts. Null adjustments give a message. A zero declaration shows only the
 * entries keyed "zeroAdjustments". Otherwise it shows income and expenses, and every set of rows
 * is passed as new entries with no old entries.
 */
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
        if (adjustments == null) {
            Text("No adjustments have been made")
        } else {

            // When zeroAdjustments is set, the income and expenses blocks are skipped even if they
            // hold data.
            if (adjustments.zeroAdjustments) {
                SourceComparisonRows(
                    null,
                    adjustments.dataEntries.filter { it.key.matches("zeroAdjustments") },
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
                    // Consolidated mode keeps only the consolidatedExpenses entries.
                    adjustments.expenses?.let { it ->
                        // Expenses section
                        Spacer(Modifier.height(8.dp))
                        SourceLabelRow(
                            "Expenses",
                            displayControl
                        )
                        SourceComparisonRows(
                            null,
                            it.dataEntries.filter { it.key.matches("consolidatedExpenses") },
                            displayControl = displayControl
                        )
                    }
                } else {
                    // Non-consolidated mode is the exact complement and shows every expense entry
                    // except consolidatedExpenses.
                    adjustments.expenses?.let { it ->
                        // Expenses section
                        Spacer(Modifier.height(8.dp))
                        SourceLabelRow(
                            "Expenses",
                            displayControl
                        )
                        SourceComparisonRows(
                            null,
                            it.dataEntries.filterNot { it.key.matches("consolidatedExpenses") },
                            displayControl = displayControl
                        )
                    }
                }

            }
        }
    }
}

/**
 * Closes at once when there are no changes, or when a submission has already started. For example,
 * with hasChanges true and progress Pending, it only sets the flag, and the alert in
 * ProcessUKPBSASDialogContent then makes the decision.
 */
private fun handleDismiss(
    hasChanges: Boolean,
    nothingSubmitted: Boolean,
    onDismiss: () -> Unit,
    showConfirmDismiss: MutableState<Boolean>
) {
    if (!hasChanges || !nothingSubmitted) {
        onDismiss()
    } else {
        showConfirmDismiss.value = true
    }
}

/**
 * Do-nothing handlers shaped like UKPBSASContent's display-type and display-control callbacks.
 */
private val ignoreString = { s: String -> }

private val ignoreDisplayControl = { s: DisplayControl -> }

private val ignoreString2 = { s: String -> }

private val ignoreDisplayControl2 = { s: DisplayControl -> }

// UK PBS Adjustments content
@Composable
private fun AdjustmentsContent(
    ukpBSASProcessData: UKPBSASProcessData?,
    newUKPBSAdjustments: UKPBSAdjustments?,
    submissionProgress: SubmissionProgress,
    hasChanges: Boolean,
    scrollState: ScrollState,
    displayControl: MutableState<DisplayControl>,
) {
    // The copy sets isPrint for this view only and leaves displayControl's stored value
    // untouched. The four empty callbacks make every edit action a no-op.
    UKPBSASContent(
        ukpBSASProcessData = ukpBSASProcessData,
        displayType = "adjustments",
        newUKPBSAdjustments = newUKPBSAdjustments,
        submissionProgress = submissionProgress,
        hasChanges = hasChanges,
        scrollState = scrollState,
        displayControl = displayControl.value.copy(isPrint = true),
        { },
        { },
        { },
        { },
    )
}

// UK PBS Calculations content
@Composable
private fun CalculationsContent(
    ukpBSASProcessData: UKPBSASProcessData?,
    newUKPBSAdjustments: UKPBSAdjustments?,
    submissionProgress: SubmissionProgress,
    hasChanges: Boolean,
    scrollState: ScrollState,
    displayControl: MutableState<DisplayControl>,
) {
    // Same print copy and no-op callbacks as AdjustmentsContent, so the calculations view
    // cannot change anything.
    UKPBSASContent(
        ukpBSASProcessData = ukpBSASProcessData,
        displayType = "calculations",
        newUKPBSAdjustments = newUKPBSAdjustments,
        submissionProgress = submissionProgress,
        hasChanges = hasChanges,
        scrollState = scrollState,
        displayControl = displayControl.value.copy(isPrint = true),
        { },
        { },
        { },
        { },
    )
}

/**
 * launch returns at once, so onSubmit is called while the scroll animation is still running, not
 * after it ends. The scroll target is maxValue read when the coroutine starts.
 */
private fun SubmitAdjustments(
    scope: CoroutineScope,
    newUKPBSAdjustments: UKPBSAdjustments?,
    displayType: MutableState<String>,
    scrollState: ScrollState,
    onSubmit: (UKPBSAdjustments) -> Unit,
) {
    // Switch to the adjustments view and scroll to the end
    displayType.value = "adjustments"
    scope.launch {
        scrollState.animateScrollTo(scrollState.maxValue)
    }

    // Use the let function to safely handle the non-nullable types once they have been unwrapped
    newUKPBSAdjustments?.let { ukpBSAdjustments ->
        onSubmit(ukpBSAdjustments)
    }
}

/**
 * Writing the state recomposes every reader of displayType, which swaps the tab and the body.
 */
private fun onDisplayTypeChange(displayType: MutableState<String>, newDisplayType: String) {
    displayType.value = newDisplayType
}

/**
 * Replaces the whole DisplayControl value, so callers must pass a complete copy rather than change
 * one field.
 */
private fun onDisplayControlChange(displayControl: MutableState<DisplayControl>, control: DisplayControl) {
    displayControl.value = control
}

/**
 * Clears the flag before calling onDismiss, so the alert closes even if the caller keeps the
 * dialog open.
 */
@Composable
private fun DismissButton(onDismiss: () -> Unit, showConfirmDismiss: MutableState<Boolean>) {
    Button(onClick = {
        showConfirmDismiss.value = false
        onDismiss()
    }) {
        Text("Dismiss")
    }
}

/**
 * Only hides the alert; the dialog and any edits stay as they were.
 */
@Composable
private fun CancelDismissButton(showConfirmDismiss: MutableState<Boolean>) {
    Button(onClick = { showConfirmDismiss.value = false }) {
        Text("Cancel")
    }
}

/**
 * Reads the two state values here, so this composable recomposes when they change. The remembered
 * lambdas have no keys; they keep writing to the right place because the parent remembers the same
 * state holders.
 */
@Composable
private fun ProcessUKPBSASDialogContent(
    ukpBSASProcessData: UKPBSASProcessData?,
    newUKPBSAdjustments: UKPBSAdjustments?,
    submissionProgress: SubmissionProgress,
    hasChanges: Boolean,
    scrollState: ScrollState,
    onLoad: () -> Unit,
    onDeclareZero: () -> Unit,
    displayTypeState: MutableState<String>,
    displayControlState: MutableState<DisplayControl>,
    showConfirmDismissState: MutableState<Boolean>,
    onDismiss: () -> Unit,
) {
    val displayType = displayTypeState.value
    val displayControl = displayControlState.value

    val onDisplayTypeChange = remember { { type: String -> displayTypeState.value = type } }
    val onDisplayControlChange = remember { { control: DisplayControl -> displayControlState.value = control } }

    UKPBSASContent(
        ukpBSASProcessData = ukpBSASProcessData,
        displayType = displayType,
        newUKPBSAdjustments = newUKPBSAdjustments,
        submissionProgress = submissionProgress,
        hasChanges = hasChanges,
        scrollState = scrollState,
        displayControl = displayControl,
        onDisplayTypeChange = onDisplayTypeChange,
        onDisplayControlChange = onDisplayControlChange,
        onLoad = onLoad,
        onDeclareZero = onDeclareZero,
    )

    // Clicking outside the alert or pressing back has the same effect as Cancel.
    if (showConfirmDismissState.value) {
        // Remembered inside the condition, so a new lambda is created each time the alert
        // reappears.
        val onHideConfirmDismiss = remember { { showConfirmDismissState.value = false } }
        AlertDialog(
            onDismissRequest = onHideConfirmDismiss,
            confirmButton = { DismissButton(onDismiss, showConfirmDismissState) },
            dismissButton = { CancelDismissButton(showConfirmDismissState) },
            title = { Text("Discard changes?") },
            text = { Text("You have unsaved changes. Close without submitting?") },
        )
    }
}

// Disables the generate buttons before starting the load
private fun startLoad(generateEnabled: MutableState<Boolean>, onLoad: () -> Unit) {
    generateEnabled.value = false
    // The flag is cleared before onLoad runs, so the button is already disabled if onLoad takes
    // time.
    onLoad()
}

// Disables the generate buttons before declaring zero
private fun startDeclareZero(generateEnabled: MutableState<Boolean>, onDeclareZero: () -> Unit) {
    generateEnabled.value = false
    // Same order as startLoad: the buttons are disabled first, then the callback runs.
    onDeclareZero()
}

/**
 * Emits only the two Tab items, without a surrounding row. Index 0 selects "adjustments" and index
 * 1 selects "calculations", matching UKPBSASContent's mapping.
 */
@Composable
private fun UKPBSASTabs(
    selectedTabIndex: Int,
    onDisplayTypeChange: (String) -> Unit,
    title: String,
) {
    // Adjustments tab
    val adjustmentsSelected = selectedTabIndex == 0
    // The click lambda is remembered and keyed on the callback, so a new callback replaces it.
    Tab(
        selected = adjustmentsSelected,
        onClick = remember(onDisplayTypeChange) { { onDisplayTypeChange("adjustments") } },
        text = {
            Text(
                text = "Adjustments",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
            )
        },
    )
    // Calculations tab
    val calculationsSelected = selectedTabIndex == 1
    // The label is the caller's title, such as the adjustable or adjusted calculation heading.
    Tab(
        selected = calculationsSelected,
        onClick = remember(onDisplayTypeChange) { { onDisplayTypeChange("calculations") } },
        text = {
            Text(
                text = title,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
            )
        },
    )
}

/*
 * Shows a dialog for reviewing a self-employment business source adjustable summary alongside
 * pending adjustments, and for printing, submitting or dismissing them. ProcessSEBSASDialog owns
 * the remembered state for the current tab, the display flags and the dismiss-confirmation flag.
 * It passes that state through dialogContent into SEBSASContent, whose callbacks write changes
 * back through small get and set helpers. Printing renders SEBSASContent three more times, each
 * with print mode switched on in a copy of the display flags and a fixed page name;
 * AdjustableSummarySection splits the summary rows across the two calculation pages by a page
 * number parsed from that name. Dismissing while unsubmitted adjustments exist goes through a
 * confirmation alert, and submitting returns to the adjustments tab and scrolls to the top before
 * handing the adjustments to the caller.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.unit.dp
import java.awt.image.BufferedImage
import uk.co.norviria.pcitsabridge.model.dataEntries
import uk.co.norviria.pcitsabridge.data.SEBSASProcessData
import uk.co.norviria.pcitsabridge.data.SEBSAdjustments
import uk.co.norviria.pcitsabridge.data.print.PrintUtil
import uk.co.norviria.pcitsabridge.model.SubmissionProgress
import uk.co.norviria.pcitsabridge.util.Util
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import uk.co.norviria.pcitsabridge.data.SEBSAdjustableSummary
import uk.co.norviria.pcitsabridge.model.matches
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.foundation.ScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import uk.co.norviria.util.PeriodUtil

// Dialog for reviewing and submitting self-employment business source adjustments,
// with print and submit actions in its button row.
@Composable
fun ProcessSEBSASDialog(
    bsSEBSASProcessData: SEBSASProcessData?,
    isTestMode: Boolean,
    isAgent: Boolean,
    newSEBSAdjustments: SEBSAdjustments?,
    submissionProgress: SubmissionProgress,
    onPrint: (List<BufferedImage>) -> Unit,
    onLoad: () -> Unit,
    onDeclareZero: () -> Unit,
    onSubmit: (SEBSAdjustments) -> Unit,
    onDismiss: () -> Unit
) {

    // Display flags shared by the on-screen content, which replaces them through
    // onDisplayControlChange, and by the print pages, which read them and copy them with print
    // mode on, so printed pages follow whatever flags the user picked on screen.
    val displayControlState = remember { mutableStateOf(DisplayControl(false, false)) }

    // Any non-null set of new adjustments counts as a change; its contents are not inspected.
    val hasChanges = newSEBSAdjustments != null

    // Set by dismissOrConfirm and read by dialogContent to show the discard alert; both alert
    // buttons and a click outside the alert clear it again.
    val showConfirmDismissState = remember { mutableStateOf(false) }

    // Nothing has been sent yet while the submission is pending or waiting on the user
    val nothingSubmitted = when (submissionProgress) {
        is SubmissionProgress.Pending -> true
        is SubmissionProgress.UserWait -> true
        else -> false
    }

    // Holds "adjustments" or "summary" as chosen by the tabs, starting on the adjustments tab; the
    // print pages pass their own fixed names instead of reading this.
    val displayTypeState = remember { mutableStateOf("adjustments") }

    // One scroll position serves both tabs and the print renders, and onSubmitAdjustments resets
    // it to the top.
    val scrollState = rememberScrollState()

    // Needed because animateScrollTo is a suspend function and has to be launched from the plain
    // submit click handler.
    val scope = rememberCoroutineScope()

    // Keyed on the values the handler reads, so it is rebuilt when they change;
    // showConfirmDismissState is a remembered state object that stays the same, so it needs no
    // key.
    val onDlgDismiss = remember(hasChanges, nothingSubmitted, onDismiss) {

        {
            dismissOrConfirm(hasChanges, nothingSubmitted, onDismiss, showConfirmDismissState)
        }

    }

    // The wording depends on whether the user acts as an agent and whether test mode is on, and it
    // goes to the submit row as its confirmation message.
    val submissionMessage = Util.getSubmissionConfirmationMessage(isAgent, isTestMode)

    // Example: with new adjustments and progress Pending or UserWait, submit is enabled; once
    // progress moves to any other state, it is disabled again, which blocks a second submission of
    // the same adjustments.
    val canSubmit = nothingSubmitted && hasChanges

    // Renders the three printable pages to images and passes them on
    val onPrintAction = remember(
        onPrint, bsSEBSASProcessData, newSEBSAdjustments, submissionProgress, hasChanges, scrollState
    ) {

        {
            // One image per page, in this order: the adjustments page, calculations page 1, then
            // calculations page 2. displayControlState is not a key because the same state object
            // is read when each page is rendered.
            onPrint.invoke(
                listOf(
                    PrintUtil.generateImage { PrintedAdjustmentsPage(bsSEBSASProcessData, newSEBSAdjustments, submissionProgress, hasChanges, scrollState, displayControlState) },
                    PrintUtil.generateImage { PrintedCalculationsPage(bsSEBSASProcessData, newSEBSAdjustments, submissionProgress, hasChanges, scrollState, displayControlState) },
                    PrintUtil.generateImage { CalculationsSection(bsSEBSASProcessData, newSEBSAdjustments, submissionProgress, hasChanges, scrollState, displayControlState) },
                )
            )
        }

    }

    // displayTypeState is left out of the keys for the same reason as showConfirmDismissState: the
    // object itself does not change.
    val onSubmitClick = remember(scope, scrollState, newSEBSAdjustments, onSubmit) {

        {
            onSubmitAdjustments(scope, newSEBSAdjustments, displayTypeState, scrollState, onSubmit)
        }

    }

    // The dialog's own dismiss and the control row's dismiss both use onDlgDismiss, so either path
    // asks for confirmation while unsubmitted changes exist.
    AppDialog(
        title = "Process Self-Employment Business Source Adjustable Summary",
        onDismiss = onDlgDismiss,
        controlRow = generateSubmitButtonRow(
            confirmMsg = submissionMessage,
            submitEnabled = canSubmit,
            onPrint = onPrintAction,
            onSubmit = onSubmitClick,
            onDismiss = onDlgDismiss
        ),
        width = 1200.dp,
        height = 1000.dp
    ) {

        // The raw onDismiss goes in here because inside the content it is called only after the
        // user confirms in the discard alert.
        dialogContent(
            bsSEBSASProcessData, newSEBSAdjustments, submissionProgress, hasChanges, scrollState,
            onLoad, onDeclareZero, displayTypeState, displayControlState, showConfirmDismissState,
            onDismiss
        )
    }
}

// Draws the adjustable summary section, which lists source comparison rows after
// filtering out the entries excluded for the chosen print page.
@Composable
private fun AdjustableSummarySection(
    adjustable: SEBSAdjustableSummary.AdjustableSummaryCalculation?,
    adjusted: SEBSAdjustableSummary.AdjustedSummaryCalculation?,
    displayControl: DisplayControl,
    printPageNum: Int = 0
) {

    // Page 1 drops the deduction, accounting-adjustment and profit keys, and page 2 drops the
    // income, expense, net result and addition keys, so the two pages split the rows between them;
    // page 0, used on screen, drops nothing.
    val excludeList = when (printPageNum) {
        1 -> listOf("totalDeductions",
            "deductions",
            "totalAccountingAdjustments",
            "accountingAdjustments",
            "taxableProfit",
            "adjustedProfit",
            "outstandingBusinessIncome")

        2 -> listOf("totalIncome",
            "income",
            "totalExpenses",
            "expenses",
            "netProfit",
            "netLoss",
            "totalAdditions",
            "additions")

        else -> emptyList()
    }

    // An entry is kept only if its key matches none of the excluded names; a null calculation or
    // null entries give an empty list. Example: on page 2 an entry keyed "income" is dropped,
    // while "taxableProfit" stays.
    val entries =
        adjustable?.dataEntries?.filter { exclude -> excludeList.all {
            !(exclude.key.matches(it))
        } } ?: emptyList()
    // Same filter as above, but this stays null when there is no adjusted calculation, and
    // SourceComparisonRows receives that null.
    val newEntries = adjusted?.dataEntries?.filter { exclude -> excludeList.all {
        !(exclude.key.matches(it))
    } }

    Column(
        modifier = Modifier.padding(start = 16.dp)
    ) {
        SourceComparisonRows(
            entries = entries,
            newEntries = newEntries,
            displayControl = displayControl
        )
    }
}

/**
 * Lists the adjustments by group. A null value shows only a message. When zeroAdjustments is set,
 * the zeroAdjustments entry replaces the income group, but the expense group is still shown under
 * the consolidated rules that follow. Consolidated expenses show only the consolidatedExpenses
 * entry; otherwise every other expense entry is shown, together with the additions group, which
 * appears only when the expenses are not consolidated.
 */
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
        if (adjustments == null) {
            Text("No adjustments have been made")
        } else {
            if (adjustments.zeroAdjustments) {
                SourceComparisonRows(
                    entries = adjustments.dataEntries.filter { it.key.matches("zeroAdjustments") },
                    newEntries = null,
                    displayControl = displayControl,
                )
            } else  {
                if (adjustments.income != null) {
                    SourceLabelRow(label = "Income", displayControl = displayControl)
                    SourceComparisonRows(
                        entries = adjustments.income?.dataEntries.orEmpty(),
                        newEntries = null,
                        displayControl = displayControl,
                    )
                }
            }
            // The consolidated flag is checked outside the zero-adjustments branch, so it applies
            // in both cases.
            if (adjustments.isConsolidated) {
                if (adjustments.expenses != null) {
                    Spacer(modifier = Modifier.height(8.dp))
                    SourceLabelRow(label = "Expenses", displayControl = displayControl)
                    SourceComparisonRows(
                        entries = adjustments.expenses?.dataEntries.orEmpty().filter { it.key.matches("consolidatedExpenses") },
                        newEntries = null,
                        displayControl = displayControl,
                    )
                }
            } else {
                if (adjustments.expenses != null) {
                    Spacer(modifier = Modifier.height(8.dp))
                    SourceLabelRow(label = "Expenses", displayControl = displayControl)
                    SourceComparisonRows(
                        entries = adjustments.expenses?.dataEntries.orEmpty().filterNot { it.key.matches("consolidatedExpenses") },
                        newEntries = null,
                        displayControl = displayControl,
                    )
                }
                if (adjustments.additions != null) {
                    Spacer(modifier = Modifier.height(8.dp))
                    SourceLabelRow(label = "Additions", displayControl = displayControl)
                    SourceComparisonRows(
                        entries = adjustments.additions?.dataEntries.orEmpty(),
                        newEntries = null,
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
    // Example: with new adjustments and progress Pending, the alert flag is set and the dialog
    // stays open; after the submission has moved past UserWait, the same request closes the dialog
    // directly.
    if (hasChanges && nothingSubmitted) {
        showConfirmDismiss.value = true
    } else {
        onDismiss()
    }
}

/**
 * Each of these handlers ignores its argument and does nothing.
 */
private fun onFirstTextChange(it: String) {}
private fun onFirstDisplayChange(it: DisplayControl) {}

private fun onSecondTextChange(it: String) {}
private fun onSecondDisplayChange(it: DisplayControl) {}

/**
 * CalculationsSection passes this pair as its callbacks, so tab or display changes raised while
 * rendering that page have no effect.
 */
private fun onThirdTextChange(it: String) {}
private fun onThirdDisplayChange(it: DisplayControl) {}

// Content block that shows the SEBSAS content for the "adjustments" step.
@Composable
private fun PrintedAdjustmentsPage(
    bsSEBSASProcessData: SEBSASProcessData?,
    newSEBSAdjustments: SEBSAdjustments?,
    submissionProgress: SubmissionProgress,
    hasChanges: Boolean,
    scrollState: ScrollState,
    displayControl: MutableState<DisplayControl>
) {
    // Reading the state's value here recomposes this block when it changes. The copy switches print
    // mode on for this view only and leaves the shared state unchanged. All callbacks are
    // empty, so tab changes, display changes, load and declare-zero requests do nothing here.
    SEBSASContent(
        bsSEBSASProcessData = bsSEBSASProcessData,
        displayType = "adjustments",
        newSEBSAdjustments = newSEBSAdjustments,
        submissionProgress = submissionProgress,
        hasChanges = hasChanges,
        scrollState = scrollState,
        displayControl = displayControl.value.copy(isPrint = true),
        onDisplayTypeChange = { },
        onDisplayControlChange = { },
        onLoad = { },
        onDeclareZero = { }
    )
}

// Content block that shows the SEBSAS content for the "calculations 1" step.
@Composable
private fun PrintedCalculationsPage(
    bsSEBSASProcessData: SEBSASProcessData?,
    newSEBSAdjustments: SEBSAdjustments?,
    submissionProgress: SubmissionProgress,
    hasChanges: Boolean,
    scrollState: ScrollState,
    displayControl: MutableState<DisplayControl>
) {
    // With print mode on, "calculations 1" is parsed to page number 1, so this page skips the
    // header block and shows only the income-side rows of the summary calculation.
    SEBSASContent(
        bsSEBSASProcessData = bsSEBSASProcessData,
        displayType = "calculations 1",
        newSEBSAdjustments = newSEBSAdjustments,
        submissionProgress = submissionProgress,
        hasChanges = hasChanges,
        scrollState = scrollState,
        displayControl = displayControl.value.copy(isPrint = true),
        onDisplayTypeChange = { },
        onDisplayControlChange = { },
        onLoad = { },
        onDeclareZero = { }
    )
}

/**
 * Renders the second calculation page: "calculations 2" is parsed to page 2, which leaves the
 * deduction, accounting-adjustment and profit rows, using the current display flags with print
 * mode switched on.
 */
@Composable
private fun CalculationsSection(
    bsSEBSASProcessData: SEBSASProcessData?,
    newSEBSAdjustments: SEBSAdjustments?,
    submissionProgress: SubmissionProgress,
    hasChanges: Boolean,
    scrollState: ScrollState,
    displayControl: MutableState<DisplayControl>
) {
    // Keep the current display flags and only switch print mode on
    val displayControlCalc = getDisplayControl(displayControl).copy(
        isPrint = true
    )

    SEBSASContent(
        bsSEBSASProcessData = bsSEBSASProcessData,
        displayType = "calculations 2",
        newSEBSAdjustments = newSEBSAdjustments,
        submissionProgress = submissionProgress,
        hasChanges = hasChanges,
        scrollState = scrollState,
        displayControl = displayControlCalc,
        onDisplayTypeChange = { onThirdTextChange(it) },
        onDisplayControlChange = { onThirdDisplayChange(it) },
        onLoad = {},
        onDeclareZero = {}
    )
}

/**
 * Switches to the adjustments tab and starts scrolling to the top, where ResultSection shows
 * progress once changes exist. launch returns at once, so onSubmit runs while the scroll animates,
 * and with null adjustments only the tab and the scroll change.
 */
private fun onSubmitAdjustments(
    scope: CoroutineScope,
    newSEBSAdjustments: SEBSAdjustments?,
    displayType: MutableState<String>,
    scrollState: ScrollState,
    onSubmit: (SEBSAdjustments) -> Unit
) {
    setDisplayType(displayType, "adjustments")
    scope.launch { scrollState.animateScrollTo(0) }

    // Submit adjustments to callback
    newSEBSAdjustments?.let { adjustments ->
        onSubmit(adjustments)
    }
}

/**
 * Thin wrappers that the content callbacks use to write into the shared state; the write triggers
 * recomposition with the new value.
 */
private fun onDisplayTypeSelected(displayType: MutableState<String>, newDisplayType: String) {
    setDisplayType(displayType, newDisplayType)
}

private fun onDisplayControlSelected(displayControl: MutableState<DisplayControl>, newDisplayControl: DisplayControl) {
    setDisplayControl(displayControl, newDisplayControl)
}

/**
 * The flag is cleared before onDismiss runs, so if the caller keeps this composable in place the
 * alert does not reappear.
 */
private fun dismissConfirmed(onDismiss: () -> Unit, showConfirmDismiss: MutableState<Boolean>) {
    setShowConfirmDismiss(showConfirmDismiss, false)
    onDismiss()
}

/**
 * Confirm button of the discard alert: it closes without submitting, by way of dismissConfirmed.
 */
@Composable
private fun DismissButton(onDismiss: () -> Unit, showConfirmDismiss: MutableState<Boolean>) {
    Button(
        onClick = {
            dismissConfirmed(onDismiss, showConfirmDismiss)
        }
    ) {
        Text("Reset & Close")
    }
}

/**
 * Clears only the alert flag; the dialog and its pending adjustments stay as they were.
 */
@Composable
private fun KeepEditingButton(showConfirmDismiss: MutableState<Boolean>) {
    Button(
        onClick = {
            setShowConfirmDismiss(showConfirmDismiss, false)
        }
    ) {
        Text("Keep Editing")
    }
}

// Shows the SEBSAS content on screen, and asks for confirmation while a dismiss of unsubmitted
// changes is pending.
@Composable
private fun dialogContent(
    bsSEBSASProcessData: SEBSASProcessData?,
    newSEBSAdjustments: SEBSAdjustments?,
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
    // Arguments are positional, so their order has to match SEBSASContent's parameter list;
    // reading the state values here makes this block recompose when the tab or the display flags
    // change.
    SEBSASContent(
        bsSEBSASProcessData, getDisplayType(displayType), newSEBSAdjustments, submissionProgress,
        hasChanges, scrollState, getDisplayControl(displayControl),
        { onDisplayTypeSelected(displayType, it) },
        { onDisplayControlSelected(displayControl, it) },
        onLoad, onDeclareZero
    )
    // The alert is drawn over the content while the flag is true; a click outside it behaves like
    // Keep Editing.
    if (getShowConfirmDismiss(showConfirmDismiss)) {
        AlertDialog(
            onDismissRequest = { setShowConfirmDismiss(showConfirmDismiss, false) },
            confirmButton = { DismissButton(onDismiss, showConfirmDismiss) },
            dismissButton = { KeepEditingButton(showConfirmDismiss) },
            title = { Text("Discard changes?") },
            text = { Text("You have unsaved changes. Close without submitting?") },
        )
    }
}

/**
 * Plain reads and writes of state values; a read made during composition subscribes the caller to
 * later changes.
 */
private fun getDisplayControl(state: MutableState<DisplayControl>): DisplayControl = state.value

private fun setDisplayControl(state: MutableState<DisplayControl>, value: DisplayControl) {
    state.value = value
}

private fun getShowConfirmDismiss(state: MutableState<Boolean>): Boolean = state.value

private fun setShowConfirmDismiss(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getDisplayType(state: MutableState<String>): String = state.value

private fun setDisplayType(state: MutableState<String>, value: String) {
    state.value = value
}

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
    // A missing summary, missing metadata or an empty adjusted time all leave hasBeenAdjusted
    // false, which keeps the Load and Declare Zero buttons visible.
    val adjustableSummary = bsSEBSASProcessData?.seBSAdjustableSummary
    // Check whether the summary has been adjusted
    val hasBeenAdjusted = adjustableSummary?.metadata?.adjustedDateTime?.isNotEmpty() == true

    // Display data when available
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .then(
                if (displayControl.isPrint) Modifier.padding(
                    start = 64.dp,
                    top = 64.dp,
                    end = 32.dp
                ) else Modifier
            )
    ) {

        // On screen the header is always drawn; in print only the adjustments page gets it, so the
        // metadata appears once, at the top of the printed set.
        if (displayType == "adjustments" || !displayControl.isPrint) {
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
                    // Pairs the summary with its metadata only when both are non-null, so both can
                    // be destructured below; otherwise the waiting message is shown.
                    val currentAdjustableSummary = adjustableSummary?.let { summary ->
                        summary.metadata?.let { metadata -> summary to metadata }
                    }

                    if (currentAdjustableSummary != null) {
                        val (summary, metadata) = currentAdjustableSummary

                        // Business Name with null/empty check
                        val businessName = summary.inputs?.businessName
                        // Also skips a business name that is literally the text "null".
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
                if (!hasBeenAdjusted && !displayControl.isPrint) {
                    // Button enable/disable state management
                    val generateEnabled =
                        remember { mutableStateOf(true) }  // Start with buttons enabled

                    Spacer(Modifier.width(32.dp))

                    // Both buttons share one remembered enabled flag, so a click on either
                    // disables both. The flag is lost when this block leaves composition, for
                    // example once hasBeenAdjusted turns true.
                    Button(
                        onClick = remember(onLoad) {
                            {
                                // The check stops a second click from sending another request
                                // before recomposition has disabled the button.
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

        // The tabs and the body appear only once there is a summary or a set of new adjustments to
        // show.
        if (adjustableSummary != null || newSEBSAdjustments != null) {

            // Any display type other than "adjustments" selects the second tab, for example
            // "summary" or a print page name.
            val selectedTabIndex = if (displayType == "adjustments") 0 else 1
            // The second tab's label and the print heading depend on whether the summary already
            // has an adjusted calculation.
            val title = if (adjustableSummary?.adjustedSummaryCalculation == null)
                "Adjustable Summary Calculation" else "Adjusted Summary Calculation"

            if (!displayControl.isPrint) {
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
                // In print mode a static heading replaces the clickable tab row.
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

            // The adjustments body pairs a scrolling column with a scrollbar driven by the same
            // scroll state.
            if (displayType == "adjustments") {
                val titleList = listOf("Description", "Value", "Reference")

                // On screen, changes made in this chip row reach displayControlState through
                // onDisplayControlChange; on the print pages they go to no-op handlers.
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
                                // Progress is shown only while new adjustments exist, which is
                                // also what enables submit.
                                ResultSection(submissionProgress)
                            }
                        }
                    }
                    VerticalScrollbar(
                        modifier = Modifier
                            .width(16.dp)
                            .fillMaxHeight(),
                        adapter = rememberScrollbarAdapter(scrollState)
                    )

                }
            } else {
                // Example: "calculations 2" gives 2, and a print name whose text after the first
                // space is not a number gives 1. On screen the value is 0, so no rows are
                // filtered.
                val printPageNum = if (displayControl.isPrint) {
                    displayType.substringAfter(" ").toIntOrNull() ?: 1
                } else {
                    0
                }
                // The value column header changes when an adjusted calculation exists, since the
                // rows can then show old and new values.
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

                            // Both calculations are passed in, and the page number decides which
                            // rows each of them keeps.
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

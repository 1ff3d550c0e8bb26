/*
 * Shows an existing self-employment annual allowances and adjustments declaration, a newly built
 * one, or both side by side, and passes every user action back to the caller through callbacks.
 * ProcessSEAAADialog holds the display-control and scroll state and renders SEAAAContent in two
 * places: in the dialog body, and again with print mode on to produce an image when Print is
 * pressed. SEAAAContent draws the header with Load and Delete, then the adjustments, allowances
 * and non-financials sections. Each section passes the existing and new data entries to comparison
 * rows. No data is changed here; the caller does that when the callbacks fire and then recomposes
 * with new parameters.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import java.awt.image.BufferedImage
import uk.co.norviria.pcitsabridge.data.AAAProcessData
import uk.co.norviria.pcitsabridge.data.SEAnnualAllowAndAdjust
import uk.co.norviria.pcitsabridge.data.print.PrintUtil
import uk.co.norviria.pcitsabridge.model.SubmissionProgress
import uk.co.norviria.pcitsabridge.util.Util

/**
 * Self-employment annual allowances and adjustments: the declaration held at HMRC against the
 * new one built from the data sources, with Load, Delete, Print and Submit.
 */
@Composable
fun ProcessSEAAADialog(
    seAAAProcessData: AAAProcessData,
    isTestMode: Boolean,
    isAgent: Boolean,
    seAnnualAllowAndAdjust: SEAnnualAllowAndAdjust?,
    newSEAnnualAllowAndAdjust: SEAnnualAllowAndAdjust?,
    submissionProgress: SubmissionProgress,
    onPrint: (List<BufferedImage>) -> Unit,
    onLoad: () -> Unit,
    onDelete: () -> Unit,
    onSubmit: (SEAnnualAllowAndAdjust) -> Unit,
    onDismiss: () -> Unit
) {
    // The dialog body and the print rendering share these column flags. The print path passes a
    // copy with isPrint set, so printing never changes what is shown on screen.
    var displayControl by remember {
        mutableStateOf(DisplayControl(showFilePath = false, showSheetName = false))
    }
    // Any pending new data counts as a change.
    val hasChanges = newSEAnnualAllowAndAdjust != null
    // Submit is offered only while nothing has been sent yet and there is new data to send.
    val nothingSubmitted = (submissionProgress is SubmissionProgress.Pending
            || submissionProgress is SubmissionProgress.UserWait)
    // Submit is a click handler rather than a composable, so it needs this scope to start the
    // suspending scroll animation.
    val scope = rememberCoroutineScope()
    // The print rendering uses the same scroll state as the dialog body, and pressing Submit
    // animates it back to the top.
    val scrollState = rememberScrollState()

    AppDialog(
        title = "Process Annual Allowances and Adjustments",
        width = 1200.dp,
        height = 1000.dp,
        onDismiss = onDismiss,
        controlRow = generateSubmitButtonRow(
            confirmMsg = Util.getSubmissionConfirmationMessage(isAgent, isTestMode),
            submitEnabled = nothingSubmitted && hasChanges,
            onPrint = {
                onPrint(
                    listOf(PrintUtil.generateImage {
                        // This is rendered off screen into a single image, so only the part that
                        // fits in that image is printed. With isPrint on, the Load and Delete
                        // buttons are left out and extra page margins are added.
                        SEAAAContent(
                            seAAAProcessData = seAAAProcessData,
                            seAnnualAllowAndAdjust = seAnnualAllowAndAdjust,
                            newSEAnnualAllowAndAdjust = newSEAnnualAllowAndAdjust,
                            submissionProgress = submissionProgress,
                            hasChanges = hasChanges,
                            scrollState = scrollState,
                            displayControl = displayControl.copy(isPrint = true),
                            onDisplayControlChange = { displayControl = it },
                            onLoad = onLoad,
                            onDelete = onDelete
                        )
                    })
                )
            },
            onSubmit = {
                scope.launch { scrollState.animateScrollTo(0) }
                newSEAnnualAllowAndAdjust?.also { onSubmit(it) }
            },
            onDismiss = onDismiss
        )
    ) {
        SEAAAContent(
            seAAAProcessData = seAAAProcessData,
            seAnnualAllowAndAdjust = seAnnualAllowAndAdjust,
            newSEAnnualAllowAndAdjust = newSEAnnualAllowAndAdjust,
            submissionProgress = submissionProgress,
            hasChanges = hasChanges,
            scrollState = scrollState,
            displayControl = displayControl,
            onDisplayControlChange = { displayControl = it },
            onLoad = onLoad,
            onDelete = onDelete
        )
    }
}

/**
 * Draws the header, the Load and Delete controls and the comparison sections. All data changes are
 * left to the caller through onLoad and onDelete.
 */
@Composable
fun SEAAAContent(
    seAAAProcessData: AAAProcessData,
    seAnnualAllowAndAdjust: SEAnnualAllowAndAdjust?,
    newSEAnnualAllowAndAdjust: SEAnnualAllowAndAdjust?,
    submissionProgress: SubmissionProgress,
    hasChanges: Boolean,
    scrollState: ScrollState,
    displayControl: DisplayControl,
    onDisplayControlChange: (DisplayControl) -> Unit,
    onLoad: () -> Unit,
    onDelete: () -> Unit
) {
    val nothingSubmitted = (submissionProgress is SubmissionProgress.Pending
            || submissionProgress is SubmissionProgress.UserWait)
    // The starting value is taken from the progress only on the first composition. Later progress
    // changes do not alter it, and once Load is pressed the button stays disabled for as long as
    // this content is composed.
    var generateEnabled by remember { mutableStateOf(nothingSubmitted) }
    // The due year is the first four characters plus 2. For example, "2024-25" gives 2024 + 2 =
    // 2026, shown as "31st Jan 2026". A year that does not parse falls back to -2 + 2 = 0.
    val taxYear = seAAAProcessData.taxYear
    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp).let {
            if (displayControl.isPrint) it.padding(start = 64.dp, end = 32.dp, top = 64.dp) else it
        },
    ) {
        Text(
            text = "Self-Employment Annual Allowances and Adjustments",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.SemiBold
        )
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(
                modifier = Modifier.padding(16.dp).widthIn(max = 300.dp),
            ) {
                // Payment falls due on 31st January of the second calendar year after the tax year starts
                val dueByYear = (taxYear.take(4).toIntOrNull() ?: -2) + 2
                LabelledValue(label = "Business", value = seAAAProcessData.businessSummary.tradingName)
                LabelledValue(label = "Tax Year", value = taxYear)
                LabelledValue(label = "Due by", value = "31st Jan $dueByYear")
                // The status depends only on whether a declaration already exists, not on whether
                // new data is pending.
                LabelledValue(
                    label = "Status",
                    value = if (seAnnualAllowAndAdjust == null) "Undeclared" else "Declared"
                )
            }
            // Load and Delete act on an existing declaration and are left off the printed copy.
            if (seAnnualAllowAndAdjust != null && !displayControl.isPrint) {
                Spacer(modifier = Modifier.width(48.dp))
                Button(
                    onClick = {
                        generateEnabled = false
                        onLoad()
                    },
                    enabled = generateEnabled
                ) {
                    Text("Load")
                }
                // A new version can only be submitted once the declaration is deleted.
                if (newSEAnnualAllowAndAdjust == null) {
                    // Because this state is remembered inside the branch, it is discarded when the
                    // Delete button leaves the composition, for example once new data arrives. The
                    // prompt then starts closed the next time the button appears.
                    var showDeleteDialog by remember { mutableStateOf(false) }
                    Spacer(modifier = Modifier.width(48.dp))
                    Button(onClick = { showDeleteDialog = true }) {
                        Text("Delete")
                    }
                    if (showDeleteDialog) {
                        // Confirming closes the prompt before calling onDelete. Cancel or
                        // dismissing the prompt only closes it, and nothing is deleted.
                        AlertDialog(
                            onDismissRequest = { showDeleteDialog = false },
                            confirmButton = {
                                Button(
                                    onClick = {
                                        showDeleteDialog = false
                                        onDelete()
                                    }
                                ) { Text("Delete") }
                            },
                            dismissButton = {
                                Button(onClick = { showDeleteDialog = false }) { Text("Cancel") }
                            },
                            title = { Text("Delete Annual Allowances and Adjustments") },
                            text = { Text("This action will remove the declaration from PCITSA. To submit a new version the declaration must be deleted.") }
                        )
                    }
                }
            }
        }
        HorizontalDivider(modifier = Modifier.padding(vertical = 16.dp))
        // When neither an existing nor a new declaration is present, nothing is drawn below the
        // divider.
        if (seAnnualAllowAndAdjust != null || newSEAnnualAllowAndAdjust != null) {
            // The header names both values only when a comparison is actually drawn, which means
            // both declarations exist.
            val valueTitle = if (seAnnualAllowAndAdjust != null && newSEAnnualAllowAndAdjust != null) {
                "Old Value -> New Value"
            } else "Value"
            DataTitleChipButtonsRow(
                titles = listOf("Description", valueTitle, "Reference"),
                displayControl = displayControl,
                onDisplayControlChange = onDisplayControlChange
            )
            // With no declaration the new data is the only value, so it is not compared with
            // itself.
            val seAAA = seAnnualAllowAndAdjust ?: newSEAnnualAllowAndAdjust!!
            val newSeAAA = if (seAnnualAllowAndAdjust == null) null else newSEAnnualAllowAndAdjust
            Row(verticalAlignment = Alignment.Top) {
                Column(
                    modifier = Modifier.weight(1f).padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 16.dp)
                        .verticalScroll(scrollState),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    // The sections appear in this fixed order. The submission result appears only
                    // when there is new data, because that is the only case in which Submit can be
                    // enabled.
                    AdjustmentsSection(seAAA, newSeAAA, displayControl)
                    AllowancesSection(seAAA, newSeAAA, displayControl)
                    NonFinancialsSection(seAAA, newSeAAA, displayControl)
                    if (hasChanges) {
                        ResultSection(submissionProgress)
                    }
                }
                // The scrollbar shares scrollState with the column, so dragging it and the Submit
                // scroll both move the same content.
                VerticalScrollbar(
                    rememberScrollbarAdapter(scrollState),
                    modifier = Modifier.width(16.dp).fillMaxHeight()
                )
            }
        }
    }
}

/**
 * Draws the allowances of the shown declaration, compared with the new one when it is passed in.
 * Only the trading income allowance is drawn when that allowance is in use, and otherwise all
 * allowance entries are drawn.
 */
@Composable
private fun AllowancesSection(
    seAAA: SEAnnualAllowAndAdjust,
    newSeAAA: SEAnnualAllowAndAdjust?,
    displayControl: DisplayControl
) {
    Text("Allowances", color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
    Column(
        modifier = Modifier.padding(start = 16.dp),
    ) {
        // Only the trading income allowance is shown when it is in use
        val consolidatedDisplay = newSeAAA?.isTradingAllowance ?: false ||
                (seAAA.isTradingAllowance && newSeAAA == null)
        // The new declaration's flag decides when it is present, and the shown declaration's flag
        // decides otherwise. For example, if the old declaration uses the trading allowance but
        // the new one does not, the full list is drawn.
        if (consolidatedDisplay) {
            // A single row with a blank label is drawn. When the allowances block is null, the
            // entry passed is null.
            SourceComparisonRow(
                "",
                seAAA.allowances?.getDataEntry("tradingIncomeAllowance"),
                newSeAAA?.allowances?.getDataEntry("tradingIncomeAllowance"),
                displayControl
            )
        } else {
            // A missing allowances block on the shown side becomes an empty list. The new side
            // stays null when there is no new data, so each row shows a single value.
            SourceComparisonRows(
                entries = seAAA.allowances?.getDataEntries() ?: emptyList(),
                newEntries = newSeAAA?.allowances?.getDataEntries(),
                displayControl = displayControl
            )
        }
    }
}

/**
 * Draws every adjustment entry of the shown declaration against the new one. Unlike the allowances
 * section, there is no filtering by entry.
 */
@Composable
private fun AdjustmentsSection(
    seAAA: SEAnnualAllowAndAdjust,
    newSeAAA: SEAnnualAllowAndAdjust?,
    displayControl: DisplayControl
) {
    Text("Adjustments", color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
    Column(
        modifier = Modifier.padding(start = 16.dp),
    ) {
        SourceComparisonRows(
            entries = seAAA.adjustments?.getDataEntries() ?: emptyList(),
            newEntries = newSeAAA?.adjustments?.getDataEntries(),
            displayControl = displayControl
        )
    }
}

/**
 * Draws the non-financial entries. Unlike the other two sections, it leaves out its heading
 * entirely when neither side has this block.
 */
@Composable
private fun NonFinancialsSection(
    seAAA: SEAnnualAllowAndAdjust,
    newSeAAA: SEAnnualAllowAndAdjust?,
    displayControl: DisplayControl
) {
    // The section is left out when neither side has non-financial information.
    if (seAAA.nonFinancials == null && newSeAAA?.nonFinancials == null) return
    Text("Non-Financials", color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
    Column(
        modifier = Modifier.padding(start = 16.dp),
    ) {
        // When only the new side has this block, the entries list is empty and only the new
        // entries remain to be drawn.
        SourceComparisonRows(
            entries = seAAA.nonFinancials?.getDataEntries() ?: emptyList(),
            newEntries = newSeAAA?.nonFinancials?.getDataEntries(),
            displayControl = displayControl
        )
    }
}

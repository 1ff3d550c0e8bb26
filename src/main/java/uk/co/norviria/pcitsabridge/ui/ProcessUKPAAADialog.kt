/*
 * Shows a dialog for reviewing, loading, deleting and submitting UK property annual allowances and
 * adjustments for one tax year. ProcessUKPAAADialog owns the display-control and scroll state and
 * builds the print and submit button row. It renders UKPAAAContent twice: once inside the dialog,
 * and once into a print image with isPrint set. UKPAAAContent shows a tax-year header, Load and
 * Delete controls, and adjustment and allowance sections that compare the declared values with new
 * ones. Load, delete and submit are passed up as callbacks, and their results come back as new
 * parameter values on the next recomposition.
 */
package uk.co.norviria.pcitsabridge.ui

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
import uk.co.norviria.pcitsabridge.data.UKPAnnualAllowAndAdjust
import uk.co.norviria.pcitsabridge.data.print.PrintUtil
import uk.co.norviria.pcitsabridge.model.SubmissionProgress
import uk.co.norviria.pcitsabridge.util.Util

/**
 * Top-level dialog; ukpAnnualAllowAndAdjust is the already declared data and
 * newUKPAnnualAllowAndAdjust the data waiting to be submitted, and either may be null.
 */
@Composable
fun ProcessUKPAAADialog(
    ukpAAAProcessData: AAAProcessData,
    isTestMode: Boolean,
    isAgent: Boolean,
    ukpAnnualAllowAndAdjust: UKPAnnualAllowAndAdjust?,
    newUKPAnnualAllowAndAdjust: UKPAnnualAllowAndAdjust?,
    submissionProgress: SubmissionProgress,
    onPrint: (List<BufferedImage>) -> Unit,
    onLoad: () -> Unit,
    onDelete: () -> Unit,
    onSubmit: (UKPAnnualAllowAndAdjust) -> Unit,
    onDismiss: () -> Unit
) {
    // Recomputed when both inputs become present (e.g. new data loaded after opening), so
    // compareWithPrevious follows them.
    var displayControl by remember(ukpAnnualAllowAndAdjust != null && newUKPAnnualAllowAndAdjust != null) {
        mutableStateOf(
            DisplayControl(
                showFilePath = false,
                showSheetName = false,
                compareWithPrevious = (
                        ukpAnnualAllowAndAdjust != null
                        && newUKPAnnualAllowAndAdjust != null
                        )
            )
        )
    }
    // Any new data counts as a change, whether or not a previous declaration exists.
    val hasChanges = newUKPAnnualAllowAndAdjust != null
    // Submission counts as not started only in these two states, and Submit is enabled only when
    // this holds and hasChanges is true.
    val nothingSubmitted = (submissionProgress is SubmissionProgress.Pending
            || submissionProgress is SubmissionProgress.UserWait)
    // The coroutine scope is needed because animateScrollTo suspends and is called from a plain
    // click handler.
    val scope = rememberCoroutineScope()
    val scrollState = rememberScrollState()

    // The dialog has a fixed size of 1200 by 1000 dp; the content's own scroll column handles
    // overflow.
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
                        // The print image is a separate composition of the same content with
                        // isPrint forced to true, which adds page margins and hides the Load and
                        // Delete controls. It shares the on-screen scroll state and writes
                        // display-control changes back to the dialog's state.
                        UKPAAAContent(
                            ukpAAAProcessData = ukpAAAProcessData,
                            ukpAnnualAllowAndAdjust = ukpAnnualAllowAndAdjust,
                            newUKPAnnualAllowAndAdjust = newUKPAnnualAllowAndAdjust,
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
                newUKPAnnualAllowAndAdjust?.also { onSubmit(it) }
            },
            onDismiss = onDismiss
        )
    ) {
        // On-screen content uses displayControl unchanged, so chip toggles made here also affect
        // the next print.
        UKPAAAContent(
            ukpAAAProcessData = ukpAAAProcessData,
            ukpAnnualAllowAndAdjust = ukpAnnualAllowAndAdjust,
            newUKPAnnualAllowAndAdjust = newUKPAnnualAllowAndAdjust,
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
 * Lays out the header, the action buttons and the comparison sections, and keeps its own
 * Load-button state.
 */
@Composable
fun UKPAAAContent(
    ukpAAAProcessData: AAAProcessData,
    ukpAnnualAllowAndAdjust: UKPAnnualAllowAndAdjust?,
    newUKPAnnualAllowAndAdjust: UKPAnnualAllowAndAdjust?,
    submissionProgress: SubmissionProgress,
    hasChanges: Boolean,
    scrollState: androidx.compose.foundation.ScrollState,
    displayControl: DisplayControl,
    onDisplayControlChange: (DisplayControl) -> Unit,
    onLoad: () -> Unit,
    onDelete: () -> Unit
) {
    val nothingSubmitted = (submissionProgress is SubmissionProgress.Pending
            || submissionProgress is SubmissionProgress.UserWait)
    // Remembered once from the first submission state with no key, so later changes to
    // submissionProgress don't re-enable it. After Load is clicked it stays false while this
    // content remains composed.
    var generateEnabled by remember { mutableStateOf(nothingSubmitted) }
    val taxYear = ukpAAAProcessData.taxYear
    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp).let {
            // Print output gets extra left, right and top margins on top of the normal 16 dp
            // padding.
            if (displayControl.isPrint) it.padding(start = 64.dp, end = 32.dp, top = 64.dp) else it
        },
    ) {
        Text(
            text = "UK Property Annual Allowances and Adjustments",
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
                // For a tax year of "2023-24", take(4) gives 2023 and dueByYear is 2025. If the
                // first four characters don't parse, the value becomes -2 + 2 = 0.
                LabelledValue(
                    label = "Tax Year",
                    value = taxYear
                )
                LabelledValue(
                    label = "Due by",
                    value = "31st Jan $dueByYear"
                )
                LabelledValue(
                    label = "Status",
                    value = if (ukpAnnualAllowAndAdjust == null) "Undeclared" else "Declared"
                )
            }
            // Load and Delete apply only to an existing declaration and are never drawn in print
            // output.
            if (ukpAnnualAllowAndAdjust != null && !displayControl.isPrint) {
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
                if (newUKPAnnualAllowAndAdjust == null) {
                    // No update is in progress so delete button enabled
                    var showDeleteDialog by remember { mutableStateOf(false) }
                    Spacer(modifier = Modifier.width(48.dp))
                    Button(
                        onClick = { showDeleteDialog = true }
                    ) {
                        Text("Delete")
                    }
                    if (showDeleteDialog) {
                        // Confirm closes the dialog before calling onDelete; dismissing or
                        // pressing Cancel only closes it.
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
                                Button(
                                    onClick = { showDeleteDialog = false }
                                ) { Text("Cancel") }
                            },
                            title = { Text("Delete Annual Allowances and Adjustments") },
                            text = { Text("This action will remove the declaration from PCITSA. To submit a new version the declaration must be deleted.") }
                        )
                    }
                }
            }
        }
        HorizontalDivider(modifier = Modifier.padding(vertical = 16.dp))
        // Neither section is shown until at least one data set exists.
        if (ukpAnnualAllowAndAdjust != null || newUKPAnnualAllowAndAdjust != null) {
            // The arrow heading is used only when both old and new data exist, which is exactly
            // when rows show a comparison.
            val valueTitle = if (ukpAnnualAllowAndAdjust != null && newUKPAnnualAllowAndAdjust != null) {
                "Old Value -> New Value"
            } else "Value"
            val titles = listOf("Description", valueTitle, "Reference")
            DataTitleChipButtonsRow(
                titles = titles,
                displayControl = displayControl,
                onDisplayControlChange = onDisplayControlChange
            )
            // The enclosing condition ensures at least one side is non-null, so this picks the
            // existing declaration if present and otherwise the new data.
            val ukpAAA = ukpAnnualAllowAndAdjust ?: newUKPAnnualAllowAndAdjust!!
            // With no existing declaration the new data is already in ukpAAA, so newUkpAAA is set
            // to null and rows show single values. For example, existing null and new X gives
            // ukpAAA = X and newUkpAAA = null.
            val newUkpAAA = if (ukpAnnualAllowAndAdjust == null) null else newUKPAnnualAllowAndAdjust
            Row(verticalAlignment = Alignment.Top) {
                Column(
                    modifier = Modifier.weight(1f).padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 16.dp)
                        .verticalScroll(scrollState),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    AdjustmentsSection(ukpAAA, newUkpAAA, displayControl)
                    AllowancesSection(ukpAAA, newUkpAAA, displayControl)
                    // The submission result appears only when there is something to submit, below
                    // both data sections.
                    if (hasChanges) {
                        ResultSection(submissionProgress)
                    }
                }
                // The scrollbar shares scrollState with the column, so the submit handler's scroll
                // to 0 moves both.
                VerticalScrollbar(
                    rememberScrollbarAdapter(scrollState),
                    modifier = Modifier.width(16.dp).fillMaxHeight()
                )
            }
        }
    }
}

/**
 * Shows either a single property-income-allowance row or every allowance entry, depending on which
 * data uses that allowance.
 */
@Composable
private fun AllowancesSection(
    ukpAAA: UKPAnnualAllowAndAdjust?,
    newUkpAAA: UKPAnnualAllowAndAdjust?,
    displayControl: DisplayControl
) {
    Text("Allowances", color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
    Column(
        modifier = Modifier.padding(start = 16.dp),
    ) {
        // Only the property income allowance is shown when it is in use
        val consolidatedDisplay = newUkpAAA?.isPropertyAllowance() ?: false ||
                (ukpAAA?.isPropertyAllowance() ?: false && newUkpAAA == null)
        // Elvis binds tighter than && and ||, so this is true when the new data uses the property
        // allowance, or when only old data exists and it does. If the old data uses it but the new
        // data doesn't, the full list is shown instead.
        if (consolidatedDisplay) {
            // Looked up by key on each side; either result may be null when that side is absent.
            val propertyAllowance = ukpAAA?.allowances?.getDataEntry("propertyIncomeAllowance")
            val newPropertyAllowance = newUkpAAA?.allowances?.getDataEntry("propertyIncomeAllowance")
            // An empty label is passed, so only the entry's own description identifies the row.
            SourceComparisonRow("", propertyAllowance, newPropertyAllowance, displayControl)
        } else {
            // Old entries default to an empty list, but newEntries stays null when there is no new
            // data, which keeps "no new data" distinct from "new data with no entries".
            SourceComparisonRows(
                entries = ukpAAA?.allowances?.getDataEntries() ?: emptyList(),
                newEntries = newUkpAAA?.allowances?.getDataEntries(),
                displayControl = displayControl
            )
        }
    }
}

/**
 * Adjustments have no consolidated form and always list every entry, compared the same way as
 * allowances.
 */
@Composable
private fun AdjustmentsSection(
    ukpAAA: UKPAnnualAllowAndAdjust?,
    newUkpAAA: UKPAnnualAllowAndAdjust?,
    displayControl: DisplayControl
) {
    Text("Adjustments", color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
    Column(
        modifier = Modifier.padding(start = 16.dp),
    ) {
        SourceComparisonRows(
            entries = ukpAAA?.adjustments?.getDataEntries() ?: emptyList(),
            newEntries = newUkpAAA?.adjustments?.getDataEntries(),
            displayControl = displayControl
        )
    }
}

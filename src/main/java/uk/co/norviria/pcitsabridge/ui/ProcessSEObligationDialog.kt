/*
 * A Compose dialog for reviewing a self-employment period submission, loading earlier data and
 * then submitting or printing it. ProcessSEObligationDialog owns the display toggles and builds
 * the print and submit callbacks. SEObligationContent draws the same body on screen and, with
 * isPrint set, into the image that PrintUtil.generateImage produces. The body shows an Income
 * section, an Expenses section and a Disallowable Expenses section. Each section gets a baseline
 * submission plus an optional newer one and passes their data entries to the comparison rows.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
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
import java.awt.image.BufferedImage
import kotlinx.coroutines.launch
import uk.co.norviria.pcitsabridge.model.dataEntries
import uk.co.norviria.pcitsabridge.data.IEReturnProcessData
import uk.co.norviria.pcitsabridge.data.SEPeriodSubmission
import uk.co.norviria.pcitsabridge.data.print.PrintUtil
import uk.co.norviria.pcitsabridge.model.SubmissionProgress
import uk.co.norviria.pcitsabridge.model.matches
import uk.co.norviria.pcitsabridge.util.Util

/**
 * The parent supplies the submissions and submissionProgress and reacts through onLoad and
 * onSubmit. This dialog keeps only the DisplayControl state and a shared scroll position.
 */
@Composable
fun ProcessSEObligationDialog(
    ieReturnData: IEReturnProcessData,
    isTestMode: Boolean,
    isAgent: Boolean,
    sePeriodSubmission: SEPeriodSubmission?,
    newSEPeriodSubmission: SEPeriodSubmission?,
    submissionProgress: SubmissionProgress,
    onPrint: (List<BufferedImage>) -> Unit,
    onLoad: () -> Unit,
    onSubmit: (SEPeriodSubmission) -> Unit,
    onDismiss: () -> Unit
) {

    // Recomputed when both submissions become present (e.g. Load after opening), so
    // compareWithPrevious follows them.
    var displayControl by remember(sePeriodSubmission != null && newSEPeriodSubmission != null) {
        mutableStateOf(
            DisplayControl(
                showFilePath = false,
                showSheetName = false,
                compareWithPrevious = sePeriodSubmission != null && newSEPeriodSubmission != null
            )
        )
    }

    // The return counts as changed when a new submission is present or the return is still open,
    // so an open return enables Submit even before anything is loaded.
    val hasChanges = newSEPeriodSubmission != null || (ieReturnData.ieReturn.isOpen)
    // Submit stays enabled only while progress is Pending or UserWait, so after a submission has
    // started the button turns off.
    val nothingSubmitted = submissionProgress is SubmissionProgress.Pending ||
            submissionProgress is SubmissionProgress.UserWait

    val scrollState = rememberScrollState()
    val scope = rememberCoroutineScope()

    // The remember keys rebuild the lambda when any captured input changes. displayControl is a
    // delegated state read when the lambda runs, so the print uses the current toggles.
    val onPrintClick = remember(
        onPrint,
        ieReturnData,
        sePeriodSubmission,
        newSEPeriodSubmission,
        submissionProgress,
        hasChanges,
        scrollState,
        onLoad
    ) {
        {
            // The content is rendered a second time off screen with isPrint true, which hides the
            // Load button and adds print margins. The result is one image in a single-element
            // list.
            onPrint(
                listOf(PrintUtil.generateImage {
                    SEObligationContent(
                        ieReturnData = ieReturnData,
                        sePeriodSubmission = sePeriodSubmission,
                        newSEPeriodSubmission = newSEPeriodSubmission,
                        submissionProgress = submissionProgress,
                        hasChanges = hasChanges,
                        scrollState = scrollState,
                        displayControl = displayControl.copy(isPrint = true),
                        onDisplayControlChange = { displayControl = it },
                        onLoad = onLoad
                    )
                })
            )
        }
    }
    // The scroll back to the top runs in a coroutine and is not awaited, so onSubmit is called
    // straight away. With no new submission a click only scrolls.
    val onSubmitClick = remember(scope, scrollState, newSEPeriodSubmission, onSubmit) {
        {
            scope.launch { scrollState.scrollTo(0) }
            if (newSEPeriodSubmission != null) {
                onSubmit(newSEPeriodSubmission)
            }
        }
    }

    // The confirmation text depends on both isAgent and isTestMode. The submit button is enabled
    // only when nothingSubmitted and hasChanges are both true.
    AppDialog(
        title = "Process Self-Employment Obligation",
        width = 1200.dp,
        height = 1000.dp,
        onDismiss = onDismiss,
        controlRow = generateSubmitButtonRow(
            confirmMsg = Util.getSubmissionConfirmationMessage(isAgent, isTestMode),
            submitEnabled = nothingSubmitted && hasChanges,
            onPrint = onPrintClick,
            onSubmit = onSubmitClick,
            onDismiss = onDismiss
        ),
        content = {
            SEObligationContent(
                ieReturnData = ieReturnData,
                sePeriodSubmission = sePeriodSubmission,
                newSEPeriodSubmission = newSEPeriodSubmission,
                submissionProgress = submissionProgress,
                hasChanges = hasChanges,
                scrollState = scrollState,
                displayControl = displayControl.copy(isPrint = false),
                onDisplayControlChange = { displayControl = it },
                onLoad = onLoad
            )
        }
    )

}

/**
 * The same composable serves the live dialog and the printed image. It works out nothingSubmitted
 * itself from submissionProgress instead of taking it as a parameter.
 */
@Composable
fun SEObligationContent(
    ieReturnData: IEReturnProcessData,
    sePeriodSubmission: SEPeriodSubmission?,
    newSEPeriodSubmission: SEPeriodSubmission?,
    submissionProgress: SubmissionProgress,
    hasChanges: Boolean,
    scrollState: ScrollState,
    displayControl: DisplayControl,
    onDisplayControlChange: (DisplayControl) -> Unit,
    onLoad: () -> Unit,
) {

    val nothingSubmitted = submissionProgress is SubmissionProgress.Pending ||
            submissionProgress is SubmissionProgress.UserWait

    // In print mode the extra start, top and end padding is added on top of the base 16dp.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .then(if (displayControl.isPrint) Modifier.padding(start = 64.dp, top = 64.dp, end = 32.dp) else Modifier)
    ) {

        Row {
            Text("Self-Employment Quarterly Update", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.width(48.dp))
            TitleLarge(ieReturnData.businessSummary.tradingName)
        }

        // status text and the label of the load button
        val (status, buttLabel) = when {
            ieReturnData.ieReturn.isFulfilled -> "Fulfilled" to "Load Amendments"
            ieReturnData.ieReturn.isPartial -> "Partial to ${sePeriodSubmission?.period?.substringAfter('-')}" to  "Load Updates"
            else -> "Open" to ""
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.padding(16.dp).widthIn(max = 300.dp)) {
                LabelledValue("Period", ieReturnData.ieReturn.period)
                LabelledValue("Due by", ieReturnData.ieReturn.dueBy)
                LabelledValue("Status", status)
            }
            // Load is offered only when an existing submission is shown, nothing new has been
            // loaded yet, and the view is not a print. It is enabled only when nothing has been
            // submitted and there are no changes.
            if (sePeriodSubmission != null && newSEPeriodSubmission == null && !displayControl.isPrint) {
                Spacer(Modifier.width(48.dp))
                Button(
                    onClick = { onLoad() },
                    enabled = nothingSubmitted && hasChanges.not()
                ) {
                    Text(buttLabel)
                }
            }
        }

        HorizontalDivider()

        // If neither submission exists, only the header, the status block and the divider are
        // drawn.
        if (sePeriodSubmission != null || newSEPeriodSubmission != null) {

            // The middle column heading switches to the old-to-new form only when both submissions
            // are present, matching the comparison mode below.
            DataTitleChipButtonsRow(
                titles = listOf("Description", if (sePeriodSubmission != null && newSEPeriodSubmission != null) "Old Value -> New Value" else "Value", "Reference"),
                displayControl = displayControl,
                onDisplayControlChange = onDisplayControlChange
            )

            // The baseline is the existing submission if there is one, otherwise the new one; the
            // enclosing check makes the !! non-null. newSeps is kept only alongside an existing
            // submission, so a new-only submission shows as plain values and not as a comparison.
            val seps = sePeriodSubmission ?: newSEPeriodSubmission!!
            val newSeps = if (sePeriodSubmission == null) null else newSEPeriodSubmission

            Row {
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 16.dp)
                        .verticalScroll(scrollState),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {

                    IncomeSection(seps, newSeps, displayControl)
                    ExpensesSection(seps, newSeps, displayControl)
                    DisallowableExpensesSection(seps, newSeps, displayControl)
                    // The result of submission is shown only when there is something to submit.
                    if (hasChanges) {
                        ResultSection(submissionProgress)
                    }
                }
                // The scrollbar shares scrollState with the column, and the submit callback resets
                // that same state.
                VerticalScrollbar(
                    adapter = rememberScrollbarAdapter(scrollState),
                    modifier = Modifier
                        .width(16.dp)
                        .fillMaxHeight()
                )
            }
        }

    }
}

@Composable
private fun IncomeSection(seps: SEPeriodSubmission?, newSeps: SEPeriodSubmission?, displayControl: DisplayControl) {
    Text("Income", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleLarge)
    Column(Modifier.padding(start = 16.dp)) {
        SourceComparisonRows(
            entries = seps?.periodIncome?.dataEntries ?: emptyList(),
            newEntries = newSeps?.periodIncome?.dataEntries,
            displayControl = displayControl
        )
    }
}

@Composable
private fun ExpensesSection(seps: SEPeriodSubmission?, newSeps: SEPeriodSubmission?, displayControl: DisplayControl) {
    Text("Expenses", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleLarge)
    Column(Modifier.padding(start = 16.dp)) {
        // The new submission's consolidated flag wins. The old one's is used only when there is no
        // new submission, and the default is false. For example, an old consolidated submission
        // with an itemised new one shows itemised rows.
        if (newSeps?.isConsolidated() ?: seps?.isConsolidated() ?: false) {
            SourceComparisonRow(
                prefix = "",
                dse = seps?.periodExpenses?.getDataEntry("consolidatedExpenses"),
                newDse = newSeps?.periodExpenses?.getDataEntry("consolidatedExpenses"),
                displayControl = displayControl
            )
        } else {
            // In itemised mode the consolidatedExpenses entry is filtered out of both lists, so it
            // never appears next to the item rows.
            SourceComparisonRows(
                entries = seps?.periodExpenses?.dataEntries?.filterNot{it.key.matches("consolidatedExpenses")} ?: emptyList(),
                newEntries = newSeps?.periodExpenses?.dataEntries?.filterNot{it.key.matches("consolidatedExpenses")},
                displayControl = displayControl
            )
        }
    }
}

@Composable
private fun DisallowableExpensesSection(seps: SEPeriodSubmission?, newSeps: SEPeriodSubmission?, displayControl: DisplayControl) {
    // hide if we contain consolidated expenses data
    if (newSeps?.isConsolidated() ?: false || seps?.isConsolidated() ?: false && newSeps == null) {
        return
    }
    Text("Disallowable Expenses", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleLarge)
    Column(Modifier.padding(start = 16.dp)) {
        SourceComparisonRows(
            entries = seps?.periodDisallowableExpenses?.dataEntries ?: emptyList(),
            newEntries = newSeps?.periodDisallowableExpenses?.dataEntries ?: emptyList(),
            displayControl = displayControl
        )
    }
}

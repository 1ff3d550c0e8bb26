/*
 * Shows a dialog for reviewing and submitting a UK property quarterly update, comparing an
 * existing period submission with a newly loaded one. ProcessUKPObligationDialog holds the display
 * toggles and scroll state and passes them into UKPObligationContent twice: once for the on-screen
 * body and once, with isPrint set, to build an image for printing. UKPObligationContent draws the
 * period header and a load button, then Income and Expenses sections that pass old and new data
 * entries to SourceComparisonRows. Submit is enabled only while nothing has been sent and there is
 * something to send, and load is enabled only while there is nothing to send yet.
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
import uk.co.norviria.pcitsabridge.data.UKPPeriodSubmission
import uk.co.norviria.pcitsabridge.data.print.PrintUtil
import uk.co.norviria.pcitsabridge.model.SubmissionProgress
import uk.co.norviria.pcitsabridge.model.matches
import uk.co.norviria.pcitsabridge.util.Util

@Composable
fun ProcessUKPObligationDialog(
    ieReturnData: IEReturnProcessData, isTestMode: Boolean,
    isAgent: Boolean,
    ukpPeriodSubmission: UKPPeriodSubmission?, newUKPPeriodSubmission: UKPPeriodSubmission?,
    submissionProgress: SubmissionProgress, onPrint: (List<BufferedImage>) -> Unit,
    onLoad: () -> Unit, onSubmit: (UKPPeriodSubmission) -> Unit, onDismiss: () -> Unit,
) {
    // The state is keyed on whether both submissions exist, so it is rebuilt when that changes,
    // for example when a load supplies a new submission. Any toggles set before that are dropped,
    // and compareWithPrevious is reset to true.
    var displayControl by remember((ukpPeriodSubmission != null) && (newUKPPeriodSubmission != null)) {
        mutableStateOf(DisplayControl(
            showFilePath = false, showSheetName = false,
            compareWithPrevious = ((ukpPeriodSubmission != null) && (newUKPPeriodSubmission != null))))
    }
    // True once a new submission has been loaded, and also while the return is still open even
    // when nothing new has been loaded.
    val hasChanges =
        ((newUKPPeriodSubmission != null) || ieReturnData.ieReturn.isOpen)
    // Pending and UserWait are the two states before a submission starts. Any other progress state
    // disables submit here and the load button in the content.
    val nothingSubmitted =
        ((submissionProgress is SubmissionProgress.Pending) || (submissionProgress is SubmissionProgress.UserWait))
    val scope = rememberCoroutineScope()
    val scrollState = rememberScrollState()

    // On submit, the content scrolls to its end, where ResultSection shows progress, and then the
    // new submission is handed to onSubmit. If no new submission exists, the click only scrolls.
    AppDialog(
        title = "Process UK Property Obligation",
        width = 1200.dp,
        height = 1000.dp,
        onDismiss = onDismiss,
        controlRow = generateSubmitButtonRow(
            Util.getSubmissionConfirmationMessage(isAgent, isTestMode),
            submitEnabled = (nothingSubmitted && hasChanges),
            onPrint = {
                onPrint(listOf(PrintUtil.generateImage {
                    // The print image renders the same content with isPrint true, which adds page
                    // margins and hides the load button. Its change callback writes into the same
                    // displayControl state as the screen.
                    UKPObligationContent(ieReturnData,
                        ukpPeriodSubmission, newUKPPeriodSubmission, submissionProgress,
                        hasChanges, scrollState, displayControl.copy(isPrint = true), {
                            displayControl = it
                        }, onLoad)
                }))
            },
            onSubmit = {
                scope.launch { scrollState.animateScrollTo(scrollState.maxValue) }
                newUKPPeriodSubmission?.let { onSubmit(it) }
            },
            onDismiss = onDismiss,
        ),
    ) {
        // The on-screen body always renders with isPrint false and shares scrollState with the
        // submit scroll.
        UKPObligationContent(ieReturnData,
            ukpPeriodSubmission, newUKPPeriodSubmission, submissionProgress,
            hasChanges, scrollState, displayControl.copy(isPrint = false), {
                displayControl = it
            }, onLoad)
    }
}

@Composable
fun UKPObligationContent(
    ieReturnData: IEReturnProcessData,
    ukpPeriodSubmission: UKPPeriodSubmission?, newUKPPeriodSubmission: UKPPeriodSubmission?,
    submissionProgress: SubmissionProgress, hasChanges: Boolean, scrollState: ScrollState,
    displayControl: DisplayControl, onDisplayControlChange: (DisplayControl) -> Unit,
    onLoad: () -> Unit,
) {
    val nothingSubmitted =
        ((submissionProgress is SubmissionProgress.Pending) || (submissionProgress is SubmissionProgress.UserWait))
    // This takes the opposite side of hasChanges from submit: loading is offered only when no new
    // submission exists and the return is not open.
    val generateEnabled = (nothingSubmitted && !hasChanges)
    Column(
        modifier = (Modifier.fillMaxSize().padding(16.dp).then(
            if (displayControl.isPrint) Modifier.padding(start = 64.dp, top = 64.dp, end = 32.dp)
            else Modifier
        ))
    ) {
        Text(
            "UK Property Quarterly Update",
            color = (MaterialTheme.colorScheme.primary),
            fontWeight = (FontWeight.SemiBold),
            style = (MaterialTheme.typography.titleLarge)
        )
        // Status and button label come from the return state. Fulfilled gives "Load Amendments",
        // and partial gives "Load Updates" with the text after the first '-' of the existing
        // period, so a period "A-B" shows "Partial to B". Open gives an empty label, but then
        // hasChanges is true and the button would be disabled anyway.
        val pair: Pair<String, String> =
            if (ieReturnData.ieReturn.isFulfilled) Pair(
                "Fulfilled",
                "Load Amendments"
            ) else if (ieReturnData.ieReturn.isPartial) Pair(
                ("Partial to " + ukpPeriodSubmission?.period?.substringAfter('-')),
                "Load Updates"
            ) else Pair("Open", "")
        val (status, buttLabel) = pair
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = (Modifier.padding(16.dp).widthIn(max = 300.dp))) {
                LabelledValue("Period", ieReturnData.ieReturn.period)
                LabelledValue("Due by", ieReturnData.ieReturn.dueBy)
                LabelledValue("Status", status)
            }
            // The load button appears only when an old submission exists, nothing new is loaded,
            // and the content is not being printed.
            if ((ukpPeriodSubmission != null) &&
                (newUKPPeriodSubmission == null) && !displayControl.isPrint) {
                Spacer(modifier = (Modifier.width(48.dp)))
                Button(onClick = { onLoad() }, enabled = generateEnabled) { Text(buttLabel) }
            }
        }
        HorizontalDivider()
        // The data area is drawn only when at least one submission exists; otherwise the dialog
        // shows just the header and divider.
        if ((ukpPeriodSubmission != null) || (newUKPPeriodSubmission != null)) {
            // The value heading takes the "old -> new" form only when both submissions exist and a
            // comparison is shown.
            val valueTitle =
                if ((ukpPeriodSubmission != null) &&
                    (newUKPPeriodSubmission != null)) "Old Value -> New Value"
                else "Value"
            val dataTitles = listOf("Description", valueTitle, "Reference")
            DataTitleChipButtonsRow(dataTitles, displayControl, onDisplayControlChange)
            // When only the new submission exists, it is shown as the primary one with nothing to
            // compare. The `!!` runs only when ukpPeriodSubmission is null, and the check above
            // then guarantees newUKPPeriodSubmission is not null.
            val thisUKPPeriodSubmission = ukpPeriodSubmission ?: newUKPPeriodSubmission!!
            val thisNewUKPPeriodSubmission = if (ukpPeriodSubmission == null) null
            else newUKPPeriodSubmission
            Row(verticalAlignment = Alignment.Top) {
                // Each section lays out within this single scrolling column. The scrollbar next to
                // it reads the same scrollState.
                Column(
                    modifier = (Modifier.weight(1f).padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 16.dp).verticalScroll(scrollState)),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    IncomeSection(thisUKPPeriodSubmission, thisNewUKPPeriodSubmission, displayControl)
                    ExpensesSection(thisUKPPeriodSubmission, thisNewUKPPeriodSubmission, displayControl)
                    // Results are shown only when there is something to submit, which matches the
                    // condition for enabling submit.
                    if (hasChanges) {
                        ResultSection(submissionProgress)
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

@Composable
private fun IncomeSection(
    upp: UKPPeriodSubmission, newUpp: UKPPeriodSubmission?,
    displayControl: DisplayControl,
) {
    Text("Income",
        color = (MaterialTheme.colorScheme.primary),
        fontWeight = (FontWeight.SemiBold),
        style = (MaterialTheme.typography.titleLarge)
    )
    Column(modifier = (Modifier.padding(start = 16.dp))) {
        // A missing income block gives an empty old list but a null new list, so
        // SourceComparisonRows can tell "no new data" apart from "no old income".
        SourceComparisonRows(
            entries = (upp.income?.dataEntries ?: emptyList()),
            newEntries = newUpp?.income?.dataEntries,
            displayControl = displayControl
        )
    }
}

@Composable
private fun ExpensesSection(
    upp: UKPPeriodSubmission?, newUpp: UKPPeriodSubmission?,
    displayControl: DisplayControl,
) {
    Text("Expenses",
        color = (MaterialTheme.colorScheme.primary),
        fontWeight = (FontWeight.SemiBold),
        style = (MaterialTheme.typography.titleLarge)
    )
    Column(modifier = (Modifier.padding(start = 16.dp))) {
        // Consolidated display when the new submission is consolidated, or the old one is with nothing new
        val consolidatedDisplay =
            ((newUpp?.isConsolidated == true) ||
                    ((upp?.isConsolidated == true) && (newUpp == null)))
        if (consolidatedDisplay) {
            // For each allowed consolidated field, the matching entry is looked up in the old and
            // new expenses. mapNotNull drops fields that are absent, so the two lists follow the
            // field order but can differ in length.
            val entries =
                UKPPeriodSubmission.allowedUKPConsolidatedFields.mapNotNull {
                    upp?.expenses?.getDataEntry(
                        it
                    )
                }
            val newEntries =
                UKPPeriodSubmission.allowedUKPConsolidatedFields.mapNotNull {
                    newUpp?.expenses?.getDataEntry(
                        it
                    )
                }
            SourceComparisonRows(entries = entries, newEntries = newEntries, displayControl = displayControl)
        } else {
            // In itemised mode, every expense entry is kept except those whose key matches
            // "consolidatedExpenses". Missing old expenses become an empty list, while missing new
            // expenses stay null.
            val entries =
                upp?.expenses?.dataEntries?.filter {
                    !it.key.matches("consolidatedExpenses")
                }
            val newEntries =
                newUpp?.expenses?.dataEntries?.filter {
                    !it.key.matches("consolidatedExpenses")
                }
            SourceComparisonRows(entries = (entries ?: emptyList()), newEntries = newEntries, displayControl = displayControl)
        }
    }
}

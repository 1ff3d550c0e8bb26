/*
 * Shows a dialog for reviewing and submitting a foreign property quarterly update, comparing an
 * already submitted period with a newly loaded one where both exist.
 * ProcessForeignPropObligationDialog holds the display toggles and scroll state and wires print,
 * submit and dismiss into the dialog's control row. It renders FPObligationContent on screen, and
 * again for printing once per pair of properties. FPObligationContent chooses the status and load
 * button, then for each property finds the matching elements in the old and new submissions and
 * hands them to IncomeSection and ExpensesSection. Those build entry lists for
 * SourceComparisonRows, and toggle changes flow back up through onDisplayControlChange into the
 * dialog's state.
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
import uk.co.norviria.pcitsabridge.data.FPPeriodSubmission
import uk.co.norviria.pcitsabridge.data.ForeignPropertyDetail
import uk.co.norviria.pcitsabridge.data.ForeignPropertyElement
import uk.co.norviria.pcitsabridge.data.IEReturnProcessData
import uk.co.norviria.pcitsabridge.data.print.PrintUtil
import uk.co.norviria.pcitsabridge.model.SubmissionProgress
import uk.co.norviria.pcitsabridge.model.matches
import uk.co.norviria.pcitsabridge.util.Util

@Composable
fun ProcessForeignPropObligationDialog(
    ieReturnData: IEReturnProcessData,
    isTestMode: Boolean,
    isAgent: Boolean,
    fpPeriodSubmission: FPPeriodSubmission?,
    newFPPeriodSubmission: FPPeriodSubmission?,
    fpDetails: List<ForeignPropertyDetail>,
    submissionProgress: SubmissionProgress,
    onPrint: (List<BufferedImage>) -> Unit,
    onLoad: () -> Unit,
    onSubmit: (FPPeriodSubmission) -> Unit,
    onDismiss: () -> Unit
) {
    // Defaults to showing changes only when an old and a new submission can be compared, and is
    // recomputed when that changes (e.g. Load after opening).
    var displayControl by remember(fpPeriodSubmission != null && newFPPeriodSubmission != null) { mutableStateOf(DisplayControl(false, false, compareWithPrevious = fpPeriodSubmission != null && newFPPeriodSubmission != null)) }
    // There is something to submit once a new submission has been loaded, or while the return is
    // still open.
    val hasChanges = newFPPeriodSubmission != null || ieReturnData.ieReturn.isOpen
    // Any progress state other than Pending or UserWait means a submission has already been
    // started or finished.
    val nothingSubmitted = submissionProgress is SubmissionProgress.Pending || submissionProgress is SubmissionProgress.UserWait
    val scrollState = rememberScrollState()
    val scope = rememberCoroutineScope()

    val submitButText = Util.getSubmissionConfirmationMessage(isAgent, isTestMode)
    // Submit is enabled only before any submission and when there is something to send.
    val canSubmit = nothingSubmitted && hasChanges

    AppDialog(title = "Process Foreign Property Obligation", width = 1200.dp, height = 1000.dp, onDismiss = onDismiss,
        controlRow = generateSubmitButtonRow(
            confirmMsg = submitButText, submitEnabled = canSubmit, onPrint = {
                val bufferedImages = mutableListOf<BufferedImage>()
                // one printed image per two properties
                fpDetails.chunked(2).forEach { detailList ->
                    bufferedImages.add(
                        PrintUtil.generateImage {
                            // Each printed page is rendered with isPrint set, which adds page
                            // margins and hides the load button; the pages share the on-screen
                            // scroll state.
                            FPObligationContent(
                                ieReturnData,
                                fpPeriodSubmission,
                                newFPPeriodSubmission,
                                detailList,
                                submissionProgress,
                                hasChanges,
                                scrollState,
                                displayControl.copy(isPrint = true),
                                { displayControl = it }) { onLoad() }
                        }
                    )
                }
                onPrint(bufferedImages)
            },
            onSubmit = {
                scope.launch {
                    // animateScrollTo suspends, so the scroll back to the top runs in the
                    // composition's coroutine scope. onSubmit is called only when a new submission
                    // exists, so an open return with nothing loaded only scrolls.
                    scrollState.animateScrollTo(0)
                }
                if (newFPPeriodSubmission != null) onSubmit(newFPPeriodSubmission)
            }, onDismiss = onDismiss
        )
    ) {
        // The on-screen copy shows every property in a single scrolling column, with isPrint
        // cleared.
        FPObligationContent(
            ieReturnData,
            fpPeriodSubmission,
            newFPPeriodSubmission,
            fpDetails,
            submissionProgress,
            hasChanges,
            scrollState,
            displayControl.copy(isPrint = false),
            { displayControl = it }
        ) {
            onLoad()
        }
    }
}

@Composable
fun FPObligationContent(
    ieReturnData: IEReturnProcessData, 
    fpPeriodSubmission: FPPeriodSubmission?, 
    newFPPeriodSubmission: FPPeriodSubmission?, 
    fpDetails: List<ForeignPropertyDetail>, 
    submissionProgress: SubmissionProgress, 
    hasChanges: Boolean, 
    scrollState: ScrollState, 
    displayControl: DisplayControl, 
    onDisplayControlChange: (DisplayControl) -> Unit,
    onLoad: () -> Unit
) {
    val nothingSubmitted = submissionProgress is SubmissionProgress.Pending || submissionProgress is SubmissionProgress.UserWait
    // Loading is allowed only before submission and only while nothing new is loaded and the
    // return is not open, because hasChanges covers both of those.
    val canGenerateReport = nothingSubmitted && !hasChanges

    Column(modifier = Modifier.fillMaxSize().padding(16.dp).then(if (displayControl.isPrint) Modifier.padding(start = 64.dp, top = 64.dp, end = 32.dp) else Modifier)) {
        Text("Foreign Property Quarterly Update", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.primary)
        // For a partial return the period is cut after its first hyphen, so a period "A-B" shows
        // "Partial to B". An open return gets an empty button label, but the button below only
        // appears when an old submission exists.
        val (status, buttLabel) = if (ieReturnData.ieReturn.isFulfilled) "Fulfilled" to "Load Amendments"
            else if (ieReturnData.ieReturn.isPartial) "Partial to ${fpPeriodSubmission?.period?.substringAfter('-')}" to "Load Updates"
            else "Open" to ""
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.padding(16.dp).widthIn(max = 300.dp)) {
                LabelledValue("Period", ieReturnData.ieReturn.period)
                LabelledValue("Due by", ieReturnData.ieReturn.dueBy)
                LabelledValue("Status", status)
            }
            // The load button appears only when there is an old submission, nothing new has been
            // loaded yet, and the content is not being printed.
            if (fpPeriodSubmission != null && newFPPeriodSubmission == null && !displayControl.isPrint) {
                Spacer(Modifier.width(48.dp))
                Button(onClick = onLoad, enabled = canGenerateReport) { Text(buttLabel) }
            }
        }
        HorizontalDivider()

        // Nothing is shown below the divider until at least one submission is available.
        if (fpPeriodSubmission != null || newFPPeriodSubmission != null) {
            val valueTitle = if (fpPeriodSubmission != null && newFPPeriodSubmission != null) "Old Value -> New Value" else "Value"
            DataTitleChipButtonsRow(listOf("Description", valueTitle, "Reference"), displayControl, onDisplayControlChange)
            // The enclosing check guarantees one of the two is non-null. newFpp is set only when
            // both exist, so a lone submission, old or new, is shown as plain values rather than a
            // comparison.
            val fpp = fpPeriodSubmission ?: newFPPeriodSubmission!!
            val newFpp = if (fpPeriodSubmission == null) null else newFPPeriodSubmission
            Row(verticalAlignment = Alignment.Top) {
                Column(
                    modifier = Modifier.weight(1f).padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 16.dp).verticalScroll(scrollState),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    // When comparing, the consolidated layout follows the new submission;
                    // otherwise it follows the only submission present.
                    val consolidated = (newFpp?.isConsolidated == true || (newFpp == null && fpp.isConsolidated))
                    fpDetails.forEach { fpDetail ->
                        val fpe = fpp.foreignPropertyList.filter { it.propertyId == fpDetail.propertyId }.getOrNull(0)
                        val newFpe = newFpp?.foreignPropertyList?.filter { it.propertyId == fpDetail.propertyId }?.getOrNull(0)
                        // A property that appears in neither submission is skipped entirely.
                        if (fpe != null || newFpe != null) {
                            TitleMedium("Property : ${fpDetail.propertyName} - ${fpDetail.country}")
                            IncomeSection(fpe, newFpe, displayControl)
                            ExpensesSection(fpe, newFpe, consolidated, displayControl)
                        }
                    }
                    // The result of submission is shown only when there was something to submit.
                    if (hasChanges) ResultSection(submissionProgress)
                }
                // The scrollbar shares the content's scroll state, so both move together.
                VerticalScrollbar(rememberScrollbarAdapter(scrollState), modifier = Modifier.width(16.dp).fillMaxHeight())
            }
        }
    }
}

@Composable
private fun IncomeSection(fpe: ForeignPropertyElement?, newFpe: ForeignPropertyElement?, displayControl: DisplayControl) {
    Text("Income", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.primary)
    val income = fpe?.income
    val newIncome = newFpe?.income
    Column(modifier = Modifier.padding(start = 16.dp)) {
        // Old entries fall back to an empty list, while new entries stay null when there is no new
        // income.
        SourceComparisonRows(
            entries = income?.dataStruct?.dataEntries ?: emptyList(), newEntries = newIncome?.dataStruct?.dataEntries, displayControl = displayControl
        )
    }
}

@Composable
private fun ExpensesSection(fpe: ForeignPropertyElement?, newFpe: ForeignPropertyElement?, consolidatedDisplay: Boolean, displayControl: DisplayControl) {
    Text("Expenses", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.primary)
    Column(modifier = Modifier.padding(start = 16.dp)) {
        if (consolidatedDisplay) {
            // Only the allowed consolidated fields are shown, in that list's order, and fields
            // without an entry are dropped. Here the new list is empty rather than null when there
            // is no new element.
            val consolidatedExpenses = FPPeriodSubmission.allowedFPConsolidatedFields.mapNotNull { fpe?.expenses?.getDataEntry(it) }
            val newConsolidatedExpenses = FPPeriodSubmission.allowedFPConsolidatedFields.mapNotNull { newFpe?.expenses?.getDataEntry(it) }
            SourceComparisonRows(entries = consolidatedExpenses, newEntries = newConsolidatedExpenses, displayControl = displayControl)
        }
        else {
            // The itemised view leaves out any consolidatedExpenses entry so that it does not
            // appear among the individual expense lines.
            val dataEntries = fpe?.expenses?.dataEntries?.filterNot { (key, _) -> key.matches("consolidatedExpenses") }
            val newDataEntries = newFpe?.expenses?.dataEntries?.filterNot { (key, _) -> key.matches("consolidatedExpenses") }
            SourceComparisonRows(entries = dataEntries ?: emptyList(), newEntries = newDataEntries, displayControl = displayControl)
        }
    }
}

/*
 * Renders a dialog that compares the tax liability adjustments already held (tla) with a staged,
 * possibly edited copy (newTla), and lets the user load, delete, print or submit them.
 * TaxLiabilityAdjustmentsDialog owns the display-control state and the scroll state and passes
 * both into TaxLiabilityAdjustmentsContent. It draws that content once on screen and again, with
 * isPrint set, when printing to an image. Submission is enabled only while progress is Pending or
 * UserWait and a staged copy exists. TaxLiabilityAdjustmentsSection feeds the carry-back-losses
 * entries of both values into SourceComparisonRows.
 */
package uk.co.norviria.pcitsabridge.ui

import uk.co.norviria.pcitsabridge.model.dataEntries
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
import java.awt.image.BufferedImage
import kotlinx.coroutines.launch
import uk.co.norviria.pcitsabridge.data.TaxLiabilityDataModel.TaxLiabilityAdjustments as TLA
import uk.co.norviria.pcitsabridge.data.print.PrintUtil
import uk.co.norviria.pcitsabridge.model.ActiveAccount
import uk.co.norviria.pcitsabridge.model.SubmissionProgress
import uk.co.norviria.pcitsabridge.util.Util

@Composable
fun TaxLiabilityAdjustmentsDialog(
    activeAccount: ActiveAccount,
    isTestMode: Boolean,
    isAgent: Boolean,
    tla: TLA?,  //current value
    newTla: TLA?, // possibly changed value, could be null if no changes made
    submissionProgress: SubmissionProgress,
    onPrint: (List<BufferedImage>) -> Unit,
    onSubmit: (TLA) -> Unit,
    onLoad: () -> Unit,
    onDelete: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Display choices live here rather than in the content so the on-screen view and the printed
    // image use the same chip selections; printing takes a copy with isPrint = true and leaves
    // this state unchanged.
    var displayControl by remember { mutableStateOf(DisplayControl(false, false)) }
    val hasChanges = newTla != null
    // Every progress state other than Pending or UserWait counts as something already submitted
    // and disables the submit button.
    val nothingSubmitted = (submissionProgress is SubmissionProgress.Pending || submissionProgress is SubmissionProgress.UserWait)
    // The scroll state is created at dialog level so the submit handler can scroll the content it
    // is passed to.
    val scrollState = rememberScrollState()
    val scope = rememberCoroutineScope()

    // For printing, the content is composed a second time through PrintUtil.generateImage and
    // handed over as a one-element image list. The submit handler first scrolls back to the top in
    // a coroutine, then calls onSubmit only when newTla is non-null, so it does nothing when there
    // are no staged changes.
    AppDialog(
        title = "Tax Liability Adjustments",
        width = 1200.dp,
        height = 1000.dp,
        onDismiss = onDismiss,
        controlRow = generateSubmitButtonRow(
            confirmMsg = Util.getSubmissionConfirmationMessage(isAgent = isAgent, isTestMode = isTestMode, isVAT = false),
            submitEnabled = nothingSubmitted && hasChanges,  //only when there are changes and nothing has been submitted
            onPrint = { onPrint( listOf(PrintUtil.generateImage{ TaxLiabilityAdjustmentsContent(activeAccount, tla, newTla, submissionProgress, hasChanges, scrollState, displayControl.copy(isPrint = true), { displayControl = it }, onLoad, onDelete)})) },
            onSubmit = { scope.launch { scrollState.animateScrollTo(0) }; newTla?.let { onSubmit(it) } },
            onDismiss = onDismiss
        )
    ){
        // The on-screen copy gets the live displayControl, and its callback writes changes back
        // into the dialog's state.
        TaxLiabilityAdjustmentsContent( activeAccount, tla, newTla, submissionProgress, hasChanges, scrollState, displayControl, { displayControl = it }, onLoad, onDelete )
    }
}

@Composable
fun TaxLiabilityAdjustmentsContent (
    activeAccount: ActiveAccount,
    tla: TLA?,  //current value
    newTla: TLA?, // possibly changed value, could be null if no changes made
    submissionProgress: SubmissionProgress,
    hasChanges: Boolean,
    scrollState: ScrollState,
    displayControl: DisplayControl,
    onDisplayControlChange: (DisplayControl) -> Unit,
    onLoad: () -> Unit,
    onDelete: () -> Unit,
) {
    val nothingSubmitted = (submissionProgress is SubmissionProgress.Pending || submissionProgress is SubmissionProgress.UserWait)
    // remember has no key, so this keeps the value nothingSubmitted had on first composition.
    // After Load is clicked it stays false, even if submissionProgress changes later.
    var generateEnabled by remember { mutableStateOf(nothingSubmitted) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .then(if (displayControl.isPrint) Modifier.padding(start = 64.dp, top = 64.dp, end = 32.dp) else Modifier)
        ,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.Top) {
            Text(
                text = "Tax Liability Adjustments",
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(modifier = Modifier.width(48.dp))
            TitleLarge(activeAccount.name)
        }
        Row(modifier = Modifier, verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.padding(16.dp).widthIn(max = 400.dp)) {
                LabelledValue("NI#", activeAccount.nino)
                // A null tla or a null or empty submittedOn both become the empty string, which
                // shows "None declared". Any non-empty value shows the submitted time and date
                // instead.
                LabelledValue(
                    "Status",
                    if ((tla?.submittedOn ?: "").isEmpty()) "None declared" else "Submitted ${tla?.submittedOnTimeDate}"
                )
            }
            //if there are existing adjustments then allow the user to load them into the staging area for edit
            if (tla != null && !displayControl.isPrint) {
                Spacer(modifier = Modifier.width(48.dp))
                // Clicking Load disables this button through generateEnabled before calling
                // onLoad, so existing values can be loaded only once while this content stays
                // composed.
                Button(onClick = { generateEnabled = false; onLoad() }, enabled = generateEnabled) { Text("Load existing values") }
                if (newTla == null) { // if the staging area is pristine then allow user to delete the existing adjustments at the server
                    // The flag is remembered inside the newTla == null branch, so it is dropped
                    // and starts again as false whenever staged changes appear and the branch
                    // leaves composition.
                    var showDeleteDialog by remember { mutableStateOf(false) }
                    Spacer(modifier = Modifier.width(48.dp))
                    Button( onClick = { showDeleteDialog = true } ) {
                        Text("Delete")
                    }
                    if (showDeleteDialog) {
                        // onDelete runs only from the confirm button. Dismissing or cancelling
                        // just closes the prompt.
                        AlertDialog(
                            onDismissRequest = { showDeleteDialog = false },
                            confirmButton = {
                                Button(
                                    onClick = {
                                        showDeleteDialog = false
                                        onDelete()
                                    },
                                ) { Text("Delete") }
                            },
                            dismissButton = { Button(onClick = { showDeleteDialog = false }) { Text("Cancel") } },
                            title = { Text("Confirm delete") },
                            text = { Text("Delete the existing tax liability adjustments?") },
                        )
                    }
                }
            }
        }
        HorizontalDivider(modifier = Modifier.padding(top = 16.dp, bottom = 16.dp))

        //if not previous declaration and not adjustments obtained from HMRC in current session - then there is no content
        //  Display no further contents
        if (tla == null && newTla == null)
            // Column is inline, so this return leaves TaxLiabilityAdjustmentsContent itself and
            // skips the chip row, the sections and the scrollbar.
            return

        // The chip row changes displayControl only through onDisplayControlChange; this content
        // never mutates it directly.
        DataTitleChipButtonsRow(listOf("Description", "Value", "Reference"), displayControl, onDisplayControlChange)

        Row {
            // weight(1f) gives this column all the row width the 16dp scrollbar beside it leaves
            // free.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 16.dp)
                    .verticalScroll(scrollState),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start
            ) {
                TaxLiabilityAdjustmentsSection(tla, newTla, displayControl)
                // The result of a submission is only shown when a staged copy exists, since only
                // that copy can be submitted.
                if (hasChanges)
                    ResultSection(submissionProgress)
            }
            // The scrollbar and the Column beside it share scrollState, so resetting it before
            // submit moves both.
            VerticalScrollbar(
                rememberScrollbarAdapter(scrollState),
                modifier = Modifier.width(16.dp).fillMaxHeight()
            )
        }
    }
}

/**
 * Shows the "Carry Back Losses Decrease" heading and compares that category's current and staged
 * entries. A missing current value becomes an empty list, but a missing staged value is passed on
 * as null, so SourceComparisonRows gets "no staged copy" as null rather than as an empty list. For
 * example, with tla null and newTla present, entries is empty and newEntries holds the staged
 * rows.
 */
@Composable
@Suppress("FunctionName")
private fun TaxLiabilityAdjustmentsSection(tla: TLA?, newTla: TLA?, displayControl: DisplayControl ) {
    Text(
        text = "Carry Back Losses Decrease",
        style = MaterialTheme.typography.titleLarge,
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.SemiBold
    )
    Column ( modifier = Modifier.padding(start = 16.dp)) {
        SourceComparisonRows(
            entries = tla?.carryBackLossesDecrease?.dataEntries ?: listOf(),
            newEntries = newTla?.carryBackLossesDecrease?.dataEntries,
            displayControl = displayControl
        )
    }
}

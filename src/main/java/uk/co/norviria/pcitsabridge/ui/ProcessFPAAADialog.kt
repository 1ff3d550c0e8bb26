/*
 * Shows a dialog for reviewing foreign property annual allowances and adjustments and submitting
 * them, setting a previously submitted record beside a newly built one for each property.
 * ProcessFPAAADialog holds the display settings and the scroll state and passes both down to
 * FPAAAContent with a setter callback. The same content is rendered once more for each property to
 * build the print images. FPAAAContent draws the header and the load and delete actions, then
 * matches each property detail by id against the old and new element lists. The section
 * composables then hand the old and new entry pairs to the comparison rows.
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

import uk.co.norviria.pcitsabridge.data.AAAProcessData
import uk.co.norviria.pcitsabridge.data.FPAnnualAllowAndAdjust
import uk.co.norviria.pcitsabridge.data.ForeignPropertyDetail
import uk.co.norviria.pcitsabridge.data.print.PrintUtil
import uk.co.norviria.pcitsabridge.model.SubmissionProgress
import uk.co.norviria.pcitsabridge.model.matches
import uk.co.norviria.pcitsabridge.util.Util

@Composable
fun ProcessFPAAADialog(
    fpAAAProcessData: AAAProcessData,
    isTestMode: Boolean,
    isAgent: Boolean,
    fpAnnualAllowAndAdjust: FPAnnualAllowAndAdjust?,
    newFPAnnualAllowAndAdjust: FPAnnualAllowAndAdjust?,
    fpDetails: List<ForeignPropertyDetail>,
    submissionProgress: SubmissionProgress,
    onPrint: (images: List <BufferedImage>) -> Unit,
    onLoad: () -> Unit,
    onDelete: () -> Unit,
    onSubmit: (FPAnnualAllowAndAdjust) -> Unit,
    onDismiss: () -> Unit
) {

    // Recomputed when both arguments become present (e.g. new data loaded after opening), so
    // compareWithPrevious follows them.
    var displayControl by remember(fpAnnualAllowAndAdjust != null && newFPAnnualAllowAndAdjust != null) { mutableStateOf(
        DisplayControl(
            false,
            false,
            compareWithPrevious = fpAnnualAllowAndAdjust != null && newFPAnnualAllowAndAdjust != null
        )
    )}

    // Any new record counts as a change, even one identical to the old record; the submit button
    // also uses this.
    val hasChanges = newFPAnnualAllowAndAdjust != null
    // Submitting is allowed only before a submission has started, meaning the Pending and UserWait
    // states; together with hasChanges this enables the submit button.
    val nothingSubmitted = submissionProgress is SubmissionProgress.Pending || submissionProgress is SubmissionProgress.UserWait

    val scope = rememberCoroutineScope()
    // The one scroll state is shared by the on-screen content and every print rendering, so the
    // submit handler can return the visible list to its top.
    val scrollState = rememberScrollState()
    val submissionMessage = Util.getSubmissionConfirmationMessage(isAgent, isTestMode)

    /* Build Print */
    val onPrintClick = {
        val images = mutableListOf<BufferedImage>()
        fpDetails.forEach { details ->
            val image = PrintUtil.generateImage {
                // Each page renders the content with a one-property list and isPrint set, which
                // hides the load and delete buttons and adds page margins. Three property details
                // therefore give three images.
                FPAAAContent(
                    fpAAAProcessData,
                    fpAnnualAllowAndAdjust,
                    newFPAnnualAllowAndAdjust,
                    listOf(details),
                    submissionProgress,
                    hasChanges,
                    scrollState,
                    displayControl.copy(isPrint = true),
                    {displayControl = it },
                    onLoad = onLoad,
                    onDelete = onDelete
                )
            }
            // Images keep the order of fpDetails, and an empty fpDetails list still calls onPrint,
            // with an empty list.
            images.add(image)
        }
        onPrint(images)
    }

    // The scroll runs in the remembered coroutine scope so the animation can suspend; onSubmit is
    // only called when a new record exists, but the scroll happens either way.
    val onSubmitClick: () -> Unit = {
        scope.launch { scrollState.animateScrollTo(0) }
        newFPAnnualAllowAndAdjust?.let { onSubmit(it) }
    }

    AppDialog(
        title = "Process Annual Allowances and Adjustments",
        width = 1200.dp,
        height = 1000.dp,
        onDismiss = onDismiss,
        controlRow = generateSubmitButtonRow(
            confirmMsg = submissionMessage,
            submitEnabled = nothingSubmitted && hasChanges,
            onPrint = onPrintClick,
            onSubmit = onSubmitClick,
            onDismiss = onDismiss
        )
    ) {
        // The on-screen view gets the full property list in one scrolling column, unlike the
        // per-property print pages.
        FPAAAContent(
            fpAAAProcessData,
            fpAnnualAllowAndAdjust,
            newFPAnnualAllowAndAdjust,
            fpDetails,
            submissionProgress,
            hasChanges,
            scrollState,
            displayControl,
            {displayControl = it },
            onLoad,
            onDelete
        )
    }
}

@Composable
fun FPAAAContent(
    fpAAAProcessData: AAAProcessData,
    fpAnnualAllowAndAdjust: FPAnnualAllowAndAdjust?,
    newFPAnnualAllowAndAdjust: FPAnnualAllowAndAdjust?,
    fpDetails: List<ForeignPropertyDetail>,
    submissionProgress: SubmissionProgress,
    hasChanges: Boolean,
    scrollState: ScrollState,
    displayControl: DisplayControl,
    onDisplayControlChange: (DisplayControl) -> Unit,
    onLoad: () -> Unit,
    onDelete: () -> Unit
    ) {

    val nothingSubmitted = submissionProgress is SubmissionProgress.Pending || submissionProgress is SubmissionProgress.UserWait
    // This is remembered without keys, so it takes nothingSubmitted only on first composition.
    // Once Load is pressed it stays disabled while this content stays composed, even if the
    // submission state changes.
    var generateEnabled by remember { mutableStateOf(nothingSubmitted) }

    val taxYear = fpAAAProcessData.taxYear

    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp) then
                if(displayControl.isPrint) {
                    Modifier.padding(start = 64.dp, top = 64.dp, end= 32.dp)
                } else Modifier
    ) {
        Text(
            text = "Foreign Property Annual Allowances and Adjustments",
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.SemiBold,
            color = MaterialTheme.colorScheme.primary
        )


        Row(verticalAlignment = Alignment.CenterVertically) {
            Column (
                Modifier.padding(16.dp).widthIn(max = 300.dp)
            ) {
                val foreignPropertyAAAList = fpAnnualAllowAndAdjust?.foreignPropertyAAAList ?: emptyList()
                LabelledValue("Tax Year", taxYear)
                // The year is the first four characters of the tax year plus two, so "2023-24"
                // gives "31st Jan 2025".
                LabelledValue("Due by", "31st Jan ${(taxYear.take(4).toIntOrNull() ?: -2) + 2}")
                // "Undeclared" is shown when there is no old record or its element list is empty;
                // a present list with no submittedOn shows "Unknown".
                LabelledValue("Last Updated", if(foreignPropertyAAAList.isNotEmpty()) fpAnnualAllowAndAdjust?.submittedOn ?: "Unknown" else "Undeclared")
            }

            // Load and Delete appear only on screen and only when an existing record was fetched.
            if (fpAnnualAllowAndAdjust != null && !displayControl.isPrint) {
                Spacer(modifier = Modifier.width(48.dp))
                Button(
                    onClick = {
                        generateEnabled = false
                        onLoad()
                    },
                    enabled = generateEnabled
                ) {
                    Text("Load\nIncome and Expenses")
                }
                // Delete is offered only until a new record has been loaded, so it never acts
                // while an unsubmitted set is on show.
                if (newFPAnnualAllowAndAdjust == null) {
                    Spacer(modifier = Modifier.width(48.dp))
                    // This flag lives inside the conditional, so its state is dropped once a new
                    // record hides this branch.
                    var showDeleteDialog by remember { mutableStateOf(false) }
                    Button(
                        onClick = { showDeleteDialog = true }
                    ) {
                        Text("Delete\nIncome and Expenses")
                    }

                    if (showDeleteDialog) {
                        // onDelete runs only from the confirm button; both Cancel and dismissing
                        // outside just close the prompt.
                        AlertDialog(
                            onDismissRequest = { showDeleteDialog = false },
                            title = { Text("Confirm Deletion") },
                            text = { Text("Are you sure you want to delete Annual Allowances and Adjustments?") },
                            confirmButton = {
                                Button(
                                    onClick = {
                                        showDeleteDialog = false
                                        onDelete()
                                    }
                                ) {
                                    Text("Delete")
                                }
                            },
                            dismissButton = {
                                Button(
                                    onClick = { showDeleteDialog = false }
                                ) {
                                    Text("Cancel")
                                }
                            }
                        )
                    }
                }
            }
        }


        HorizontalDivider(modifier = Modifier.padding(vertical = 16.dp))

        // With neither record present, only the header and divider are drawn.
        if (fpAnnualAllowAndAdjust != null || newFPAnnualAllowAndAdjust != null) {
            // Both records give the "Old Value -> New Value" header; a single record of either
            // kind gives "Value".
            val valueTitle = if(fpAnnualAllowAndAdjust != null && newFPAnnualAllowAndAdjust != null)
                "Old Value -> New Value"
            else "Value"

            val titles = listOf("Description", valueTitle, "Reference")

            DataTitleChipButtonsRow(titles, displayControl, onDisplayControlChange)

            // The base is the old record when present, else the new one; the outer check keeps the
            // !! from failing. The comparison record is the new one only when an old one exists,
            // so a new record on its own is shown as the base with nothing to compare against.
            val fpAAA = fpAnnualAllowAndAdjust ?: newFPAnnualAllowAndAdjust!!
            val newFpAAA = fpAnnualAllowAndAdjust?.let { newFPAnnualAllowAndAdjust }

            Row(verticalAlignment = Alignment.Top,) {
                Column(
                    modifier = Modifier.weight(1f).padding(start = 16.dp, end = 16.dp, bottom = 16.dp).verticalScroll(scrollState),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {

                    // A property with no element in either list is skipped; if ids repeat, the
                    // first match is used.
                    fpDetails.forEach { fpDetail ->
                        val fpAAAElement = fpAAA.foreignPropertyAAAList.firstOrNull { it.propertyId == fpDetail.propertyId}
                        val newFpAAAElement = newFpAAA?.foreignPropertyAAAList?.firstOrNull { it.propertyId == fpDetail.propertyId}

                        (fpAAAElement ?: newFpAAAElement) ?.let { element ->
                            TitleSection(element, fpAAAProcessData)
                            // Adjustments are drawn before allowances for each property, and both
                            // accept a null element on either side.
                            AdjustmentsSection(fpAAAElement, newFpAAAElement, displayControl)
                            AllowancesSection(fpAAAElement, newFpAAAElement, displayControl)
                        }
                    }

                    // The result area appears whenever a new record exists, below all the property
                    // sections.
                    if (hasChanges) ResultSection(submissionProgress)
                }

                // The scrollbar shares the column's scroll state, so the two move together.
                VerticalScrollbar(
                    adapter = rememberScrollbarAdapter(scrollState),
                    modifier = Modifier.width(16.dp).fillMaxHeight()
                )
            }
        }
    }
}

@Composable
private fun TitleSection(fpAAA: FPAnnualAllowAndAdjust.ForeignPropertyAAAElement, fpAAAProcessData: AAAProcessData) {
    // The name and country come from the process data's property details rather than from the
    // dialog's list; a missing id shows the placeholders.
    val fpDetail = fpAAAProcessData.fPropertyDetails.firstOrNull {it.propertyId == fpAAA.propertyId}
    TitleLarge("${fpDetail?.propertyName ?: "?name"}, ${fpDetail?.country ?: "?country"}", Modifier.padding(top = 16.dp))
}
@Composable
private fun AllowancesSection(
    fpAAA: FPAnnualAllowAndAdjust.ForeignPropertyAAAElement?,
    newFpAAA: FPAnnualAllowAndAdjust.ForeignPropertyAAAElement?,
    displayControl: DisplayControl
)  {
    Text(
        text = "Allowances",
        style = MaterialTheme.typography.titleLarge,
        fontWeight = FontWeight.SemiBold,
        color = MaterialTheme.colorScheme.primary
    )
    Column(modifier = Modifier.padding(start = 16.dp)) {
        // The consolidated view is used when the new element elects the property allowance, or
        // when there is no new element and the old one does. For example, old true with new false
        // gives the itemised view.
        val consolidatedDisplay = if(newFpAAA?.isPropertyAllowance == true)
            true
        else if (fpAAA?.isPropertyAllowance == true && (newFpAAA == null))
            true
        else
            false

        if (consolidatedDisplay) {
            // In the consolidated view only the propertyIncomeAllowance entry is shown, with an
            // empty label.
            SourceComparisonRow(
                "",
                fpAAA?.allowances?.getDataEntry("propertyIncomeAllowance"),
                newFpAAA?.allowances?.getDataEntry("propertyIncomeAllowance"),
                displayControl = displayControl
            )
        } else {

            // The itemised view drops propertyIncomeAllowance entries. Missing old entries become
            // an empty list, while missing new entries stay null, so the rows can tell "no new
            // data" apart from "no entries".
            val fpAAAAllowances = fpAAA?.allowances?.dataEntries?.filterNot { (it.key.matches("propertyIncomeAllowance") ) } ?: emptyList()

            val newFpAAAAllowances = newFpAAA?.allowances?.dataEntries?.filterNot { (it.key.matches("propertyIncomeAllowance") ) }

            SourceComparisonRows(
                entries = fpAAAAllowances,
                newEntries = newFpAAAAllowances,
                displayControl = displayControl
            )
        }
    }
}

@Composable
private fun AdjustmentsSection(
    fpAAA: FPAnnualAllowAndAdjust.ForeignPropertyAAAElement?,
    newFpAAA: FPAnnualAllowAndAdjust.ForeignPropertyAAAElement?,
    displayControl: DisplayControl
)  {
    Text(
        text = "Adjustments",
        style = MaterialTheme.typography.titleLarge,
        fontWeight = FontWeight.SemiBold,
        color = MaterialTheme.colorScheme.primary
    )
    Column(modifier = Modifier.padding(start = 16.dp)) {
        // The same convention applies here: old entries default to empty and new entries stay null
        // when there is no new element.
        SourceComparisonRows(
            entries = fpAAA?.adjustments?.dataEntries ?: emptyList(),
            newEntries = newFpAAA?.adjustments?.dataEntries,
            displayControl = displayControl
        )
    }
}

/*
 * Shows a dialog for reviewing one business's declared losses and claims for a tax year, and for
 * submitting, regenerating or deleting them. ProcessLossClaimDialog holds the display options and
 * scroll position and passes them down to LossesAndClaimsContent, which draws the header, the
 * action buttons and the claims and losses sections. The same content is drawn a second time in
 * print layout to make the page image handed to onPrint. Submission goes out through onSubmit only
 * when a new version exists and the progress is still Pending or UserWait.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.material3.LocalContentColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.material3.Icon
import uk.co.norviria.pcitsabridge.model.dataEntries
import androidx.compose.foundation.ScrollState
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
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Done
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch
import java.awt.image.BufferedImage
import uk.co.norviria.pcitsabridge.data.BusinessSummary
import uk.co.norviria.pcitsabridge.data.LossesAndClaims
import uk.co.norviria.pcitsabridge.data.print.PrintUtil
import uk.co.norviria.pcitsabridge.model.SubmissionProgress
import uk.co.norviria.pcitsabridge.util.Util

@Composable
fun ProcessLossClaimDialog(
    businessSummary: BusinessSummary,
    taxYear: String,
    isTestMode: Boolean,
    isAgent : Boolean,
    lossAndClaim: LossesAndClaims?,
    newLossAndClaim: LossesAndClaims?,
    submissionProgress: SubmissionProgress,
    onPrint: (List<BufferedImage>) -> Unit,
    onLoad: () -> Unit,
    onDelete: () -> Unit,
    onSubmit: (losssesAndClaims: LossesAndClaims) -> Unit,
    onDismiss: () -> Unit
) {
    // Recomputed whenever both versions become present or stop being present, so compareWithPrevious
    // follows the current LossesAndClaims arguments.
    var displayControl by remember(lossAndClaim != null && newLossAndClaim != null) { mutableStateOf(
        DisplayControl(showFilePath = false, showSheetName = false,
        compareWithPrevious = lossAndClaim != null && newLossAndClaim != null
    ))}

    // A new version is the only thing that can be submitted, so its presence is what counts as a
    // change.
    val hasChanges = newLossAndClaim != null
    // Submission is allowed only before any attempt has started; every other progress state turns
    // the submit button off.
    val nothingSubmitted = submissionProgress is SubmissionProgress.Pending || submissionProgress is SubmissionProgress.UserWait
    val scope = rememberCoroutineScope()
    val scrollState = rememberScrollState()

    // Renders the content in print layout into a single page image
    val generateListOfImages = { listOf(PrintUtil.generateImage { LossesAndClaimsContent(businessSummary, taxYear, lossAndClaim, newLossAndClaim, submissionProgress, hasChanges, scrollState, displayControl.copy(isPrint = true),
            { displayControl = it }, onLoad, onDelete) }) }
    // The launched scroll is not awaited, so onSubmit runs at once while the view animates back to
    // the top. Nothing is submitted when there is no new version.
    val scrollToTopAndSubmit = { scope.launch { scrollState.animateScrollTo(0)}; if (newLossAndClaim != null) onSubmit(newLossAndClaim) }

    // The dialog content and the print image share one scrollState and displayControl. The submit
    // button needs both nothingSubmitted and hasChanges.
    AppDialog("Process Losses and Claims", width = 1200.dp, height = 1000.dp,
        content = { LossesAndClaimsContent(businessSummary, taxYear, lossAndClaim, newLossAndClaim, submissionProgress, hasChanges, scrollState, displayControl,
            { displayControl = it }, onLoad, onDelete) },
        controlRow = generateSubmitButtonRow(Util.getSubmissionConfirmationMessage(isAgent, isTestMode), submitEnabled = nothingSubmitted && hasChanges,
            onPrint = { onPrint(generateListOfImages())}, onSubmit = scrollToTopAndSubmit, onDismiss = onDismiss),
        onDismiss = onDismiss)
}

@Composable
fun LossesAndClaimsContent(businessSummary: BusinessSummary,
                           taxYear: String,
                           lossesAndClaims: LossesAndClaims?,
                           newLossAndClaim: LossesAndClaims?,
                           submissionProgress: SubmissionProgress,
                           hasChanges: Boolean,
                           scrollState: ScrollState,
                           displayControl: DisplayControl,
                           onDisplayControlChange : (DisplayControl) -> Unit,
                           onLoad: () -> Unit,
                           onDelete: () -> Unit,) {
    // Evaluated on each recomposition, but it seeds generateEnabled only once, through the
    // remember below.
    val nothingSubmitted = submissionProgress is SubmissionProgress.Pending || submissionProgress is SubmissionProgress.UserWait
    // After Regenerate is clicked this stays false for as long as this composition lives, whatever
    // the submission progress later becomes.
    var generateEnabled by remember { mutableStateOf(nothingSubmitted) }


    // Print layout adds wider start and top margins on top of the normal 16dp padding.
    Column(modifier = Modifier.fillMaxSize().padding(16.dp).then(if (displayControl.isPrint) Modifier.padding(start = 64.dp, top = 64.dp, end = 32.dp) else Modifier)) {
        // Maps the three known business-type strings to headings. Any other value is shown
        // verbatim, so an unexpected type is visible rather than hidden.
        val sectionTitle = when (businessSummary.typeOfBusiness) {
            "uk-property" -> "UK Property Losses and Claims"
            "self-employment" -> "Self-Employment Losses and Claims"
            "foreign-property" -> "Foreign Property Losses and Claims"
            else -> "Unknown business type ${businessSummary.typeOfBusiness}"
        }
        Text(sectionTitle, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleLarge)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.padding(16.dp)
                                      .widthIn(max = 300.dp)){
                LabelledValue("Tax Year", taxYear)
                // Takes the first four characters as the starting year and adds two, so "2023-24"
                // gives "31st Jan 2025". If those characters are not a number, -2 plus 2 shows
                // year 0.
                LabelledValue("Due by", "31st Jan ${(taxYear.take(4).toIntOrNull() ?: -2) + 2}" )
                LabelledValue("Status", if (lossesAndClaims == null) "Undeclared" else "Declared")
            }
            // The action buttons appear only for a declared version and never in the print image.
            if (lossesAndClaims != null && !displayControl.isPrint) {
                Spacer(modifier = Modifier.width(48.dp))
                // Disables itself before calling onLoad, so repeated clicks cannot trigger more
                // than one load.
                Button(onClick = { generateEnabled = false; onLoad()},
                    enabled = generateEnabled){
                    SimpleTextWithIcon("..Regenerate", Icons.Filled.Done)
                }
                // Deleting is offered only while no new version is pending, so a declared record
                // cannot be removed while a comparison against it is on screen.
                if (newLossAndClaim == null) {
                    // Held inside this branch, so the confirmation state is lost whenever the
                    // Delete button leaves the composition.
                    var showDeleteDialog by remember { mutableStateOf(false) }
                    Spacer(modifier = Modifier.width(48.dp))
                    Button(onClick = { showDeleteDialog = true }) {
                        SimpleTextWithIcon("Delete", Icons.Filled.Delete)
                    }
                    if (showDeleteDialog) {
                        AlertDialog(
                            onDismissRequest = { showDeleteDialog = false },
                            confirmButton = { Button(onClick = { showDeleteDialog = false; onDelete() }) {
                                SimpleTextWithIcon(text = "Delete", icon = Icons.Filled.Check, tint = Color.Blue) }},
                            dismissButton = { Button(onClick = { showDeleteDialog = false }) {
                                SimpleTextWithIcon(text ="Cancel", icon = Icons.Filled.Close, tint = Color.Red) }},
                            title = { Text("Delete Losses and Claims") },
                            text = { Text("Are you sure you want to delete the declared losses and claims?") })
                    }
                }
            }
        }
        HorizontalDivider(Modifier.padding(vertical = 16.dp))

        // With neither version present, nothing is drawn below the divider. This also guarantees
        // that at least one version exists for the non-null assertion further down.
        if ((lossesAndClaims == null) && (newLossAndClaim == null)) return

        // The arrow heading is used only when both versions can be compared side by side.
        val valueTitle = if ((lossesAndClaims != null) && (newLossAndClaim != null)) "Old Value -> New Value" else "Value"

        DataTitleChipButtonsRow(listOf("Description", valueTitle, "Reference"), displayControl,
            onDisplayControlChange)

        // The primary version is the declared one if it exists, otherwise the new one. When only a
        // new version exists it is therefore shown as plain values, and newLac stays null.
        val lac = lossesAndClaims ?: newLossAndClaim!!
        val newLac = if (lossesAndClaims == null) null else newLossAndClaim
        Row {
            // The scroll state comes from the dialog, so the submit action and the scrollbar both
            // control this column.
            Column(modifier = Modifier.Companion.weight(1f).padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 16.dp).verticalScroll(scrollState),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                ClaimsSection(lac, newLac, displayControl)
                LossesSection(lac, newLac, displayControl)
                // The result of a submission is shown only when there is a new version that could
                // have been sent.
                if (hasChanges) {
                    ResultSection(submissionProgress)
                }
            }
            // Built from the same scrollState, so it follows the column next to it.
            VerticalScrollbar(rememberScrollbarAdapter(scrollState), modifier = Modifier.width(16.dp).fillMaxHeight())
        }
    }
}

@Composable
private fun ClaimsSection(lac: LossesAndClaims, newLac: LossesAndClaims?, displayControl: DisplayControl) {
    Text("Claims", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleLarge)
    Column(modifier = Modifier.padding(start = 16.dp)
    ) {
        // A missing claims block on the primary version shows as no rows. For the comparison
        // version null is passed as is, which keeps "no comparison" apart from "empty comparison".
        SourceComparisonRows(entries = lac.claims?.dataEntries ?: emptyList(), newEntries = newLac?.claims?.dataEntries, displayControl = displayControl)
    }
}

@Composable
private fun LossesSection(lac: LossesAndClaims, newLac: LossesAndClaims?, displayControl: DisplayControl) {
    Text("Losses", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleLarge)
    Column(modifier = Modifier.padding(start = 16.dp)
    ) {
        // Uses the same null handling as the claims section, applied to the losses block.
        SourceComparisonRows(entries = lac.losses?.dataEntries ?: emptyList(), newEntries = newLac?.losses?.dataEntries, displayControl = displayControl)
    }
}

// Button label: an icon followed by its text, the icon tinted as given.
@Composable
private fun SimpleTextWithIcon(text: String, icon: ImageVector, tint: Color = LocalContentColor.current) {
    // The icon comes first, followed by a small fixed gap and then the text. The text also serves
    // as the icon's content description.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, contentDescription = text, tint = tint)
        Spacer(modifier = Modifier.width(4.dp))
        Text(text)
    }
}

/*
 * Shows one VAT obligation with its nine-box return and lets the user print it, submit it and then
 * see the submission result. ProcessVatReturnDialog holds the UI state, which is the display
 * toggles and whether the declaration was confirmed. It passes that state and one scroll state
 * into VATObligationContent, which renders both the on-screen view and, with isPrint set, the
 * image handed to onPrint. A submit click sets confirmedDeclaration before calling onSubmit, so
 * the result section appears at the end of the scrolled box list. The submit button row receives
 * submitEnabled true only while progress is Pending or UserWait.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.awt.image.BufferedImage
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import uk.co.norviria.pcitsabridge.data.VatObligations
import uk.co.norviria.pcitsabridge.data.VatReturn
import uk.co.norviria.pcitsabridge.data.print.PrintUtil
import uk.co.norviria.pcitsabridge.model.ActiveAccount
import uk.co.norviria.pcitsabridge.model.SubmissionProgress
import uk.co.norviria.pcitsabridge.util.Util

@Composable
fun ProcessVatReturnDialog(
    activeAccount: ActiveAccount,
    isFlatRateScheme: Boolean,
    obligation: VatObligations.VatObligation,
    isTestMode: Boolean,
    isAgent: Boolean,
    vatReturn: VatReturn?,
    newVatReturn: VatReturn?,
    submissionProgress: SubmissionProgress,
    onPrint: (imageToPrint: List<BufferedImage>) -> Unit,
    onSubmit: (vatReturn: VatReturn) -> Unit,
    onDismiss: () -> Unit,
) {
    // Display toggles shared by the title chip row and every source row; the print path renders a
    // copy with isPrint set, so the on-screen value keeps isPrint false.
    var displayControl by remember {
        mutableStateOf(DisplayControl(false, false))
    }
    // Set only by the submit click and never cleared in this dialog, so once shown the result
    // section stays visible.
    var confirmedDeclaration by remember { mutableStateOf(false) }

    // Pending and UserWait both count as nothing having been sent yet; any other progress state
    // makes this false and the row gets submitEnabled false.
    fun nothingSubmitted(): Boolean = submissionProgress is SubmissionProgress.Pending ||
            submissionProgress is SubmissionProgress.UserWait

    // The same scroll state drives the live content and the printed content, and the submit
    // handler uses it to jump to the end.
    val scrollState = rememberScrollState()
    val scope = rememberCoroutineScope()

    val submissionConfirmationMessage =
        Util.getSubmissionConfirmationMessage(
            isAgent,
            isTestMode,
            true,
        )

    // confirmedDeclaration and displayControl are not remember keys, but they are delegated state
    // read when the print content composes, so the printout reflects their current values.
    val onPrintClick =
        remember(onPrint, activeAccount, isFlatRateScheme, obligation, vatReturn, newVatReturn, submissionProgress, scrollState) {
            {
                val content: @Composable () -> Unit = {
                    VATObligationContent(
                        activeAccount,
                        isFlatRateScheme,
                        obligation,
                        vatReturn,
                        newVatReturn,
                        submissionProgress,
                        confirmedDeclaration,
                        scrollState,
                        displayControl.copy(isPrint = true),
                    ) { newDisplayControl -> displayControl = newDisplayControl }
                }

                // The print content is drawn through PrintUtil.generateImage and passed on as a
                // one-element list, one image for the whole return.
                onPrint(listOf(PrintUtil.generateImage { content() }))
            }
        }

    val onSubmitClick = remember(scope, scrollState, newVatReturn, onSubmit) {
        {
            // This flips before onSubmit is called so ResultSection composes and can follow
            // submissionProgress as it changes.
            confirmedDeclaration = true

            // Give the result section time to appear before scrolling to it
            scope.launch {
                delay(100.milliseconds)
                // maxValue is read after the delay, so it already includes the height of the newly
                // added result section.
                scrollState.animateScrollTo(scrollState.maxValue)
            }

            // With no new return, the click still confirms and scrolls, but onSubmit is not
            // called.
            if (newVatReturn != null) onSubmit(newVatReturn)
        }
    }

    AppDialog(
        title = "Process VAT Obligation",
        width = 1200.dp,
        height = 1000.dp,
        onDismiss = onDismiss,
        controlRow = generateSubmitButtonRow(
            confirmMsg = submissionConfirmationMessage,
            submitEnabled = nothingSubmitted(),
            onPrint = onPrintClick,
            onSubmit = onSubmitClick,
            onDismiss = onDismiss,
        ),
    ) {
        VATObligationContent(
            activeAccount,
            isFlatRateScheme,
            obligation,
            vatReturn,
            newVatReturn,
            submissionProgress,
            confirmedDeclaration,
            scrollState,
            displayControl,
        ) { newDisplayControl -> displayControl = newDisplayControl }
    }
}

@Composable
fun VATObligationContent(
    activeAccount: ActiveAccount,
    isFlatRateScheme: Boolean,
    obligation: VatObligations.VatObligation,
    vatReturn: VatReturn?,
    newVatReturn: VatReturn?,
    submissionProgress: SubmissionProgress,
    confirmedDeclaration: Boolean,
    scrollState: ScrollState,
    displayControl: DisplayControl,
    onDisplayControlChange: (DisplayControl) -> Unit,
) {
    // For printing, extra start, top and end padding is added on top of the normal 16dp.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .then(
                if (displayControl.isPrint) {
                    Modifier.padding(start = 64.dp, top = 64.dp, end = 32.dp)
                } else {
                    Modifier
                },
            ),
    ) {
        Row {
            Text(
                text = "VAT Return",
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleLarge,
            )
            Spacer(modifier = Modifier.width(48.dp))
            TitleLarge(s = activeAccount.name)
        }
        Column(
            modifier = Modifier
                .padding(16.dp)
                .widthIn(max = 400.dp),
        ) {
            // For example, a VRN of 123456789 on the flat rate scheme reads "123456789, Flat Rate
            // Scheme"; otherwise the VRN is shown alone.
            val description =
                if (isFlatRateScheme) "${activeAccount.vrn}, Flat Rate Scheme" else activeAccount.vrn
            LabelledValue("VAT#", description)
            LabelledValue("Period", obligation.period)
            LabelledValue("Due by", obligation.dueBy)
            LabelledValue("Status", obligation.statusDescription)
        }
        HorizontalDivider(modifier = Modifier.padding(top = 16.dp, bottom = 16.dp))
        // Without either return only the account header and divider are drawn, and no chips, boxes
        // or result section appear.
        if (vatReturn != null || newVatReturn != null) {
            val titles = listOf("Description", "Value", "Reference")
            DataTitleChipButtonsRow(titles, displayControl, onDisplayControlChange)
            // Under the flat rate scheme, Boxes 6 and 7 are labelled as including VAT; Boxes 8 and
            // 9 stay labelled Ex VAT in every case.
            val exOrInc = if (isFlatRateScheme) "Inc" else "Ex"

            // weight(1f) gives this column the remaining height, so only the box list scrolls
            // while the header and chip row stay in place.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 16.dp)
                    .verticalScroll(scrollState),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // A newly calculated return is preferred over the stored one; the enclosing check
                // guarantees at least one is non-null, so the !! holds.
                val vr = newVatReturn ?: vatReturn!!

                // Boxes 1 to 5 are shown to the penny with %.2f and Boxes 6 to 9 in whole pounds
                // with %.0f; a sourceMap key with no entry passes null.
                SourceComparisonRow(
                    "Box 1: VAT Due on Sales",
                    "£%.2f".format(vr.vatDueSales),
                    vr.sourceMap["vatDueSales"],
                    displayControl,
                )
                SourceComparisonRow(
                    "Box 2: VAT Due on Acquisitions from EU",
                    "£%.2f".format(vr.vatDueAcquisitions),
                    vr.sourceMap["vatDueAcquisitions"],
                    displayControl,
                )
                SourceComparisonRow(
                    "Box 3: Total VAT Due",
                    "£%.2f".format(vr.totalVatDue),
                    vr.sourceMap["totalVatDue"],
                    displayControl,
                )
                SourceComparisonRow(
                    "Box 4: VAT Reclaimed on Purchases",
                    "£%.2f".format(vr.vatReclaimedCurrPeriod),
                    vr.sourceMap["vatReclaimedCurrPeriod"],
                    displayControl,
                )
                // For example, reclaimed 500.00 against total due 300.00 gives "to be refunded";
                // equal amounts still read "due".
                val dueOrRefunded = if (vr.vatReclaimedCurrPeriod > vr.totalVatDue) "to be refunded" else "due"
                SourceComparisonRow(
                    "Box 5: Net VAT $dueOrRefunded",
                    "£%.2f".format(vr.netVatDue),
                    vr.sourceMap["netVatDue"],
                    displayControl,
                )

                // The sourceMap key here is totalValueSales, not the field name, and Box 7
                // likewise uses totalValuePurchases.
                SourceComparisonRow(
                    "Box 6: Total Value Sales ($exOrInc VAT)",
                    "£%.0f".format(vr.totalValueSalesExVAT),
                    vr.sourceMap["totalValueSales"],
                    displayControl,
                )
                SourceComparisonRow(
                    "Box 7: Total Value Purchases ($exOrInc VAT)",
                    "£%.0f".format(vr.totalValuePurchasesExVAT),
                    vr.sourceMap["totalValuePurchases"],
                    displayControl,
                )
                SourceComparisonRow(
                    "Box 8: Total Goods Supplied to EU (Ex VAT)",
                    "£%.0f".format(vr.totalValueGoodsSuppliedExVAT),
                    vr.sourceMap["totalValueGoodsSuppliedExVAT"],
                    displayControl,
                )
                SourceComparisonRow(
                    "Box 9: Total Acquisitions from EU (Ex VAT)",
                    "£%.0f".format(vr.totalAcquisitionsExVAT),
                    vr.sourceMap["totalAcquisitionsExVAT"],
                    displayControl,
                )
                // The result sits inside the scrolling column, below Box 9, which is where the
                // submit handler's scroll to maxValue lands.
                if (confirmedDeclaration) {
                    ResultSection(submissionProgress)
                }
            }
        }
    }
}

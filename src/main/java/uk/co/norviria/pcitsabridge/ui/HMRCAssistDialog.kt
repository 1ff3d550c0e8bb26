/*
 * Shows the HMRC Assist report for one calculation, both in a fixed-size dialog and as an image
 * handed to the caller for printing. HMRCAssistDialog composes AssistDialogContent twice: once
 * inside AppDialog with no PrintControl, and once inside PrintUtil.generateImage with one. Whether
 * a PrintControl is present decides the layout. With one, the report is a plain margined Column;
 * without one, it is a scrolling LazyColumn with a scrollbar. Both layouts show the header card
 * first, then one card per message, or a single fallback card when the message list is null or
 * empty. HMRCAssistMessageCard lays out each message: title, body, an optional recommended action,
 * and guidance links that open in the system browser.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.awt.Desktop
import java.awt.image.BufferedImage
import java.net.URI
import kotlin.Pair
import uk.co.norviria.pcitsabridge.data.HMRCAssist
import uk.co.norviria.pcitsabridge.data.TaxCalculations
import uk.co.norviria.pcitsabridge.data.print.PrintUtil
import uk.co.norviria.pcitsabridge.model.ActiveAccount
import uk.co.norviria.util.PeriodUtil

/**
 * Dialog that presents the HMRC Assist report generated for the selected tax year.
 *
 * @param activeAccount The account and year the assist report was generated for
 * @param calcAssist The selected calculation paired with its generated HMRC Assist
 * @param onPrint Callback that receives the rendered print pages
 * @param onDismiss Callback invoked when the dialog is closed
 */
@Composable
fun HMRCAssistDialog(
    activeAccount: ActiveAccount,
    calcAssist: Pair<TaxCalculations.Calculation, HMRCAssist>,
    onPrint: (List<BufferedImage>) -> Unit,
    onDismiss: () -> Unit,
) {
    // The print button only hands the pages to onPrint; OK and Close close the dialog.
    AppDialog(
        title = "HMRC Assist — ${activeAccount.taxYear}",
        width = 1000.dp,
        height = 800.dp,
        onDismiss = onDismiss,
        controlRow = generateSubmitButtonRow(
            sendText = "OK",
            onPrint = {
                val printControl = PrintControl(60.dp)
                val printPages = buildList {
                    // buildList adds exactly one entry, so onPrint always receives a one-element
                    // list holding whatever image generateImage produces from the whole report.
                    add(
                        PrintUtil.generateImage {
                            // Passing printControl here selects the Column branch of
                            // AssistDialogContent, so every message is composed into the image
                            // with the margins taken from this PrintControl.
                            AssistDialogContent(
                                activeAccount = activeAccount,
                                calcAssist = calcAssist,
                                printControl = printControl,
                            )
                        },
                    )
                }
                onPrint(printPages)
            },
            onSubmit = onDismiss,
            onDismiss = onDismiss,
        ),
    ) {
        // No printControl is given on screen, so this call takes the LazyColumn branch with the
        // scrollbar.
        AssistDialogContent(
            activeAccount = activeAccount,
            calcAssist = calcAssist,
        )
    }
}

/**
 * The report's title card, the first item of both the dialog and the printed output.
 */
@Composable
private fun AssistReportHeader(
    activeAccount: ActiveAccount,
    calc: TaxCalculations.Calculation,
    hmrcAssist: HMRCAssist,
    printControl: PrintControl? = null,
) {
    // Forwards the same printControl the content received, which is null on screen and set when
    // printing.
    SectionCard(printControl = printControl) {
        SectionHeader("HMRC Assist Report")
        // The account name comes from activeAccount, while the NINO and tax year come from
        // hmrcAssist. The calculation timestamp is formatted by PeriodUtil.datetime, so this line
        // can show a different year source from the dialog title, which uses
        // activeAccount.taxYear.
        TitleMedium("${activeAccount.name} (${hmrcAssist.nino}) ${hmrcAssist.taxYear} for calculation ${PeriodUtil.datetime(calc.calculationTimestamp)}")
    }
}

/**
 * Renders the HMRC Assist content used by both the dialog (scrollable) and the printed output.
 */
@Composable
private fun AssistDialogContent(
    activeAccount: ActiveAccount,
    calcAssist: Pair<TaxCalculations.Calculation, HMRCAssist>,
    printControl: PrintControl? = null,
) {
    // Destructures the Pair: the first element is the calculation and the second is its HMRC
    // Assist result.
    val (calc, hmrcAssist) = calcAssist
    // The printed copy lays out every item in a plain Column, with no scrollbar, because the lazy
    // list composes only the visible items.
    if (printControl != null) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(8.dp)
                .padding(
                    start = printControl.leftMargin,
                    top = printControl.topMargin,
                    end = printControl.rightMargin,
                    bottom = printControl.bottomMargin,
                ),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            AssistReportHeader(activeAccount, calc, hmrcAssist, printControl)
            // takeIf turns an empty list into null, so a null list and an empty list both reach
            // the fallback. For example, messages = emptyList() gives null, and the result is one
            // "No messages" card.
            val messages = hmrcAssist.messages?.takeIf { it.isNotEmpty() }
            if (messages != null) {
                messages.forEach { message ->
                    SectionCard(printControl = printControl) { HMRCAssistMessageCard(message) }
                }
            } else {
                SectionCard(printControl = printControl) { AssistFallbackContent() }
            }
        }
        // Returning early stops the lazy layout below from also being composed into the printed
        // output.
        return
    }
    // The on-screen list starts at the top each time it is composed.
    val listState = rememberLazyListState()

    // The Box lets the scrollbar overlay the list at the right edge instead of taking a place in
    // the layout flow.
    Box(modifier = Modifier.fillMaxSize()) {
        // The end padding of 12.dp leaves room for the scrollbar drawn over the right edge of the
        // Box. Together with the 8.dp all round, that gives 20.dp on the right.
        LazyColumn(
            state = listState,
            modifier = Modifier
                .fillMaxSize()
                .padding(end = 12.dp)
                .padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The header is the first lazy item, so it scrolls away with the messages rather than
            // staying pinned.
            item {
                AssistReportHeader(activeAccount, calc, hmrcAssist)
            }

            // Uses the same null-or-empty rule as the print branch, so the screen and the printout
            // always choose the same content.
            val messages = hmrcAssist.messages?.takeIf { it.isNotEmpty() }
            if (messages != null) {
                // Emits one card per message in list order. The index is unused, and no key is
                // supplied, so items are identified by position.
                itemsIndexed(messages) { _, message ->
                    SectionCard {
                        HMRCAssistMessageCard(message)
                    }
                }
            } else {
                item {
                    SectionCard {
                        AssistFallbackContent()
                    }
                }
            }
        }

        // The adapter reads and drives the same listState as the LazyColumn, so dragging the thumb
        // scrolls the list and scrolling the list moves the thumb.
        VerticalScrollbar(
            adapter = rememberScrollbarAdapter(listState),
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .fillMaxHeight(),
        )
    }
}

/**
 * Renders one structured HMRC Assist message.
 */
@Composable
internal fun HMRCAssistMessageCard(message: HMRCAssist.Message) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            text = message.title,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold,
            color = MaterialTheme.colorScheme.onSurface,
        )
        HorizontalDivider(
            thickness = 0.5.dp,
            color = MaterialTheme.colorScheme.outlineVariant,
        )
        Text(
            text = message.body,
            fontSize = 16.sp,
            color = MaterialTheme.colorScheme.onSurface,
        )
        // The action block appears only when action is non-null. An empty string still shows the
        // "Recommended Action" heading with a blank line under it.
        message.action?.let {
            Column {
                Text(
                    text = "Recommended Action",
                    modifier = Modifier.padding(top = 4.dp, bottom = 2.dp),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontStyle = FontStyle.Italic,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(
                    text = it,
                    fontSize = 16.sp,
                    color = MaterialTheme.colorScheme.onSurface,
                )
            }
        }
        // A null or empty links list skips the whole "Further Guidance" section, including its
        // heading.
        message.links?.takeIf { it.isNotEmpty() }?.let { links ->
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    text = "Further Guidance",
                    modifier = Modifier.padding(top = 4.dp, bottom = 2.dp),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontStyle = FontStyle.Italic,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                links.forEach { link ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 2.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Text(
                            text = "•",
                            color = MaterialTheme.colorScheme.primary,
                        )
                        Column {
                            // The link style is built inside the loop from the current theme
                            // colours, giving each link a primary-coloured, underlined span.
                            val styles = TextLinkStyles(
                                style = SpanStyle(
                                    color = MaterialTheme.colorScheme.primary,
                                    textDecoration = TextDecoration.Underline,
                                ),
                            )
                            Text(
                                text = buildAnnotatedString {
                                    // A Clickable annotation routes the click to the listener
                                    // below instead of relying on default URL handling. The URL
                                    // also serves as the annotation tag.
                                    withLink(
                                        LinkAnnotation.Clickable(
                                            tag = link.url,
                                            styles = styles,
                                            linkInteractionListener = LinkInteractionListener {
                                                // runCatching absorbs any exception, such as from a
                                                // malformed URL in URI() or from a platform where
                                                // Desktop browsing is unavailable. In those cases
                                                // the click silently does nothing.
                                                runCatching {
                                                    Desktop.getDesktop().browse(URI(link.url))
                                                }
                                            },
                                        ),
                                    ) {
                                        append(link.title)
                                    }
                                },
                                modifier = Modifier.pointerHoverIcon(PointerIcon.Hand),
                                fontSize = 16.sp,
                            )
                            // The raw URL is shown under its title, so the address can still be
                            // read in the printed image, where the link cannot be clicked.
                            Text(
                                text = link.url,
                                fontSize = 14.sp,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
            }
        }
    }
}

// Shown when HMRC returned no messages for the calculation.
@Composable
private fun AssistFallbackContent() {
    // Plain text with no card styling of its own; the surrounding SectionCard supplies the frame
    // in both layouts.
    Text("No messages from HMRC.")
}

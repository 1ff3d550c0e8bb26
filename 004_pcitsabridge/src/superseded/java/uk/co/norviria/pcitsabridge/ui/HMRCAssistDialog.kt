/*
 * Shows the HMRC Assist report for one tax calculation in a desktop Compose dialog, and renders
 * the same report to an image for printing. HMRCAssistDialog opens the dialog and builds a print
 * callback. Both paths draw through AssistDialogContent, which shows a header card and then one
 * card per HMRC message. On screen the cards sit in a scrollable LazyColumn with a scrollbar. When
 * a PrintControl is passed, the cards instead go into a plain Column padded by the control's
 * margins, which PrintUtil.generateImage captures. HMRCAssistMessageCard draws each message and
 * opens its links in the system browser.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.awt.Desktop
import java.awt.image.BufferedImage
import java.net.URI

import uk.co.norviria.pcitsabridge.data.HMRCAssist
import uk.co.norviria.pcitsabridge.data.TaxCalculations
import uk.co.norviria.pcitsabridge.data.print.PrintUtil
import uk.co.norviria.pcitsabridge.model.ActiveAccount
import uk.co.norviria.pcitsabridge.ui.theme.colorSolid
import uk.co.norviria.util.PeriodUtil

@Composable
fun HMRCAssistDialog(
    activeAccount: ActiveAccount,
    calcAssist: Pair<TaxCalculations.Calculation, HMRCAssist>,
    onPrint: (List<BufferedImage>) -> Unit,
    onDismiss: () -> Unit
) {
    // The dialog title takes the tax year from activeAccount, while the report header below takes
    // it from hmrcAssist.
    val title = "HMRC Assist — ${activeAccount.taxYear}"
    val w = 1000.dp
    val h = 800.dp

    // Keyed on all three inputs, so the callback is rebuilt only when the print handler, account
    // or calculation changes, and it never prints stale data.
    val onPrintActionCallback = remember(onPrint, activeAccount, calcAssist) {
        {
            // Its leftMargin, topMargin, rightMargin and bottomMargin pad the printed column in
            // AssistDialogContent.
            val control = PrintControl(60.dp)
            // Exactly one image goes into the list, so the whole report prints as a single image
            // however many messages it holds.
            val pageContent = buildList {
                add(PrintUtil.generateImage { AssistDialogContent(activeAccount, calcAssist, control) })
            }
            onPrint(pageContent)
        }
    }

    // OK dismisses the dialog through onDismiss, and the print action runs the callback built
    // above.
    val closeButton = generateSubmitButtonRow(text = "OK", onclick = onDismiss, onPrint = onPrintActionCallback)
    // The on-screen content passes no PrintControl, so it takes the scrollable branch of
    // AssistDialogContent.
    AppDialog(
        title = title,
        width = w,
        height = h,
        onDismiss = onDismiss,
        buttons = closeButton
    ) { AssistDialogContent(activeAccount, calcAssist) }
}

@Composable
private fun AssistDialogContent(
    activeAccount: ActiveAccount,
    calcAssist: Pair<TaxCalculations.Calculation, HMRCAssist>,
    printControl: PrintControl? = null
) {
    // The first element of the pair supplies the calculation timestamp, and the second supplies
    // the NINO, tax year and messages.
    val (calc, hmrcAssist) = calcAssist

    // The printed copy lays out every item in a plain Column, with no scrollbar.
    if (printControl != null) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(8.dp)
                .padding(
                    start = printControl.leftMargin,
                    top = printControl.topMargin,
                    end = printControl.rightMargin,
                    bottom = printControl.bottomMargin
                ),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // The header names the account, the NINO, the tax year and the formatted calculation
            // timestamp, matching the on-screen header.
            SectionCard(printControl) {
                SectionHeader("HMRC Assist Report")
                TitleMedium(text = "${activeAccount.name} (${hmrcAssist.nino}) ${hmrcAssist.taxYear} for calculation ${PeriodUtil.datetime(calc.calculationTimestamp)}")
            }
            val msgs = hmrcAssist.messages
            // A null list and an empty list both produce the same single placeholder card.
            if (msgs.isNullOrEmpty()) {
                SectionCard(printControl) {
                    NormalText("No messages from HMRC.")
                }
            } else {
                msgs.forEach { msg ->
                    SectionCard(printControl) {
                        HMRCAssistMessageCard(msg)
                    }
                }
            }
        }
        // Returning here keeps the lazy list and the scrollbar out of the printed image.
        return
    }

    // The LazyColumn and the VerticalScrollbar share one state, so the scrollbar both tracks and
    // drives the list position.
    val listState = rememberLazyListState()
    Box(modifier = Modifier.fillMaxSize()) {
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(end = 12.dp) // Space for scrollbar
                .padding(8.dp)
                .then(
                    printControl?.let {
                        Modifier.padding(
                            start = it.leftMargin,
                            top = it.topMargin,
                            end = it.rightMargin,
                            bottom = it.bottomMargin
                        )
                    } ?: Modifier
                ),
            state = listState,
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // The header is a single item so that it scrolls away with the messages.
            item {
                SectionCard(printControl) {
                    SectionHeader("HMRC Assist Report")
                    TitleMedium(text = "${activeAccount.name} (${hmrcAssist.nino}) ${hmrcAssist.taxYear} for calculation ${PeriodUtil.datetime(calc.calculationTimestamp)}")
                }
            }
            // Main HMRC Assist Messages
            hmrcAssist.messages
                ?.takeIf { it.isNotEmpty() }
                ?.let { msgs ->
                    itemsIndexed(msgs) { idx, _ ->
                        SectionCard(printControl) {
                            // The index is used to look up the message in msgs; the item value
                            // passed alongside it is ignored.
                            HMRCAssistMessageCard(msgs[idx])
                        }
                    }
                } ?: item {
                // Reached when messages is null or empty. takeIf turns an empty list into null, so
                // the elvis operator adds this one placeholder item instead.
                SectionCard(printControl) {
                    NormalText("No messages from HMRC.")
                }
            }
        }
        // The scrollbar is pinned to the right edge at full height, inside the 12.dp end padding
        // kept free on the list.
        VerticalScrollbar(
            adapter = rememberScrollbarAdapter(listState),
            modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight()
        )
    }
}

/**
 * Stacks the message title, a thin divider and the body, 8.dp apart. It then adds a "Recommended
 * Action" block only when action is non-null. It adds a "Further Guidance" block only when links
 * is non-null and non-empty.
 */
@Composable
private fun HMRCAssistMessageCard(message: HMRCAssist.Message) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Title row (with subtle divider)
        Text(
            text = message.title,
            color = colorSolid(0x222222),
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold
        )
        // A 0.5.dp light-grey rule separates the title from the body.
        HorizontalDivider(thickness = 0.5.dp, color = Color.LightGray)
        // Body message
        Text(
            text = message.body,
            color = colorSolid(0x333333),
            fontSize = 16.sp
        )
        // Optional action (italic heading)
        message.action?.let { action ->
            Column(verticalArrangement = Arrangement.Top) {
                // This heading and the "Further Guidance" heading share the same grey, size,
                // weight, italic style and padding.
                Text(
                    "Recommended Action",
                    color = colorSolid(0x555555),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontStyle = FontStyle.Italic,
                    modifier = Modifier.padding(top = 4.dp, bottom = 2.dp)
                )
                // The action text uses the same 16.sp size as the body but a slightly lighter
                // grey.
                Text(
                    text = action,
                    color = colorSolid(0x444444),
                    fontSize = 16.sp
                )
            }
        }
        // Optional links, rendered as clickable
        message.links?.takeIf { it.isNotEmpty() }?.let { links ->
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Skipped entirely for an empty list, so no heading appears without at least one
                // link under it.
                Text(
                    "Further Guidance",
                    color = colorSolid(0x555555),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontStyle = FontStyle.Italic,
                    modifier = Modifier.padding(top = 4.dp, bottom = 2.dp)
                )
                // Each link gets its own row: a bullet, then a column with the clickable title
                // above its raw URL.
                links.forEach { link ->
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // The bullet uses the same blue as the link text.
                        Text("•", color = colorSolid(0x0055CC))
                        Column {
                            Text(
                                buildAnnotatedString {
                                    // The URL doubles as the annotation tag. The listener wraps
                                    // URI parsing and the browser launch in runCatching, so a
                                    // malformed URL or a platform without Desktop browse support
                                    // does nothing and does not throw.
                                    withLink(
                                        LinkAnnotation.Clickable(
                                            link.url,
                                            TextLinkStyles(
                                                SpanStyle(
                                                    color = colorSolid(0x0055CC),
                                                    textDecoration = TextDecoration.Underline
                                                )
                                            ),
                                            linkInteractionListener = {
                                                runCatching { Desktop.getDesktop().browse(URI(link.url)) }
                                            }
                                        )
                                    ) {
                                        // Only the title text carries the link, underlined in
                                        // blue, and the hand pointer icon appears on hover.
                                        append(link.title)
                                    }
                                },
                                fontSize = 16.sp,
                                modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)
                            )
                            // The raw URL is shown in smaller grey text, so the address can still
                            // be read in the printed image, where the link cannot be clicked.
                            Text(
                                text = link.url,
                                color = colorSolid(0x888888),
                                fontSize = 14.sp,
                            )
                        }
                    }
                }
            }
        }
    }
}

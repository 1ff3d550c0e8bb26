/*
 * Renders a VatFinancialDetails value as a read-only, vertically scrolling list: a summary block
 * of totals, an interest block, then one entry per document with its dates, amounts, interest and
 * a four-column table of line items. Every part is optional. A missing value simply drops its line
 * in the summary and document rows, while a missing cell in the line-item table shows "-" so the
 * columns stay filled. Money is shown as "£" plus two decimals, and dates go through
 * PeriodUtil.date. The only state is the remembered scroll position.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uk.co.norviria.pcitsabridge.data.VatFinancialDetails
import uk.co.norviria.util.PeriodUtil

// Scrollable column of financial details: the totalisations, the additional receivable
// (interest) totalisations, and the documents with their line items.
@Composable
internal fun FinancialDetailsContent(financialDetails: VatFinancialDetails) {
    // rememberScrollState keeps the scroll offset across recompositions. A parent that also
    // scrolls vertically would give this column unbounded height, which Compose rejects.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // When totalisations is null, the heading and divider are skipped too. If it is present
        // but every total is null, only the heading and divider appear.
        financialDetails.totalisations?.let { totalisations ->
            Text("Totalisations", fontSize = 15.sp, fontWeight = FontWeight.Bold)
            // Formatting follows the default locale with no grouping, so 1234.5 shows as "Overdue:
            // £1234.50".
            totalisations.totalOverdue?.let { Text("Overdue: £%.2f".format(it)) }
            totalisations.totalNotYetDue?.let { Text("Not Yet Due: £%.2f".format(it)) }
            totalisations.totalBalance?.let { Text("Balance: £%.2f".format(it)) }
            totalisations.totalCredit?.let { Text("Credit: £%.2f".format(it)) }
            totalisations.totalCleared?.let { Text("Cleared: £%.2f".format(it)) }
            HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
        }
        // Same rule as the totalisations block: a null object hides the whole section, heading
        // included.
        financialDetails.additionalReceivableTotalisations?.let { art ->
            Text("Interest", fontSize = 15.sp, fontWeight = FontWeight.Bold)
            art.interestPostedAmount?.let { Text("Interest Posted: £%.2f".format(it)) }
            art.interestAccruingAmount?.let { Text("Interest Accruing: £%.2f".format(it)) }
            HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
        }
        // takeIf turns an empty list into null, so no "Documents" heading appears over nothing.
        financialDetails.documentDetails?.takeIf { it.isNotEmpty() }?.let { docs ->
            Text("Documents", fontSize = 15.sp, fontWeight = FontWeight.Bold)
            // The divider goes before every document except the first, so three documents get two
            // dividers between them.
            docs.forEachIndexed { index, doc ->
                if (index > 0) HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
                // With both dates present, SpaceBetween puts Posted at the left edge and Issued at
                // the right. With only one date, it sits at the start.
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    doc.postingDate?.let { Text("Posted: ${PeriodUtil.date(it)}") }
                    doc.issueDate?.let { Text("Issued: ${PeriodUtil.date(it)}") }
                }
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    doc.documentTotalAmount?.let { Text("Total: £%.2f".format(it)) }
                    doc.documentClearedAmount?.let { Text("Cleared: £%.2f".format(it)) }
                    // Only a positive outstanding amount is bold: 12.5 is bold, while 0.0 or a
                    // negative value stays normal.
                    doc.documentOutstandingAmount?.let { Text("Outstanding: £%.2f".format(it), fontWeight = if (it > 0.0) FontWeight.Bold else FontWeight.Normal) }
                }
                // A document's interest lines have no heading of their own, unlike the top-level
                // interest block.
                doc.documentInterestTotals?.let { dit ->
                    dit.interestPostedAmount?.let { Text("Interest Posted: £%.2f".format(it)) }
                    dit.interestAccruingAmount?.let { Text("Interest Accruing: £%.2f".format(it)) }
                }
                // The table is indented 8dp from the document rows and is left out when the item
                // list is null or empty.
                doc.lineItemDetails?.takeIf { it.isNotEmpty() }?.let { items ->
                    Column(modifier = Modifier.padding(start = 8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // The weights add up to 1.0 and match the item rows below, which keeps
                        // headers and cells aligned. A change to one column's weight must be made
                        // in both places.
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                            Text("Description", modifier = Modifier.weight(0.35f), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                            Text("Period", modifier = Modifier.weight(0.3f), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                            Text("Due", modifier = Modifier.weight(0.2f), fontSize = 12.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                            Text("Amount", modifier = Modifier.weight(0.15f), fontSize = 12.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.End)
                        }
                        items.forEach { item ->
                            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                                Text(item.chargeDescription ?: "-", modifier = Modifier.weight(0.35f), fontSize = 12.sp)
                                // The period appears only when both ends are known. If either is
                                // null, the cell shows "-" rather than half a range.
                                Text(
                                    if (item.periodFromDate != null && item.periodToDate != null) "${PeriodUtil.date(item.periodFromDate)} - ${PeriodUtil.date(item.periodToDate)}" else "-",
                                    modifier = Modifier.weight(0.3f), fontSize = 12.sp
                                )
                                Text(item.netDueDate?.let { PeriodUtil.date(it) } ?: "-", modifier = Modifier.weight(0.2f), fontSize = 12.sp, textAlign = TextAlign.Center)
                                Text(item.amount?.let { "£%.2f".format(it) } ?: "-", modifier = Modifier.weight(0.15f), fontSize = 12.sp, textAlign = TextAlign.End)
                            }
                        }
                    }
                }
            }
        }
    }
}

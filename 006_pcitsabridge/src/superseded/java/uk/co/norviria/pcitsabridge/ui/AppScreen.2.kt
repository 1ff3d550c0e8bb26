/*
 * Lays out a VatFinancialDetails as one scrolling column of optional sections: account totals,
 * account-level interest, then one block per document with its dates, amounts, interest and a
 * four-column table of line items. Each section appears only when its source object is non-null,
 * and each field appears only when its value is non-null. Money is shown with a pound sign and two
 * decimals, and dates are passed through PeriodUtil.date.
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uk.co.norviria.pcitsabridge.data.VatFinancialDetails
import uk.co.norviria.util.PeriodUtil

// Renders the financial details of a VAT account: totals, interest, documents and their line items.
@Composable
private fun FinancialDetailsSection(financialDetails: VatFinancialDetails) {
    // The column scrolls itself, so it should not be nested inside another vertical scroll that
    // gives it unbounded height.
    Column(
        modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The heading and divider show whenever totalisations exists, even if all five amounts
        // inside it are null.
        financialDetails.totalisations?.let { totals ->
            Text("Totalisations", fontSize = 15.sp, fontWeight = FontWeight.Bold)
            // The format uses the default locale and adds no grouping, so 1234.5 shows as
            // "£1234.50".
            totals.totalOverdue?.let { Text("Overdue: £%.2f".format(it)) }
            totals.totalNotYetDue?.let { Text("Not Yet Due: £%.2f".format(it)) }
            totals.totalBalance?.let { Text("Balance: £%.2f".format(it)) }
            totals.totalCredit?.let { Text("Credit: £%.2f".format(it)) }
            totals.totalCleared?.let { Text("Cleared: £%.2f".format(it)) }
            HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
        }

        financialDetails.additionalReceivableTotalisations?.let { art ->
            Text("Interest", fontSize = 15.sp, fontWeight = FontWeight.Bold)
            art.interestPostedAmount?.let { Text("Interest Posted: £%.2f".format(it)) }
            art.interestAccruingAmount?.let { Text("Interest Accruing: £%.2f".format(it)) }
            HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
        }

        // takeIf turns an empty list into null, so zero documents produce no "Documents" heading.
        financialDetails.documentDetails?.takeIf { it.isNotEmpty() }?.let { docs ->
            Text("Documents", fontSize = 15.sp, fontWeight = FontWeight.Bold)
            // Dividers go only between documents, so three documents get two dividers.
            docs.forEachIndexed { index, doc ->
                if (index > 0) HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))

                // SpaceBetween puts the posted date at the start and the issued date at the end. A
                // single date sits at the start.
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    doc.postingDate?.let { Text("Posted: ${PeriodUtil.date(it)}") }
                    doc.issueDate?.let { Text("Issued: ${PeriodUtil.date(it)}") }
                }
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    doc.documentTotalAmount?.let { Text("Total: £%.2f".format(it)) }
                    doc.documentClearedAmount?.let { Text("Cleared: £%.2f".format(it)) }
                    // Only a positive outstanding amount is bold; zero or negative amounts stay
                    // normal.
                    doc.documentOutstandingAmount?.let {
                        Text("Outstanding: £%.2f".format(it),
                            fontWeight = if (it > 0.0) FontWeight.Bold else FontWeight.Normal)
                    }
                }

                // Per-document interest sits under the amounts row with no heading of its own.
                doc.documentInterestTotals?.let { dit ->
                    dit.interestPostedAmount?.let { Text("Interest Posted: £%.2f".format(it)) }
                    dit.interestAccruingAmount?.let { Text("Interest Accruing: £%.2f".format(it)) }
                }

                // Line items are indented by 8dp, and an empty list shows no table header.
                doc.lineItemDetails?.takeIf { it.isNotEmpty() }?.let { items ->
                    Column(modifier = Modifier.padding(start = 8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Row(modifier = Modifier.fillMaxWidth()) {
                            // The weights 0.35, 0.3, 0.2 and 0.15 add up to 1.0. Data rows repeat
                            // the same weights so their cells line up under these headers.
                            Text("Description", modifier = Modifier.weight(0.35f), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                            Text("Period", modifier = Modifier.weight(0.3f), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                            Text("Due", modifier = Modifier.weight(0.2f), fontSize = 12.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                            Text("Amount", modifier = Modifier.weight(0.15f), fontSize = 12.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.End)
                        }
                        items.forEach { item ->
                            Row(modifier = Modifier.fillMaxWidth()) {
                                // A missing value shows as "-" so each cell still has text.
                                Text(item.chargeDescription ?: "-", modifier = Modifier.weight(0.35f), fontSize = 12.sp)
                                // The period needs both dates. If either one is null, the whole
                                // cell shows "-".
                                val period = if (item.periodFromDate != null && item.periodToDate != null) {
                                    "${PeriodUtil.date(item.periodFromDate)} - ${PeriodUtil.date(item.periodToDate)}"
                                } else "-"
                                Text(period, modifier = Modifier.weight(0.3f), fontSize = 12.sp)
                                val due = item.netDueDate?.let { PeriodUtil.date(it) } ?: "-"
                                Text(due, modifier = Modifier.weight(0.2f), fontSize = 12.sp, textAlign = TextAlign.Center)
                                // A null amount shows "-". 0.0 is not null, so it shows "£0.00".
                                val amount = item.amount?.let { "£%.2f".format(it) } ?: "-"
                                Text(amount, modifier = Modifier.weight(0.15f), fontSize = 12.sp, textAlign = TextAlign.End)
                            }
                        }
                    }
                }
            }
        }
    }
}

/*
 * Shows a read-only report of one business inside a fixed-size dialog. BusinessDetailDialog lays
 * the report out as a lazy list of sections, and each section is a SectionHeader followed by
 * either an InfoTable of label/value pairs or a free-form address block. Optional sections are
 * added only when their source fields hold text, so missing data produces no empty heading.
 * PeriodTable draws the same bordered two-column layout for accounting periods, with the start
 * date beside the end date.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uk.co.norviria.pcitsabridge.data.AccountingPeriod
import uk.co.norviria.pcitsabridge.data.BusinessDetail

@Composable
fun BusinessDetailDialog(detail: BusinessDetail, onDismiss: () -> Unit) {
    // The onDismiss callback goes straight to AppDialog, and the list inside fills the 800 by 700
    // dp dialog, less 8 dp of padding.
    AppDialog(title = "Business Detail Report", width = 800.dp, height = 700.dp, onDismiss = onDismiss) {
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Basic Information and Important Dates are always emitted, so an empty string shows
            // as a labelled row with a blank value rather than being dropped.
            item {
                SectionHeader("Basic Information")
                InfoTable(listOf(
                    "Business ID" to detail.businessId,
                    "Type of Business" to detail.typeOfBusiness,
                    "Trading Name" to detail.tradingName,
                    "Year of Migration" to detail.yearOfMigration,
                    "Quarterly Reporting Type" to detail.reportingType.value
                ))
            }

            // The section appears if any one of the three fields has content. For example, a
            // postcode alone gives the heading and a single "Postcode:" row with no address lines.
            if (detail.postcode.isNotEmpty() || detail.country.isNotEmpty() || detail.addressLines.isNotEmpty()) {
                item {
                    SectionHeader("Business Address")
                    Column(modifier = Modifier.padding(start = 8.dp)) {
                        // Each address line becomes its own Text, in list order, above the
                        // postcode and country rows.
                        detail.addressLines.forEach { line -> Text(line) }
                        if (detail.postcode.isNotEmpty()) {
                            Row { Text("Postcode: ", fontWeight = FontWeight.Bold); Text(detail.postcode) }
                        }
                        if (detail.country.isNotEmpty()) {
                            Row { Text("Country: ", fontWeight = FontWeight.Bold); Text(detail.country) }
                        }
                    }
                }
            }

            item {
                SectionHeader("Important Dates")
                InfoTable(listOf(
                    "Commencement Date" to detail.commencementDate,
                    "Cessation Date" to detail.cessationDate
                ))
            }

            // A null quarterlyTypeChoice or a null field falls back to an empty string. The
            // section is skipped only when both values are empty, so if only one is set, the other
            // shows as a blank value.
            val qType = detail.quarterlyTypeChoice?.quarterlyPeriodType ?: ""
            val taxYear = detail.quarterlyTypeChoice?.taxYearOfChoice ?: ""
            if (qType.isNotEmpty() || taxYear.isNotEmpty()) {
                item {
                    SectionHeader("Quarterly Reporting")
                    InfoTable(listOf(
                        "Quarterly Period Type" to qType,
                        "Tax Year of Choice" to taxYear
                    ))
                }
            }

            // The section is added only when both latencyDetails and its details list are
            // non-null. An empty but non-null list still produces the heading and an empty
            // bordered table.
            detail.latencyDetails?.details?.let { details ->
                item {
                    SectionHeader("Latency Details")
                    InfoTable(details)
                }
            }

        }
    }
}

@Composable
fun SectionHeader(title: String) {
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Text(
            text = title,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.onBackground
        )
        // The divider under the title separates the heading from the content that follows it.
        HorizontalDivider(modifier = Modifier.padding(top = 4.dp), thickness = 1.dp, color = MaterialTheme.colorScheme.outline)
    }
}

@Composable
fun InfoTable(rows: List<Pair<String, String>>) {
    // Each row is preceded by a thin divider, including the first row, so the first divider sits
    // just inside the top border.
    Column(modifier = Modifier.fillMaxWidth().border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(4.dp))) {
        Surface(color = MaterialTheme.colorScheme.surfaceVariant) {
        }
        rows.forEach { (field, value) ->
            HorizontalDivider(thickness = 0.5.dp, color = MaterialTheme.colorScheme.outlineVariant)
            Row(modifier = Modifier.padding(8.dp), verticalAlignment = Alignment.Top) {
                // Both Texts have weight 1f, so labels and values split the width evenly. Top
                // alignment keeps a wrapped value level with the first line of its label.
                Text(text = field, modifier = Modifier.weight(1f), fontWeight = FontWeight.Medium)
                Text(text = value, modifier = Modifier.weight(1f))
            }
        }
    }
}

@Composable
fun PeriodTable(periods: List<AccountingPeriod>) {
    Column(modifier = Modifier.fillMaxWidth().border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(4.dp))) {
        Surface(color = MaterialTheme.colorScheme.surfaceVariant) {
        }
        // Each period becomes one unlabeled row, with the start date on the left and the end date
        // on the right, in list order.
        periods.forEach { p ->
            HorizontalDivider(thickness = 0.5.dp, color = MaterialTheme.colorScheme.outlineVariant)
            Row(modifier = Modifier.padding(8.dp), verticalAlignment = Alignment.Top) {
                Text(text = p.periodStartDate, modifier = Modifier.weight(1f))
                Text(text = p.periodEndDate, modifier = Modifier.weight(1f))
            }
        }
    }
}

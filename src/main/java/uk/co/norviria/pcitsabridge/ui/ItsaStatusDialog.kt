/*
 * Shows a dialog listing an individual's ITSA status, grouped by tax year. ItsaStatusDialog feeds
 * each element of the status list into a lazy column. Each element becomes a tax-year heading
 * followed by its detail rows, and each detail becomes label/value lines built by StatusField.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uk.co.norviria.pcitsabridge.data.IndividualItsaStatus
import uk.co.norviria.pcitsabridge.data.IndividualItsaStatus.ItsaStatusElement
import uk.co.norviria.pcitsabridge.data.IndividualItsaStatus.StatusDetail
import uk.co.norviria.util.PeriodUtil

@Composable
fun ItsaStatusDialog(nino: String, individualItsaStatus: IndividualItsaStatus, onDismiss: () -> Unit) {
    AppDialog(
        title     = "Individual ITSA Status for $nino",
        width     = 700.dp,
        height    = 500.dp,
        onDismiss = onDismiss
    ) {
        val statusList = individualItsaStatus.statusList
        // LazyColumn composes sections only as they scroll into view, so a long status list does
        // not build every section at once.
        LazyColumn(
            modifier            = Modifier.fillMaxSize(),
            contentPadding      = PaddingValues(8.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            items(statusList) { ItsaTaxYearSection(it) }
        }
    }
}

@Composable
private fun ItsaTaxYearSection(statusEl: ItsaStatusElement) {
    // getDataValue may yield null; then the heading reads "Tax Year: Unknown" instead of failing.
    val taxYear = statusEl.getDataValue("taxYear")?.toString() ?: "Unknown"

    val detailsList = statusEl.detailList

    Column (modifier = Modifier.fillMaxWidth()) {
        Text(
            text          = "Tax Year: $taxYear",
            fontSize      = 18.sp,
            fontWeight    = FontWeight.Bold,
            modifier      = Modifier.padding(bottom = 8.dp)
        )

        // An element with no details still gets its heading, plus a placeholder line, so no tax
        // year disappears from the list.
        if (detailsList.isEmpty()) {
            Text(
                text     = "No status details available.",
                modifier = Modifier.padding(start = 8.dp)
            )
        } else {
            detailsList.forEach { detailItem ->
                ItsaDetailRow(detailItem)
                // A divider follows every detail, the last one included, so each section ends with
                // a rule.
                HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
            }
        }
    }
}

@Composable
private fun ItsaDetailRow(detail: StatusDetail) {
    Column(
        modifier             = Modifier
            .fillMaxWidth()
            .padding(start = 12.dp),
        verticalArrangement  = Arrangement.spacedBy(4.dp)
    ) {
        // submittedOn goes through PeriodUtil.date, and the result is shown as the "Submitted at"
        // value.
        val submittedOn = PeriodUtil.date(detail.submittedOn)
        val status      = detail.status
        // A null reason becomes an empty string, so the "Reason" label still appears with a blank
        // value.
        val reason      = detail.statusReason ?: ""

        StatusField("Status", status)
        StatusField("Reason", reason)
        StatusField("Submitted at", submittedOn)
    }
}

@Composable
private fun StatusField(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // The fixed 200.dp label width lines up the values of all rows in one column.
        Text(
            text = "$label:",
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.width(200.dp)
        )
        Text(text = value)
    }
}

/*
 * Renders a card listing income and expenditure quarterly obligations, with one row per return and
 * an action column of buttons. IEObligationsPanel wraps IEObligationTable in a card, and the table
 * draws a header and then either the invalid reason, an empty message, or one IEObligationRow per
 * return. Whether onMakeQuartersChoice is null sets both the header's action width and each row's
 * extra button, which keeps header and rows aligned. Each row's submission button is enabled only
 * when the period-end day agrees with the business's reporting type.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import uk.co.norviria.pcitsabridge.data.BusinessDetail
import uk.co.norviria.pcitsabridge.data.IEReturnDetail
import uk.co.norviria.pcitsabridge.data.ReportingType
import uk.co.norviria.util.PeriodUtil

@Composable
fun IEObligationsPanel(
    ieReturnDetails: List<IEReturnDetail>,
    businessDetail: BusinessDetail?,
    onMakeQuartersChoice: (() -> Unit)?,
    onPrepareSubmission: (IEReturnDetail) -> Unit,
    invalidReason: String? = null
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        Column(
            modifier = Modifier.padding(
                start = 16.dp,
                top = 8.dp,
                end = 32.dp,
                bottom = 16.dp
            ),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            TitleLarge("Income and Expenditure Quarterly Updates")
            IEObligationTable(
                ieReturnDetails = ieReturnDetails,
                invalidReason = invalidReason,
                businessDetail = businessDetail,
                onMakeQuartersChoice = onMakeQuartersChoice,
                onPrepareSubmission = onPrepareSubmission
            )
        }
    }
}

/**
 * Shows one of three bodies under the header; the invalid reason wins over the list, and the list
 * wins over the empty message.
 */
@Composable
fun IEObligationTable(
    ieReturnDetails: List<IEReturnDetail>,
    invalidReason: String?,
    businessDetail: BusinessDetail?,
    onMakeQuartersChoice: (() -> Unit)?,
    onPrepareSubmission: (IEReturnDetail) -> Unit,
) {
    Box(Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // Passes only whether the quarters-choice callback exists, so the header's action
            // column gets the same fixed width as every row's.
            IEObligationTitleRow(onMakeQuartersChoice != null)

            // When a reason is given, the obligations are hidden even if the list is not empty.
            if (invalidReason != null) {
                Text(invalidReason)
            } else {
                if (ieReturnDetails.isEmpty()) {
                    Text("No current obligations.")
                } else {
                    for (ieReturnDetail in ieReturnDetails) {
                        IEObligationRow(
                            ieReturnDetail = ieReturnDetail,
                            businessDetail = businessDetail,
                            onMakeQuartersChoice = onMakeQuartersChoice,
                            onPrepareSubmission = onPrepareSubmission,
                        )
                    }
                }
            }
        }
    }
}


@Composable
fun IEObligationTitleRow(isMakeQuartersChoice: Boolean) {
    // 424 dp fits two 200 dp buttons with a 24 dp spacer, and 200 dp fits one button; this must
    // stay equal to the row's colWidth or the columns drift apart.
    val colWidth  = if (isMakeQuartersChoice) { 424.dp } else { 200.dp }
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The three text columns share whatever width the fixed action column leaves, in equal 0.2
        // weights.
        Text("Period", modifier = Modifier.weight(0.2f), fontWeight = FontWeight.Bold)
        Text("Description", modifier = Modifier.weight(0.2f), fontWeight = FontWeight.Bold)
        Text("Status", modifier = Modifier.weight(0.2f), fontWeight = FontWeight.Bold)
        Text(
            "Action",
            modifier = Modifier.width(colWidth),
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * Lays out one return with its text columns and a fixed-width action cell that always holds the
 * submission button and may also hold the quarters-choice button.
 */
@Composable
fun IEObligationRow(
    ieReturnDetail: IEReturnDetail,
    businessDetail: BusinessDetail?,
    onMakeQuartersChoice: (() -> Unit)?,
    onPrepareSubmission: (IEReturnDetail) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(ieReturnDetail.period, modifier = Modifier.weight(0.2f))
        Text(
            ieReturnDetail.description, modifier = Modifier.weight(0.2f)
        )
        Text(ieReturnDetail.state, modifier = Modifier.weight(0.2f))

        val colWidth  = if (onMakeQuartersChoice != null) { 424.dp } else { 200.dp }

        // The day of month is read from the period end converted to the system default time zone.
        // The check below then treats days 1 to 5 as standard quarters and days 6 and later as
        // calendar quarters. For example, an end on the 5th enables the button only for STANDARD,
        // and an end on the 31st only for CALENDAR. A null businessDetail always enables it.
        val day = PeriodUtil.instantFromIsoDate(ieReturnDetail.periodEndIso).toLocalDateTime(
            TimeZone.currentSystemDefault()
        ).day
        // Period end day tells whether obligations follow calendar or standard quarters
        val obDatesMatchReportingType =
            businessDetail == null ||
                    (day > 5 && businessDetail.reportingType == ReportingType.CALENDAR) ||
                    (day < 6 && businessDetail.reportingType == ReportingType.STANDARD)

        // The width matches the header's Action column, so buttons line up under it.
        Row(modifier = Modifier.width(colWidth), verticalAlignment = Alignment.Top) {
            //The following button is for showing the "make quarters choice" button
            if (onMakeQuartersChoice != null) {
                Button(
                    onClick = onMakeQuartersChoice,
                    modifier = Modifier.width(200.dp)
                ) {
                    Text("Make quarters choice")
                }
                Spacer(modifier = Modifier.width(24.dp))
            }
            // Keyed on both the detail and the callback, so the same lambda is reused across
            // recompositions until either one changes.
            val onClick = remember(ieReturnDetail, onPrepareSubmission) {
                { onPrepareSubmission(ieReturnDetail) }
            }
            // Only this button is disabled on a mismatch; the quarters-choice button stays
            // clickable so the user can change quarters.
            Button(
                onClick = onClick,
                modifier = Modifier.width(200.dp),
                enabled = obDatesMatchReportingType
            ) {
                // Open is checked before partial, so a return reporting both is labelled Prepare;
                // any other state falls through to View / Amend.
                val buttonText = if (ieReturnDetail.isOpen())
                    "Prepare"
                else if (ieReturnDetail.isPartial())
                    "View / Update"
                else
                    "View / Amend"
                Text(buttonText)
            }
        }
    }
}

/*
 * Renders a card that lists income and expenditure quarterly obligations, one row for each
 * IEReturnDetail, each row with its own action buttons. IEObligationsPanel puts a title and the
 * table inside a card. IEObligationTable then shows an error text, an empty-list text or the rows.
 * The header and the rows use the same column layout. Whether onMakeQuartersChoice is null
 * decides, in both header and rows, if the extra quarters button appears. It also widens the
 * Action column from 200 dp to 424 dp. No state is held here; clicks go back to the caller through
 * the two callbacks.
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
import uk.co.norviria.pcitsabridge.data.IEReturnDetail

@Composable
fun IEObligationsPanel(
    ieReturnDetails: List<IEReturnDetail>,
    onMakeQuartersChoice: (() -> Unit)?,
    onPrepareSubmission: (IEReturnDetail) -> Unit, invalidReason: String? = null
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
            ), verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            TitleLarge("Income and Expenditure Quarterly Updates")
            // The arguments are passed in a different order from the panel's own parameters, to
            // match IEObligationTable's signature.
            IEObligationTable(ieReturnDetails, invalidReason, onMakeQuartersChoice, onPrepareSubmission)
        }
    }
}

@Composable
fun IEObligationTable(
    ieReturnDetails: List<IEReturnDetail>,
    invalidReason: String?,
    onMakeQuartersChoice: (() -> Unit)?,
    onPrepareSubmission: (IEReturnDetail) -> Unit
) {
    Box(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            IEObligationTitleRow(onMakeQuartersChoice != null)
            // invalidReason takes precedence. When it is set, only the header and this text show,
            // even if ieReturnDetails has entries, so no action buttons are reachable.
            if (invalidReason != null) {
                Text(invalidReason)
            } else if (ieReturnDetails.isEmpty()) {
                Text("No current obligations.")
            } else {
                ieReturnDetails.forEach { ieReturnDetail ->
                    IEObligationRow(ieReturnDetail, onMakeQuartersChoice, onPrepareSubmission)
                }
            }
        }
    }
}

@Composable
fun IEObligationTitleRow(isMakeQuartersChoice: Boolean) {
    // 424 dp is two 200 dp buttons plus the 24 dp spacer used in IEObligationRow. Both widths must
    // stay in step with the row so the Action header lines up with the buttons below it.
    val colWidth = if (isMakeQuartersChoice) 424.dp else 200.dp
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The fixed-width Action column is measured first. The three columns with weight 0.2 then
        // split the remaining width equally, a third each.
        Text("Period", modifier = Modifier.weight(0.2f), fontWeight = FontWeight.Bold)
        Text("Description", modifier = Modifier.weight(0.2f), fontWeight = FontWeight.Bold)
        Text("Status", modifier = Modifier.weight(0.2f), fontWeight = FontWeight.Bold)
        Text("Action", modifier = Modifier.width(colWidth), fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center)
    }
}

@Composable
fun IEObligationRow(ieReturnDetail: IEReturnDetail,
                    onMakeQuartersChoice: (() -> Unit)?, onPrepareSubmission: (IEReturnDetail) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(ieReturnDetail.period, modifier = Modifier.weight(0.2f))
        Text(ieReturnDetail.description, modifier = Modifier.weight(0.2f))
        Text(ieReturnDetail.state, modifier = Modifier.weight(0.2f))
        // This is the same width rule as in IEObligationTitleRow, which keeps the header and row
        // columns aligned.
        val colWidth = if (onMakeQuartersChoice != null) 424.dp else 200.dp
        Row(
            modifier = Modifier.width(colWidth),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            if (onMakeQuartersChoice != null) {
                Button(onClick = onMakeQuartersChoice, modifier = Modifier.width(200.dp)) {
                    Text("Make quarters choice")
                }
                Spacer(modifier = Modifier.width(24.dp))
            }
            // Keyed on the detail and the callback, the same lambda instance is reused across
            // recompositions until either one changes.
            val onClickLambda: () -> Unit = remember(ieReturnDetail, onPrepareSubmission) {
                { onPrepareSubmission(ieReturnDetail) }
            }
            Button(
                onClick = onClickLambda,
                modifier = Modifier.width(200.dp)
            ) {
                // isOpen is checked first, so an open detail shows "Prepare" even if isPartial is
                // also true.
                val buttonText = if (ieReturnDetail.isOpen) "Prepare"
                else if (ieReturnDetail.isPartial) "View / Update"
                else "View / Amend"
                Text(buttonText)
            }
        }
    }
}

package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollbarAdapter2
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uk.co.norviria.pcitsabridge.data.BSAdjustableSummaries
import uk.co.norviria.pcitsabridge.data.LossesAndClaims

@Composable
fun LossesAndClaimsCard(
    lossesAndClaims: LossesAndClaims?,
    allQuartersComplete: Boolean,
    onCreateLossClaim: () -> Unit
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        Column(
            modifier = Modifier.padding(4.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Bottom,
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Text("Losses & Claims", fontSize = 18.sp)
                // Update is enabled only when no losses and claims file exists yet and every
                // quarter is complete, so once a file is loaded it cannot be generated again from
                // here.
                Button(enabled = (lossesAndClaims == null) && (allQuartersComplete),
                       onClick = onCreateLossClaim) { Text("Update") }
            }
            if (lossesAndClaims == null) {
                Text("No Losses and Claims file found, click Update to generate", fontSize = 16.sp)
            } else {
                Text("${lossesAndClaims.bsas.size} Business Sources", fontSize = 14.sp)
                // With no tax calculation, only the business source count is shown.
                lossesAndClaims.taxCalc?.let {
                    Text("Constituent " +
                        "Incoming ${it.totalNetProfitAmount} " +
                        "Allowable ${it.totalNetLossAmount} " +
                        "Unallowable ${it.totalNetLossNotAbleToSetoff}", fontSize = 14.sp)
                    Text("Class 4 Earnings ${it.totalNetCarryBackAmount}")
                }
            }
        }
    }
}
@Composable
fun BSASCard(
    bsaSummaries: List<BSAdjustableSummaries.BusinessSourceSummary>,
    allQuartersComplete: Boolean,
    onTriggerAdjustableSummary: () -> Unit,
    onSelectBSAS: (BSAdjustableSummaries.BusinessSourceSummary) -> Unit
    ) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp),
    ) {
        Column(
            modifier = Modifier.padding(4.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Bottom,
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Text("Business Source Adjustable Summaries", fontSize = 18.sp)
            }
            BSASTable(bsaSummaries = bsaSummaries,
                allQuartersComplete = allQuartersComplete,
                onSelectSEBSAS = onSelectBSAS)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // The summary can only be triggered while none exist and all quarters are
                // complete, so it is requested at most once from this card.
                Button(enabled = (bsaSummaries.isEmpty() && allQuartersComplete),
                    onClick = onTriggerAdjustableSummary,
                    contentPadding = PaddingValues(0.dp)) {
                    Text("Adjustable\nSummary", fontSize = 14.sp)
                }
            }
        }
    }
}
@Composable
fun BSASTable(
    bsaSummaries: List<BSAdjustableSummaries.BusinessSourceSummary>,
    allQuartersComplete: Boolean,
    onSelectSEBSAS: (BSAdjustableSummaries.BusinessSourceSummary) -> Unit
) {
    val lazyListState = rememberLazyListState()
    // Show between one and four rows before the list starts to scroll
    val heightLimit = bsaSummaries.size.coerceIn(1..4) * 80.dp
    // A list of 0 or 1 summaries gets 80.dp, and 6 summaries are capped at 4 * 80.dp = 320.dp,
    // after which the list scrolls.
    Box(modifier = Modifier.fillMaxWidth()
        .heightIn(max = heightLimit),
        contentAlignment = Alignment.TopStart
    ) {
        // Incomplete quarters hide the list even when summaries are present, and the message below
        // then reports the quarters rather than an empty list.
        if (allQuartersComplete && !bsaSummaries.isEmpty()) {
            LazyColumn(
                modifier = Modifier.fillMaxWidth().padding(end = 16.dp),
                state = lazyListState,
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                items(bsaSummaries) { summary ->
                    Text(summary.toString(), fontSize = 14.sp,
                        modifier = Modifier.fillMaxWidth().clickable { onSelectSEBSAS(summary) })
                }
            }
            VerticalScrollbar(
                modifier = Modifier.align(Alignment.CenterEnd),
                adapter = rememberScrollbarAdapter2(lazyListState)
            )
        } else {
            val txt = if (!allQuartersComplete)
                "Business Source Adjustable Summary not available until all quarters are fulfilled"
            else
                "No Business Source Adjustable Summaries have been created yet"
            Text(txt, fontSize = 18.sp)
            // This stretches the Box to its height limit so the card keeps the same height as a
            // one-row list.
            Spacer(Modifier.fillMaxHeight())
        }
    }
}

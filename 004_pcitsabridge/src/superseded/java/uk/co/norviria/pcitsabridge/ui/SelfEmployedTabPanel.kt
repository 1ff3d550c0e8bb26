/*
 * Lays out the self-employment tab as a column of four stacked panels, centred at the top and
 * capped at 1200 dp wide. The tab keeps no state of its own. Each callback goes straight to the
 * panel that raises it, and the data lists are read only to build panel arguments. The last two
 * panels both get a flag that is true only when the final entry of ieReturnDetails is fulfilled.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import uk.co.norviria.pcitsabridge.data.BSAdjustableSummaries
import uk.co.norviria.pcitsabridge.data.BusinessDetail
import uk.co.norviria.pcitsabridge.data.IEReturnDetail
import uk.co.norviria.pcitsabridge.data.SEAnnualAllowAndAdjust

@Composable
fun SelfEmployedTabPanel(
    businessDetail: BusinessDetail,
    taxYear: String,
    ieReturnDetails: List<IEReturnDetail>,
    seAnnualAllowAndAdjust: SEAnnualAllowAndAdjust?,
    bsaSummaries: List<BSAdjustableSummaries.BusinessSourceSummary>,
    onMakeQuartersChoice: (() -> Unit)?,
    onShowBusinessDetail: () -> Unit,
    onPrepareSubmission: (IEReturnDetail) -> Unit,
    onSelectAllowAndAdjust: () -> Unit,
    onTriggerAdjustableSummary: () -> Unit,
    onSelectBSAdjustableSummary: (index: BSAdjustableSummaries.BusinessSourceSummary) -> Unit
) {
    // The outer Box fills the tab and pins the width-capped column to the top centre, so on wide
    // windows the content stays at most 1200 dp with equal margins on either side.
    Box(
        modifier = Modifier.fillMaxSize().padding(12.dp),
        contentAlignment = Alignment.TopCenter
    ) {
        // SpaceEvenly spreads the four panels over the full height rather than packing them at the
        // top.
        Column(
            modifier = Modifier.widthIn(max = 1200.dp).fillMaxHeight(),
            verticalArrangement = Arrangement.SpaceEvenly,
        ) {
            BusinessDetailPanel(
                businessDetail,
                onShowBusinessDetail
            )
            // onMakeQuartersChoice is nullable and is passed through unchanged; how null is
            // handled is decided inside that panel.
            IEObligationsPanel(ieReturnDetails, onMakeQuartersChoice, onPrepareSubmission)
            // Only whether seAnnualAllowAndAdjust is present is passed, not its contents.
            // isFulfilled looks at the last entry alone, and an empty ieReturnDetails gives false
            // through lastOrNull.
            AnnualAllowAndAdjustPanel(
                taxYear,
                seAnnualAllowAndAdjust != null,
                isFulfilled = ieReturnDetails.lastOrNull()?.isFulfilled() ?: false,
                onSelectAllowAndAdjust,
                onTriggerAdjustableSummary
            )
            // This repeats the same last-entry rule as the panel above but computes it separately,
            // so both panels see false when ieReturnDetails is empty.
            BSAdjustableSummaryPanel(
                bsaSummaries,
                ieReturnDetails.lastOrNull()?.isFulfilled() ?: false,
                onSelectBSAdjustableSummary
            )
        }
    }
}

/**
 * Shows a card whose only content is a header row: a title, the trading name in brackets, and a
 * button that calls onShowBusinessDetail. No other field of businessDetail is shown.
 */
@Composable
private fun BusinessDetailPanel(
    businessDetail: BusinessDetail,
    onShowBusinessDetail: () -> Unit
) {
    Card(modifier = Modifier.fillMaxWidth(), elevation = CardDefaults.cardElevation(4.dp)) {
        Column(
            modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 32.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                TitleLarge("Self-Employment")
                Spacer(Modifier.width(32.dp))
                TitleMedium("(${businessDetail.tradingName})")
                // The weighted spacer takes all the leftover row width, which pushes the button to
                // the right edge; the button keeps a width of at least 240 dp.
                Spacer(Modifier.weight(1.0f))

                Button(
                    onClick = onShowBusinessDetail,
                    modifier = Modifier.widthIn(min = 240.dp)
                ) {
                    Text("View Business Details")
                }
            }
        }
    }
}

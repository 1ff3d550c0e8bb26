/*
 * Lays out a UK property screen as a column of cards: business details, obligations, annual
 * allowances and adjustments, and adjustable summaries. UkPropertyTabPanel holds no state of its
 * own and passes its data and callbacks straight into the child panels, so the caller handles
 * every button action. The last two panels receive the same flag, derived from the final entry of
 * ieReturnDetails.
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
import uk.co.norviria.pcitsabridge.data.IEReturnDetail
import uk.co.norviria.pcitsabridge.data.UKPAnnualAllowAndAdjust

@Composable
fun UkPropertyTabPanel(taxYear : String, ieReturnDetails: List<IEReturnDetail>, ukpAnnualAllowAndAdjust: UKPAnnualAllowAndAdjust?, bsaSummaries: List<BSAdjustableSummaries.BusinessSourceSummary>,
                       onMakeQuartersChoice: (() -> Unit)?, onShowBusinessDetail: () -> Unit, onPrepareSubmission : (IEReturnDetail) -> Unit, 
                       onSelectAllowAndAdjust: () -> Unit, onTriggerAdjustableSummary: () -> Unit, onSelectBSAdjustableSummary: (bsas: BSAdjustableSummaries.BusinessSourceSummary) -> Unit) {
    Box(modifier = Modifier.fillMaxSize().padding(12.dp), contentAlignment = Alignment.TopCenter) {
        // The width is capped at 1200dp and the enclosing Box centres it, so wide windows get side
        // margins. SpaceEvenly shares the leftover height between the four cards.
        Column(modifier=Modifier.widthIn(max=1200.dp).fillMaxHeight(), verticalArrangement=Arrangement.SpaceEvenly, horizontalAlignment=Alignment.Start) {
            UkPropertyDetailPanel(onShowBusinessDetail=onShowBusinessDetail)
            IEObligationsPanel(ieReturnDetails, onMakeQuartersChoice, onPrepareSubmission)
            // Only the presence of ukpAnnualAllowAndAdjust is passed on, as a Boolean. The `==
            // true` turns a null from an empty list into false, so an empty list gives the same
            // flag as an unfulfilled last entry.
            AnnualAllowAndAdjustPanel(taxYear, ukpAnnualAllowAndAdjust!=null, (ieReturnDetails.lastOrNull()?.isFulfilled()==true), onSelectAllowAndAdjust, onTriggerAdjustableSummary, null)
            BSAdjustableSummaryPanel(bsaSummaries, (ieReturnDetails.lastOrNull()?.isFulfilled()==true), onSelectBSAdjustableSummary)
        }
    }
}

/**
 * Header card with a title and a single button that invokes onShowBusinessDetail.
 */
@Composable
private fun UkPropertyDetailPanel(onShowBusinessDetail: () -> Unit) {
    Card(modifier=Modifier.fillMaxWidth(), elevation=CardDefaults.cardElevation(defaultElevation=4.dp)) {
        Column(modifier=Modifier.padding(start=16.dp, end=32.dp, top=8.dp, bottom=16.dp), verticalArrangement=Arrangement.spacedBy(12.dp), horizontalAlignment=Alignment.Start) {
                Row(verticalAlignment=Alignment.CenterVertically, horizontalArrangement=Arrangement.Start) {
                    TitleLarge("UK Property")
                    // The weighted spacer takes all free width in the row, pushing the button to
                    // the right edge.
                    Spacer(modifier=Modifier.weight(1f))
                    // The minimum width stops the button label being squeezed when the row is
                    // narrow.
                    Button(content = { Text("Review/Set Business Details") }, onClick = onShowBusinessDetail, modifier=Modifier.widthIn(min=240.dp))
                }
        }
    }
}

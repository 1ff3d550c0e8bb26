/*
 * Renders the UK Property tab as a Compose screen: a title card on top, then either in-year or
 * end-of-year panels chosen by an integer view mode. All data comes in as parameters and every
 * user action is passed back out through the callbacks, so the caller owns the state and must
 * recompose with new values. The title card receives onSelectViewMode, which lets the user switch
 * between the two layouts.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import uk.co.norviria.pcitsabridge.data.BSAdjustableSummaries
import uk.co.norviria.pcitsabridge.data.BusinessDetailExtended
import uk.co.norviria.pcitsabridge.data.IEReturnDetail
import uk.co.norviria.pcitsabridge.data.LossesAndClaims
import uk.co.norviria.pcitsabridge.data.UKPAnnualAllowAndAdjust

@Composable
fun UkPropertyTabPanel(viewMode: Int,
                       businessDetailEx: BusinessDetailExtended?,
                       taxYear: String,
                       ieReturnDetails: List<IEReturnDetail>,
                       ukpAnnualAllowAndAdjust: UKPAnnualAllowAndAdjust?,
                       lossesAndClaims: LossesAndClaims?,
                       bsaSummaries: List<BSAdjustableSummaries.BusinessSourceSummary>,
                       onSelectViewMode: (Int) -> Unit,
                       onMakeQuartersChoice: (() -> Unit)?,
                       onShowBusinessDetail: () -> Unit,
                       onPrepareSubmission: (IEReturnDetail) -> Unit,
                       onSelectAllowAndAdjust: () -> Unit,
                       onTriggerAdjustableSummary: () -> Unit,
                       onCreateLossAndClaim: () -> Unit,
                       onSelectBSAdjustableSummary: (BSAdjustableSummaries.BusinessSourceSummary) -> Unit,
                       onChangeAccountingType: (String) -> Unit)
{
  Box(modifier = Modifier.fillMaxSize().padding(12.dp), contentAlignment = Alignment.TopCenter)
  {
    // The content is capped at 1200 dp wide and, through the enclosing Box's TopCenter alignment,
    // centred on wider screens.
    Column(modifier = Modifier.widthIn(max = 1200.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start)
    {
      BusinessTitleCard("UK Property", onShowBusinessDetail, onSelectViewMode = onSelectViewMode)

      Column(modifier = Modifier.widthIn(max = 1200.dp).fillMaxHeight(), verticalArrangement = Arrangement.SpaceEvenly, horizontalAlignment = Alignment.Start)
      {
        // Only a view mode of exactly 0 shows the in-year layout; any other value, including
        // negatives, falls through to the end-of-year layout.
        if (viewMode == 0)
        {
          IEObligationsPanel(ieReturnDetails, onMakeQuartersChoice, onPrepareSubmission)
          // The panel is told only whether an allowance record exists, so a null record becomes
          // false.
          AnnualAllowAndAdjustPanel(taxYear, ukpAnnualAllowAndAdjust != null, onSelectAllowAndAdjust, null)
        }
        else
        {
          // An empty list counts as unfulfilled; otherwise only the last entry decides, so three
          // returns with just the final one fulfilled give true.
          val isFulfilled = if (ieReturnDetails.isNotEmpty()) ieReturnDetails.last().isFulfilled else false
          // Two callback slots receive empty lambdas, so those actions do nothing from this tab.
          EndOfYearPanel(businessDetailEx, lossesAndClaims, bsaSummaries, isFulfilled, onChangeAccountingType, {}, {}, onCreateLossAndClaim, onTriggerAdjustableSummary, onSelectBSAdjustableSummary)
        }
      }
    }
  }
}

/*
 * Builds the UK property tab as a top-centred column capped at 1200dp: a title card, then one of
 * two views chosen by a saved view mode. Mode 0 shows the obligations panel with the annual
 * allowances panel below it, and any other mode shows the end-of-year panel. All data comes in as
 * parameters, and every user action is passed upward through the callbacks. The only local state
 * is the view mode, which rememberSaveable keeps across recreation.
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import uk.co.norviria.pcitsabridge.data.BSAdjustableSummaries
import uk.co.norviria.pcitsabridge.data.BusinessDetailExtended
import uk.co.norviria.pcitsabridge.data.IEReturnDetail
import uk.co.norviria.pcitsabridge.data.LossesAndClaims
import uk.co.norviria.pcitsabridge.data.UKPAnnualAllowAndAdjust

@Composable
fun UkPropertyTabPanel(
    businessDetailEx: BusinessDetailExtended,
    taxYear: String,
    ieReturnDetails: List<IEReturnDetail>,
    ukpAnnualAllowAndAdjust: UKPAnnualAllowAndAdjust?,
    lossesAndClaims: LossesAndClaims?,
    bsaSummaries: List<BSAdjustableSummaries.BusinessSourceSummary>,
    onMakeQuartersChoice: (() -> Unit)?,
    onShowBusinessDetail: () -> Unit,
    onPrepareSubmission: (period: IEReturnDetail) -> Unit,
    onSelectAllowAndAdjust: () -> Unit,
    onTriggerAdjustableSummary: () -> Unit,
    onSelectLossAndClaim: (lc: LossesAndClaims?) -> Unit,
    onSelectBSAdjustableSummary: (bsa: BSAdjustableSummaries.BusinessSourceSummary?) -> Unit,
    onChangeAccountingType: (String) -> Unit
) {
    // Fills the available space minus 12dp padding and centres the column horizontally, so on wide
    // screens the content stays in a 1200dp band.
    Box(
        modifier = Modifier.fillMaxSize().padding(12.dp),
        contentAlignment = Alignment.TopCenter
    ) {
        Column(
            modifier = Modifier.widthIn(max = 1200.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // 0 shows the obligations view, any other mode the end-of-year view
            var viewMode by rememberSaveable { mutableIntStateOf(0) }
            // Writing viewMode makes Compose recompose this column, so whatever id the title card
            // reports immediately swaps the lower content.
            val onViewModeSelected: (id:Int) -> Unit = { newMode -> viewMode = newMode }
            BusinessTitleCard("UK Property", onShowBusinessDetail,  viewModeSelected = onViewModeSelected)

            // Fills the remaining height and uses SpaceEvenly to spread the one or two panels
            // vertically.
            Column(
                modifier = Modifier.widthIn(max = 1200.dp).fillMaxHeight(),
                verticalArrangement = Arrangement.SpaceEvenly,
                horizontalAlignment = Alignment.Start
            ) {
                if(viewMode == 0) {
                    IEObligationsPanel(
                        ieReturnDetails,
                        onMakeQuartersChoice,
                        onPrepareSubmission
                    )

                    // The flag is true exactly when the allowances object is non-null; the
                    // trailing null fills the fourth positional argument.
                    AnnualAllowAndAdjustPanel(
                        taxYear = taxYear,
                        allowAndAdjustExists = ukpAnnualAllowAndAdjust != null,
                        onSelect = onSelectAllowAndAdjust,
                        null
                    )

                } else {
                    // Only the last period decides the end-of-year flag, so an empty list gives
                    // null and then false.
                    val detail = ieReturnDetails.lastOrNull()
                    val endOfYear = detail?.isFulfilled() ?: false

                    // The two empty lambdas fill the sixth and seventh positional slots, so those
                    // actions do nothing from this tab.
                    EndOfYearPanel(
                        businessDetailEx,
                        lossesAndClaims,
                        bsaSummaries,
                        endOfYear,
                        onChangeAccountingType,
                        {},
                        {},
                        onSelectLossAndClaim,
                        onTriggerAdjustableSummary,
                        onSelectBSAdjustableSummary
                    )
                }
            }
        }
    }
}

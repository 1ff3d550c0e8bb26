/*
 * Composable layout for a self-employment business tab that shows either an in-year obligations
 * view or an end-of-year view, chosen by viewMode. It holds no state of its own: the caller
 * supplies all data and callbacks. The title card hands view changes back through
 * onSelectViewMode, so the caller must update viewMode for this panel to recompose with the other
 * branch.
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
import uk.co.norviria.pcitsabridge.data.PeriodsOfAccount
import uk.co.norviria.pcitsabridge.data.SEAnnualAllowAndAdjust

@Composable
fun SelfEmployedTabPanel(viewMode:Int,
                         businessDetailEx: BusinessDetailExtended?,
                         taxYear:String,
                         ieReturnDetails: List<IEReturnDetail>,
                         seAnnualAllowAndAdjust: SEAnnualAllowAndAdjust?,
                         lossesAndClaims: LossesAndClaims?,
                         bsaSummaries: List<BSAdjustableSummaries.BusinessSourceSummary>,
                         onSelectViewMode:(Int)->Unit,
                         onMakeQuartersChoice:(()->Unit)?,
                         onShowBusinessDetail:()->Unit,
                         onPrepareSubmission:(IEReturnDetail)->Unit,
                         onSelectAllowAndAdjust:()->Unit,
                         onTriggerAdjustableSummary:()->Unit,
                         onCreateLossAndClaim:()->Unit,
                         onSelectBSAdjustableSummary:(BSAdjustableSummaries.BusinessSourceSummary)->Unit,
                         onChangeAccountingType:(String)->Unit,
                         onChangePeriodsOfAccount:(PeriodsOfAccount)->Unit,
                         onChangeLateAcDateRule:(String)->Unit) {
    // The outer box fills the available space with 12dp padding and pins its content to the top
    // centre.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(12.dp),
        contentAlignment = Alignment.TopCenter
    ) {
        // Capping the width at 1200dp keeps the content in a centred column on wide windows rather
        // than stretching it edge to edge.
        Column(
            modifier = Modifier.widthIn(max=1200.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The same onSelectViewMode callback reaches the title card, so any view switch there
            // goes through the caller's state.
            BusinessTitleCard("Self-Employment",onShowBusinessDetail,onSelectViewMode = onSelectViewMode)
            Column(
                modifier = Modifier.widthIn(max=1200.dp).fillMaxHeight(),
                verticalArrangement = Arrangement.SpaceEvenly,
                horizontalAlignment = Alignment.Start
            ) {
                // Only exactly 0 selects the in-year view; any other value, such as 1 or -1, falls
                // through to the end-of-year branch.
                if (viewMode == 0) {
                    IEObligationsPanel(
                        ieReturnDetails, onMakeQuartersChoice, onPrepareSubmission
                    )
                    // Only whether allowances and adjustments exist is passed on: a null
                    // seAnnualAllowAndAdjust becomes false. The last argument is always null here.
                    AnnualAllowAndAdjustPanel(taxYear, seAnnualAllowAndAdjust!=null, onSelectAllowAndAdjust, null)
                } else {
                    // End of Year view.
                    val detail = ieReturnDetails.lastOrNull()
                    // The fulfilled flag comes from the last item in ieReturnDetails. An empty
                    // list gives a null detail, which resolves to false.
                    EndOfYearPanel(
                        businessDetailEx,
                        lossesAndClaims,
                        bsaSummaries,
                        detail?.isFulfilled?:false,
                        onChangeAccountingType,
                        onChangePeriodsOfAccount,
                        onChangeLateAcDateRule,
                        onCreateLossAndClaim,
                        onTriggerAdjustableSummary,
                        onSelectBSAdjustableSummary
                    )
                }
            }
        }
    }
}

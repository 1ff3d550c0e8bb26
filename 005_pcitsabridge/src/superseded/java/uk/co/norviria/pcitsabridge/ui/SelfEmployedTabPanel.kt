/*
 * Lays out the self-employment tab as a width-capped column headed by a business title card whose
 * mode callback switches between two views. The choice is held in one saved integer: 0 shows the
 * in-year obligations and annual allowance panels, and any other value shows the end-of-year
 * panel. All data arrives as parameters and every user action is handed back through the
 * callbacks, so the only state owned here is the view mode.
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
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import uk.co.norviria.pcitsabridge.data.BSAdjustableSummaries
import uk.co.norviria.pcitsabridge.data.BusinessDetailExtended
import uk.co.norviria.pcitsabridge.data.IEReturnDetail
import uk.co.norviria.pcitsabridge.data.LossesAndClaims
import uk.co.norviria.pcitsabridge.data.PeriodsOfAccount
import uk.co.norviria.pcitsabridge.data.SEAnnualAllowAndAdjust

/**
 * Receives every input from the caller and passes the callbacks through unchanged to the child
 * panels.
 */
@Composable
fun SelfEmployedTabPanel(
    businessDetailEx: BusinessDetailExtended,
    taxYear: String,
    ieReturnDetails: List<IEReturnDetail>,
    seAnnualAllowAndAdjust: SEAnnualAllowAndAdjust?,
    lossesAndClaims: LossesAndClaims?,
    bsaSummaries: List<BSAdjustableSummaries.BusinessSourceSummary>,
    onMakeQuartersChoice: (() -> Unit)?,
    onShowBusinessDetail: () -> Unit,
    onPrepareSubmission: (ieRtnDetail:IEReturnDetail) -> Unit,
    onSelectAllowAndAdjust: () -> Unit,
    onTriggerAdjustableSummary: () -> Unit,
    onSelectLossAndClaim: (lAc:LossesAndClaims) -> Unit,
    onSelectBSAdjustableSummary: (bsAdjSumm:BSAdjustableSummaries.BusinessSourceSummary) -> Unit,
    onChangeAccountingType: (atype: String) -> Unit,
    onChangePeriodsOfAccount: (pOA: PeriodsOfAccount) -> Unit,
    onChangeLateAcDateRule: (lateRule: String) -> Unit
)
{
    // The outer box fills the space and aligns its content to the top centre, so the column below,
    // capped at 1200.dp, sits centred on wide screens.
    Box(
        modifier = Modifier.fillMaxSize().padding(12.dp),
        contentAlignment = Alignment.TopCenter
    )
    {
        // Centre content (max 1200.dp)
        Column(
            modifier = Modifier
                .widthIn(max = 1200.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        )
        {
            // The mode survives recomposition and saved-state restoration, and only the title
            // card's onModeChange writes it.
            var viewMode by rememberSaveable { mutableIntStateOf(0) }
            BusinessTitleCard(
                "Self-Employment",
                onShowBusinessDetail,
                onModeChange = { viewMode = it
                }
            )

            // SpaceEvenly spreads whichever panels are shown across the full available height.
            Column(
                modifier = Modifier.widthIn(max = 1200.dp).fillMaxHeight(),
                verticalArrangement = Arrangement.SpaceEvenly,
                horizontalAlignment = Alignment.Start
            )
            {
                // Only the exact value 0 selects the in-year view; every other value falls to the
                // end-of-year branch.
                if (viewMode == 0) {
                    IEObligationsPanel(
                        ieReturnDetails,
                        onMakeQuartersChoice,
                        onPrepareSubmission
                    )
                    // Only whether seAnnualAllowAndAdjust is present is passed, not its contents.
                    AnnualAllowAndAdjustPanel(
                            taxYear,
                            (seAnnualAllowAndAdjust!=null),
                            onSelectAllowAndAdjust,
                            null
                        )
                }else{
                    // An empty list gives null; otherwise the final entry is used, whatever the
                    // earlier entries hold.
                    val detail = if (ieReturnDetails.isEmpty())null else ieReturnDetails.last()
                    // The fourth argument is false when no detail exists; with three details whose
                    // last is unfulfilled it is false even if earlier ones are fulfilled.
                    EndOfYearPanel(
                        businessDetailEx = businessDetailEx,
                        lossesAndClaims = lossesAndClaims,
                        bsaSummaries = bsaSummaries,
                        detail?.isFulfilled()?:false,
                        onChangeAccountingType,
                        onChangePeriodsOfAccount,
                        onChangeLateAcDateRule,
                        onSelectLossAndClaim,
                        onTriggerAdjustableSummary,
                        onSelectBSAdjustableSummary
                    )
                }
            }
        }
    }
}

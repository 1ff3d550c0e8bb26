/*
 * Builds the foreign-property tab as a Compose panel, with a title card on top and a body below
 * that switches between an in-year view and an end-of-year view. The switch is driven by a saved
 * integer mode. The title card changes that mode through a lambda, and the change recomposes the
 * body. The in-year view works out optional warning messages from the property list and the annual
 * allowance data, then passes them to its two panels. Every user action leaves through the
 * callback parameters, and the mode is the panel's only state.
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
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import uk.co.norviria.pcitsabridge.data.BSAdjustableSummaries
import uk.co.norviria.pcitsabridge.data.BusinessDetailExtended
import uk.co.norviria.pcitsabridge.data.FPAnnualAllowAndAdjust
import uk.co.norviria.pcitsabridge.data.ForeignPropertyDetail
import uk.co.norviria.pcitsabridge.data.IEReturnDetail
import uk.co.norviria.pcitsabridge.data.LossesAndClaims

/**
 * The panel only reads its arguments. A null fpAnnualAllowAndAdjust or lossesAndClaims means that
 * data is absent, and onMakeQuartersChoice may be null and is passed on unchanged to the
 * obligations panel.
 */
@Composable
fun ForeignPropertyTabPanel(
    businessDetailEx: BusinessDetailExtended,
    taxYear: String,
    ieReturnDetails: List<IEReturnDetail>,
    fpDetails: List<ForeignPropertyDetail>,
    fpAnnualAllowAndAdjust: FPAnnualAllowAndAdjust?,
    lossesAndClaims: LossesAndClaims?,
    bsaSummaries: List<BSAdjustableSummaries.BusinessSourceSummary>,
    onManagePropertyDetails: () -> Unit,
    onMakeQuartersChoice: (() -> Unit)?,
    onShowBusinessDetail: () -> Unit,
    onPrepareSubmission: (ieReturnDetail: IEReturnDetail) -> Unit,
    onSelectAllowAndAdjust: () -> Unit,
    onTriggerAdjustableSummary: () -> Unit,
    onSelectLossAndClaim: (LossAndClaim: LossesAndClaims) -> Unit,
    onSelectBSAdjustableSummary: (summary: BSAdjustableSummaries.BusinessSourceSummary) -> Unit,
    onChangeAccountingType: (type: String) -> Unit
) {

    // 1) Create a simple mode: 0 => “Quarterly/Annual”, 1 => “End of Period”
    var viewMode by rememberSaveable { mutableIntStateOf(0) }

    // 2) Compose the entire panel in a Box
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(12.dp),  // outer margin around the entire panel
        contentAlignment = Alignment.TopCenter
    ) {
        // We'll lay out the “card” in a Column
        Column(
            modifier = Modifier
                .widthIn(max = 1200.dp),  // caps the card width
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            // 3) The business info row with title
            BusinessTitleCard(
                title = "Foreign Property",
                onShowBusinessDetail = onShowBusinessDetail,
                onRequestBusinessUpdate = onManagePropertyDetails,
                onViewModeChange = { newVal -> viewMode = newVal }
            )

            // 4) The bottom-of-card content that changes depending on chosen viewMode
            Column(
                modifier = Modifier
                    .widthIn(max = 1200.dp)  // match the card width
                    .fillMaxHeight(),
                verticalArrangement = Arrangement.SpaceEvenly,
                horizontalAlignment = Alignment.Start
            ) {
                // Only 0 selects the in-year view; any other value from the title card, not just
                // 1, falls through to the end-of-year branch.
                when (viewMode) {
                    0 -> {

                        // A null message lets the obligations panel work normally; an empty
                        // property list is the only case that produces a warning here.
                        val quarterInvalid = if(fpDetails.isEmpty()){
                            "No properties have been added yet"
                        }
                        else null

                        // The checks run in order, so an empty property list gives the same
                        // message even when allowance data is present.
                        val aaInvalid = if(fpDetails.isEmpty()) {
                            "No properties have been added yet"
                        }
                        else if(fpAnnualAllowAndAdjust == null) {
                            // Missing allowance data produces no warning; the allowance panel
                            // learns of it from the presence flag passed to it below.
                            null
                        }
                        else {
                            // Property IDs are compared against the allowance entries. For
                            // example, properties A and B against entries for C alone give no
                            // match and the warning, but a single entry for B clears it.
                            val aaAaList = fpAnnualAllowAndAdjust.foreignPropertyAAAList
                            // Look to see that at least one property ID of the found fp details matches one returned on FP Annual Allowance and adjust
                            val match = fpDetails.any { propertyIncome -> aaAaList.any(predicate = { propertyBaaa -> propertyBaaa.propertyId == propertyIncome.propertyId })
                            }

                            // One matching property is enough; properties with no allowance entry
                            // are not reported separately.
                            if(!match)
                                "No Foreign Property Annual Allowances found that match your named property names"
                            else
                                null
                        }
                        // The arguments are positional, so their order must follow the obligations
                        // panel's parameter order.
                        IEObligationsPanel(
                            ieReturnDetails,
                            onMakeQuartersChoice,
                            onPrepareSubmission,
                            quarterInvalid
                        )
                        // The second argument tells the panel whether any allowance data was
                        // supplied, separately from the warning text.
                        AnnualAllowAndAdjustPanel(
                            taxYear,
                            fpAnnualAllowAndAdjust != null,
                            onSelectAllowAndAdjust,
                            aaInvalid
                        )
                    }
                    else -> {
                        // Only the most recent return detail decides whether a declaration can be
                        // issued. With an empty list this is null, and the flag below becomes
                        // false.
                        val checkReturnDetail = ieReturnDetails.lastOrNull()
                        // Losses, adjustable summaries and the accounting-type change are all
                        // handled through the callbacks, so selections made here are never stored
                        // in this panel.
                        EndOfYearPanel(
                            businessDetailEx = businessDetailEx,
                            lossAndClaims = lossesAndClaims,
                            summaries = bsaSummaries,
                            canIssueDeclaration = checkReturnDetail?.isFulfilled() ?: false,
                            onChangeAccountingType = onChangeAccountingType,
                            onPeriodsOfAccountChange = {},
                            onAdvancedRequest = {},
                            onStartLossAndClaim = onSelectLossAndClaim,
                            onStartAdjustAndAllowance = onTriggerAdjustableSummary,
                            onStartAdjustableSummary = onSelectBSAdjustableSummary
                        )
                    }
                }
            }
        }
    }
}

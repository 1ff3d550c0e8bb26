/*
 * Renders the foreign property tab as a stateless composable that switches layout on viewMode.
 * Mode 0 shows the obligations panel and the annual allowances panel. Each of those panels is
 * given an invalid-reason string worked out here from the property list and the allowance data.
 * Any other mode shows the end-of-year panel. User actions are passed through as callbacks to the
 * child panels.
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
import uk.co.norviria.pcitsabridge.data.FPAnnualAllowAndAdjust
import uk.co.norviria.pcitsabridge.data.ForeignPropertyDetail
import uk.co.norviria.pcitsabridge.data.IEReturnDetail
import uk.co.norviria.pcitsabridge.data.LossesAndClaims

@Composable
fun ForeignPropertyTabPanel(
    viewMode: Int,
    businessDetailEx: BusinessDetailExtended?,
    taxYear: String,
    ieReturnDetails: List<IEReturnDetail>,
    fpDetails: List<ForeignPropertyDetail>,
    fpAnnualAllowAndAdjust: FPAnnualAllowAndAdjust?,
    lossesAndClaims: LossesAndClaims?,
    bsaSummaries: List<BSAdjustableSummaries.BusinessSourceSummary>,
    onSelectViewMode: (newIndex: Int) -> Unit,
    onManagePropertyDetails: () -> Unit,
    onMakeQuartersChoice: (() -> Unit)?,
    onShowBusinessDetail: () -> Unit,
    onPrepareSubmission: (IEReturnDetail) -> Unit,
    onSelectAllowAndAdjust: () -> Unit,
    onTriggerAdjustableSummary: () -> Unit,
    onCreateLossAndClaim: () -> Unit,
    onSelectBSAdjustableSummary: (BSAdjustableSummaries.BusinessSourceSummary) -> Unit,
    onChangeAccountingType: (acctType: String) -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(12.dp),
        contentAlignment = Alignment.TopCenter
    ) {
        Column(modifier = Modifier.widthIn(max = 1200.dp)) {
            // The reason is non-null only when no properties exist. The same message is reused as
            // the first case of aaInvalidReason below.
            val ieInvalidReason = if (fpDetails.isEmpty()) {
                "No properties have been added yet"
            } else {
                null
            }

            BusinessTitleCard(
                "Foreign Property",
                onShowBusinessDetail, onManagePropertyDetails, onSelectViewMode,
            )

            // The inner column caps the width again and fills the height, so SpaceEvenly can
            // spread the panels vertically.
            Column(
                modifier = Modifier.widthIn(max = 1200.dp).fillMaxHeight(),
                verticalArrangement = Arrangement.SpaceEvenly
            ) {

                // Only 0 selects the in-year view; every other value, such as 1, falls through to
                // the end-of-year panel.
                if (viewMode == 0) {
                    IEObligationsPanel(
                        ieReturnDetails, onMakeQuartersChoice,
                        onPrepareSubmission, ieInvalidReason
                    )

                    // The branch order matters: an empty property list gives its message even when
                    // allowance data exists. Missing allowance data gives no reason here; its
                    // absence reaches the panel through the boolean argument instead.
                    val aaInvalidReason = when {
                        fpDetails.isEmpty() -> {
                            "No properties have been added yet"
                        }

                        fpAnnualAllowAndAdjust == null -> {
                            null
                        }

                        else -> {
                            val foreignPropertyAAAList =
                                fpAnnualAllowAndAdjust.foreignPropertyAAAList
                            // At least one named property must have a matching annual allowance entry
                            val matching = fpDetails.any { fpd ->
                                foreignPropertyAAAList.any { fpaa ->
                                    fpaa.propertyId == fpd.propertyId
                                }
                            }

                            // For example, with property ids A and B and allowance entries only
                            // for C, nothing matches and the message is returned. With an entry
                            // for B, the reason is null.
                            if (!matching) {
                                "No Foreign Property Annual Allowances found that match your named property names"
                            } else {
                                null
                            }
                        }
                    }

                    AnnualAllowAndAdjustPanel(
                        taxYear, fpAnnualAllowAndAdjust != null,
                        onSelectAllowAndAdjust, aaInvalidReason
                    )
                } else {
                    // The fulfilled flag looks only at the last return detail, and an empty list
                    // gives false. Two callback slots receive empty lambdas, so those actions do
                    // nothing from this tab.
                    EndOfYearPanel(
                        businessDetailEx, lossesAndClaims, bsaSummaries,
                        ieReturnDetails.lastOrNull()?.isFulfilled ?: false,
                        onChangeAccountingType, { },
                        { }, onCreateLossAndClaim,
                        onTriggerAdjustableSummary, onSelectBSAdjustableSummary
                    )
                }

            }
        }
    }
}

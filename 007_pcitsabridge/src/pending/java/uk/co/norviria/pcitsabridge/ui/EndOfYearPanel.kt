package uk.co.norviria.pcitsabridge.ui

import androidx.compose.runtime.Composable
import uk.co.norviria.pcitsabridge.data.BSAdjustableSummaries
import uk.co.norviria.pcitsabridge.data.BusinessDetailExtended
import uk.co.norviria.pcitsabridge.data.LossesAndClaims
import uk.co.norviria.pcitsabridge.data.PeriodsOfAccount

// Lays out the business details, losses and claims, and business source summary cards.
@Composable
fun EndOfYearPanel(
    businessDetailEx: BusinessDetailExtended?,
    lossesAndClaims: LossesAndClaims?,
    bsaSummaries: List<BSAdjustableSummaries.BusinessSourceSummary>,
    allQuartersComplete: Boolean,
    onChangeAccountingType: (String) -> Unit,
    onChangePeriodsOfAccount: (PeriodsOfAccount) -> Unit,
    onChangeLateAcDateRule: (String) -> Unit,
    onCreateLossClaim: () -> Unit,
    onTriggerAdjustableSummary: () -> Unit,
    onSelectBSAS: (BSAdjustableSummaries.BusinessSourceSummary) -> Unit
) {
    // No layout wraps these three cards, so the calling layout arranges them, in the order they
    // are called here.
    BusinessDetailsCard(
        detail = businessDetailEx,
        onChangeAccountingType = onChangeAccountingType,
        onChangePeriodsOfAccount = onChangePeriodsOfAccount,
        onChangeLateAcDateRule = onChangeLateAcDateRule,
    )
    // This card and the summary card below get the same allQuartersComplete flag, so they always
    // see one value. Null details and losses are passed on unchecked.
    LossesAndClaimsCard(
        lossesAndClaims = lossesAndClaims,
        allQuartersComplete = allQuartersComplete,
        onCreateLossClaim = onCreateLossClaim,
    )

    BSASCard(
        bsaSummaries = bsaSummaries,
        allQuartersComplete = allQuartersComplete,
        onTriggerAdjustableSummary = onTriggerAdjustableSummary,
        onSelectBSAS = onSelectBSAS,
    )
}

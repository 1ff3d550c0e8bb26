/*
 * Bundles an account, its HMRC access scope and its ITSA status into one nested pair, as a suspend
 * three-argument function.
 */
package uk.co.norviria.pcitsabridge.model

import uk.co.norviria.pcitsabridge.data.IndividualItsaStatus
import uk.co.norviria.pcitsabridge.network.HmrcAccessScope

class AccountAccessStatusCombiner : suspend (ActiveAccount, HmrcAccessScope, IndividualItsaStatus) -> Pair<ActiveAccount, Pair<HmrcAccessScope, IndividualItsaStatus>> {
    /**
     * Result nests as account to (access to status), so callers read the status through
     * second.second.
     */
    override suspend operator fun invoke(
        ac: ActiveAccount,
        access: HmrcAccessScope,
        itsaStatus: IndividualItsaStatus
    ) =
        ac to (access to itsaStatus)
}

package uk.co.norviria.pcitsabridge.model

import uk.co.norviria.pcitsabridge.data.IndividualItsaStatus
import uk.co.norviria.pcitsabridge.network.HmrcAccessScope

/**
 * Pairs the active account with its access scope and ITSA status.
 */
private val accountAccessStatus:
    suspend (ActiveAccount, HmrcAccessScope, IndividualItsaStatus) -> Pair<ActiveAccount, Pair<HmrcAccessScope, IndividualItsaStatus>> =
    { ac: ActiveAccount, access: HmrcAccessScope, itsaStatus: IndividualItsaStatus ->
        Pair(ac, Pair(access, itsaStatus))
    }

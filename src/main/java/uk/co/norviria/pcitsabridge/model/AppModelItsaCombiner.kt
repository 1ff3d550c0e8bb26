package uk.co.norviria.pcitsabridge.model

import uk.co.norviria.pcitsabridge.data.IndividualItsaStatus
import uk.co.norviria.pcitsabridge.network.HmrcAccessScope

/** Bundles the active account, access scope and ITSA status into a single triple. */
internal class AppModelItsaCombiner {
    /**
     * Never suspends; a failed ITSA status stays inside the Result rather than being thrown.
     */
    suspend operator fun invoke(
        ac: ActiveAccount,
        access: HmrcAccessScope,
        itsaStatus: Result<IndividualItsaStatus>,
    ): Triple<ActiveAccount, HmrcAccessScope, Result<IndividualItsaStatus>> = Triple(ac, access, itsaStatus)
}

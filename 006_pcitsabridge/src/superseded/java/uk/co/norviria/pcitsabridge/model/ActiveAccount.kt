package uk.co.norviria.pcitsabridge.model

import uk.co.norviria.pcitsabridge.data.AccountSettings
import uk.co.norviria.pcitsabridge.data.ClientSettings
import uk.co.norviria.pcitsabridge.data.SignupDetail
import uk.co.norviria.pcitsabridge.data.getItsaSignupDetails
import uk.co.norviria.pcitsabridge.data.getVatSignupDetails
import uk.co.norviria.pcitsabridge.network.HmrcAccessScope

/**
 * Wrapper for top level and client account classes to represent the currently active account
 */
data class ActiveAccount(val topLevelAccount: AccountSettings, val client: ClientSettings?) {

    /*
    Whenever need to access properties, always go via the active account so that we don't pick the wrong one
     */

    val agent = topLevelAccount.agent
    /**
     * False when there is no client or no ITSA signup.
     */
    val isSupportingAgent = client?.getItsaSignupDetails()?.agentType == "supporting"
    val itsaSignupDetails = client?.getItsaSignupDetails()
    val vatSignupDetails = client?.getVatSignupDetails()

    val name = client?.name ?: topLevelAccount.name
    /**
     * With an accepted ITSA signup, a client lacking a NINO gives "", so requiresGrant skips the
     * ITSA check; otherwise the top level NINO is used, even with a client active.
     */
    val nino = if (itsaSignupDetails?.status == SignupDetail.SignupStatus.ACCEPTED) client?.nino ?: "" else topLevelAccount.nino
    val vrn = if (vatSignupDetails?.status == SignupDetail.SignupStatus.ACCEPTED) client?.vrn ?: "" else topLevelAccount.vrn
    val taxYear = client?.activeTaxYear ?: topLevelAccount.activeTaxYear  // TODO maybe needs to be nino related too!?
    val isAgent = agent != null

    // The client's data source pairs take precedence; otherwise the top level account's pairs are used.
    val dataSourcePairs = client?.dataSourcePairs ?: topLevelAccount.dataSourcePairs

    fun requiresGrant(hmrcAccess: HmrcAccessScope?) : Boolean {

        // A null scope always needs a grant; otherwise one is needed only for a scope whose
        // identifier is non-blank, or agent access for agents.
        return (hmrcAccess == null) || (nino.isNotBlank() && !hmrcAccess.itsaAccess) ||
                (vrn.isNotBlank() && !hmrcAccess.vatAccess) ||
                (this.isAgent && !hmrcAccess.agentAccess)
    }

    fun hmrcReloadKeyData() : Triple<String, String, String> {
        return Triple(nino, vrn, taxYear)
    }

    // Test user JSON always comes from the top level account
    fun getTestUserJson(): String {
        return topLevelAccount.testUserJson
    }

}

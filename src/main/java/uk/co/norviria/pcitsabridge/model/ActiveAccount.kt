/*
 * Merges top-level account settings with an optional selected client into one view of who is being
 * acted for. Client values win where a client exists, and top-level values are the fallback. The
 * identifiers derived here decide which HMRC access scopes are needed and form the reload key.
 */
package uk.co.norviria.pcitsabridge.model

import SelbeVan.FilePair
import uk.co.norviria.pcitsabridge.data.getItsaSignupDetails
import uk.co.norviria.pcitsabridge.data.getVatSignupDetails
import uk.co.norviria.pcitsabridge.network.HmrcAccessScope

data class ActiveAccount(
    val topLevelAccount: SelbeVan.AccountSettings,
    val client: SelbeVan.ClientSettings?
) {
    val agent: SelbeVan.AgentSettings? = topLevelAccount.agent
    val isSupportingAgent = client?.getItsaSignupDetails()?.agent_type == "supporting"
    val itsaSignupDetails: SelbeVan.SignupDetail? = client?.getItsaSignupDetails()
    val vatSignupDetails: SelbeVan.SignupDetail? = client?.getVatSignupDetails()
    val name: String = client?.name ?: topLevelAccount.name
    /**
     * With a client whose ITSA signup is ACCEPTED, the client nino is used, or "" if it is null.
     * In every other case the top-level nino is used, including when a client exists but is not
     * yet accepted. vrn at the next line follows the same rule for VAT.
     */
    val nino: String = if (itsaSignupDetails?.status == SelbeVan.SignupDetail.SignupStatus.ACCEPTED) client?.nino ?: "" else topLevelAccount.nino
    val vrn: String = if (vatSignupDetails?.status == SelbeVan.SignupDetail.SignupStatus.ACCEPTED) client?.vrn ?: "" else topLevelAccount.vrn
    val taxYear: String = client?.active_tax_year ?: topLevelAccount.active_tax_year
    val isAgent = agent != null

    /**
     * Returns true when no scope is held, or when a needed access is missing. ITSA access is
     * needed only for a non-blank nino, VAT access only for a non-blank vrn, and agent access only
     * for agents.
     */
    fun requiresGrant(hmrcAccess: HmrcAccessScope?): Boolean{
        return hmrcAccess == null ||
                (nino.isNotBlank() && !hmrcAccess.itsaAccess) ||
                (vrn.isNotBlank() && !hmrcAccess.vatAccess) ||
                (isAgent && !hmrcAccess.agentAccess)
    }
    val dataSourcePairs: List<FilePair> = client?.data_source_pairs ?: topLevelAccount.data_source_pairs

    val testUserJson: String
        get() = topLevelAccount.test_user_json

    fun hmrcReloadKeyData(): Triple<String, String, String>{
        return Triple(nino, vrn, taxYear)
    }
}

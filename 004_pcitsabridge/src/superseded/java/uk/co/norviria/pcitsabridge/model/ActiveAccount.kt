/*
 * Merges the top-level account settings with an optional selected client into one view, resolving
 * each value once at construction. The nino and vrn come from the client only when that client's
 * matching signup detail is ACCEPTED; requiresGrant then checks those values and agent status
 * against a granted access scope.
 */
package uk.co.norviria.pcitsabridge.model

import SelbeVan.AccountSettings
import SelbeVan.AgentSettings
import SelbeVan.ClientSettings
import SelbeVan.FilePair
import SelbeVan.SignupDetail
import uk.co.norviria.pcitsabridge.data.getItsaSignupDetails
import uk.co.norviria.pcitsabridge.data.getVatSignupDetails
import uk.co.norviria.pcitsabridge.network.HmrcAccessScope

data class ActiveAccount(
    val topLevelAccount: AccountSettings,
    val client: ClientSettings?
) {
    /**
     * Details are taken from the selected client where one is set,
     *    falling back to the top-level account settings otherwise.
     */
    val agent: AgentSettings? = topLevelAccount.agent

    val itsaSignupDetails = client?.let { getItsaSignupDetails(it) }
    val vatSignupDetails = client?.let { getVatSignupDetails(it) }

    val name: String = client?.name ?: topLevelAccount.name
    /**
     * Example: with no client, or an ITSA signup that is not ACCEPTED, the top-level nino is used;
     * an accepted client with a null nino gives an empty string.
     */
    val nino: String = if (itsaSignupDetails?.status == SignupDetail.SignupStatus.ACCEPTED) {
                        client?.nino ?: ""
                    } else {
                       topLevelAccount.nino
                    }

    val vrn: String = if (vatSignupDetails?.status == SignupDetail.SignupStatus.ACCEPTED) {
                        client?.vrn ?: ""
                    } else {
                        topLevelAccount.vrn
                    }
    val taxYear: String = client?.active_tax_year ?: topLevelAccount.active_tax_year

    val isAgent: Boolean = agent != null

    val dataSourcePairs: List<FilePair> = client?.data_source_pairs ?: topLevelAccount.data_source_pairs

    val testUserJson: String get() = topLevelAccount.test_user_json

    fun requiresGrant(hmrcAccess: HmrcAccessScope?): Boolean {
        // True when no scope exists, or when a non-blank nino, a non-blank vrn or the agent role
        // lacks its access flag; blank identifiers need no access.
        return (hmrcAccess == null) || (nino.isNotBlank() && !hmrcAccess.itsaAccess) || (vrn.isNotBlank() && !hmrcAccess.vatAccess) || (isAgent && !hmrcAccess.agentAccess)
    }
}

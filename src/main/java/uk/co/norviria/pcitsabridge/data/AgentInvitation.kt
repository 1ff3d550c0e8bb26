/*
 * Deserialises an agent invitation with kotlinx.serialization and derives an id from its self
 * link, a readable summary and a signup status.
 */
package uk.co.norviria.pcitsabridge.data

import SelbeVan.SignupDetail
import kotlinx.serialization.Serializable

@Serializable
data class AgentInvitation(
    val _links: Links,
    val service: List<String>,
    val arn: String,
    val created: String,
    val updated: String? = null,
    val expiresOn: String? = null,
    val status: String,
    val clientActionUrl: String? = null,
    val agentType: String? = null
) {
    /**
     * Takes the text after the last slash of the self href, so ".../invitations/ABC" gives "ABC";
     * an href with no slash is returned whole.
     */
    val inviteId: String get() = _links.self.href.substringAfterLast("/")

    @Serializable
    data class Links(
        val self: Self
    )

    @Serializable
    data class Self(
        val href: String
    )

    /**
     * Services ["A","B"], agentType "x" and status "Pending" give "A, B as x with status Pending".
     */
    val description: String get() = this.service.joinToString(", ") + (if (this.agentType != null) " as " + this.agentType else "") + " with status " + this.status

    /**
     * Matching is case-sensitive: "Pending" maps to INVITED, while unlisted text such as "pending"
     * maps to UNKNOWN.
     */
    val signupStatus: SignupDetail.SignupStatus
        get() = when (this.status) {
            "Accepted" -> SignupDetail.SignupStatus.ACCEPTED
            "PartialAuth" -> SignupDetail.SignupStatus.PARTIAL_AUTH
            "Cancelled" -> SignupDetail.SignupStatus.CANCELLED
            "Rejected" -> SignupDetail.SignupStatus.REJECTED
            "Expired" -> SignupDetail.SignupStatus.EXPIRED
            "Pending" -> SignupDetail.SignupStatus.INVITED
            "Deauthorised" -> SignupDetail.SignupStatus.DEAUTHORISED
            else -> SignupDetail.SignupStatus.UNKNOWN
        }


}

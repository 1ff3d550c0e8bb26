/*
 * Holds one serializable signup record whose fields all default to empty strings or UNKNOWN, so
 * input lacking any key still decodes.
 */
package uk.co.norviria.pcitsabridge.data

import kotlinx.serialization.Serializable

@Serializable
data class SignupDetail(
    val status: SignupStatus = SignupStatus.UNKNOWN,
    val agentType: String = "",
    val knownFact: String = "",
    val invitationRequestId: String = "",
    val clientType: String = "",
    val clientIdType: String = ""
) {
    @Serializable
    enum class SignupStatus {
        UNKNOWN,
        READY_FOR_INVITE,
        INVITED,
        ACCEPTED,
        REJECTED,
        CANCELLED,
        DEAUTHORISED,
        EXPIRED,
        PARTIAL_AUTH
    }

    /**
     * True only for ACCEPTED or PARTIAL_AUTH; it has no backing field, so it is never serialized.
     */
    val hasAuthority: Boolean
        get() = status == SignupStatus.ACCEPTED || status == SignupStatus.PARTIAL_AUTH
}

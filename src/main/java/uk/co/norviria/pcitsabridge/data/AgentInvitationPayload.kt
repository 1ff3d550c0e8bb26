/*
 * Holds an agent invitation's service list, client type, client identifier and optional details
 * for serialization.
 */
package uk.co.norviria.pcitsabridge.data

import kotlinx.serialization.Serializable

/**
 * Fields defaulting to null are optional, so decoding succeeds when they are absent.
 */
@Serializable
data class AgentInvitationPayload(
    val service: List<String>,
    val clientType: String,
    val clientIdType: String,
    val clientId: String,
    val knownFact: String? = null,
    val agentType: String? = null
)

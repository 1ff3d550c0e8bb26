/*
 * Serializable record of a test agent's credentials, name, email and account number.
 */
package uk.co.norviria.pcitsabridge.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonIgnoreUnknownKeys

/**
 * Unknown JSON keys are skipped rather than failing decoding.
 */
@Serializable
@JsonIgnoreUnknownKeys
data class TestAgent(
    val userId: String,
    val password: String,
    val userFullName: String,
    val emailAddress: String,
    val agentServicesAccountNumber: String,
)

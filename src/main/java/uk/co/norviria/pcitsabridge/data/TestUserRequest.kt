/*
 * Serializable request listing service names, where eoriNumber and nino default to empty when
 * omitted.
 */
package uk.co.norviria.pcitsabridge.data

import kotlinx.serialization.Serializable

@Serializable
data class TestUserRequest(
    val serviceNames: List<String>,
    val eoriNumber: String = "",
    val nino: String = "",
)

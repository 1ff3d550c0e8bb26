/*
 * Serializable agent settings holding asn and the selected client's name, both empty by default.
 */
package uk.co.norviria.pcitsabridge.data

import kotlinx.serialization.Serializable

@Serializable
data class AgentSettings(
    val asn: String = "",
    val selectedClientName: String = ""
)

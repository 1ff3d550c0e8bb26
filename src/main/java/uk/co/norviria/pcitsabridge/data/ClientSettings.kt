/*
 * Holds one client's settings as an immutable serializable record, with every field defaulting to
 * empty or null.
 */
package uk.co.norviria.pcitsabridge.data

import kotlinx.serialization.Serializable

/**
 * Because every property has a default, decoding accepts input that lacks any of these keys and
 * fills in the defaults.
 */
@Serializable
data class ClientSettings(
    val name: String = "",
    val nino: String = "",
    val vrn: String = "",
    val activeTaxYear: String = "",
    val dataSourcePairs: List<FilePair> = listOf(),
    val state: AccountState? = null,
    val testUserJson: String = "",
    val signupDetailMap: Map<String, SignupDetail> = mapOf()
)

/*
 * Holds one account's settings as an immutable kotlinx-serializable value.
 */
package uk.co.norviria.pcitsabridge.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding succeeds when any field is absent and leaves it empty
 * or null.
 */
@Serializable
data class AccountSettings(
    val name: String = "",
    val nino: String = "",
    val vrn: String = "",
    val activeTaxYear: String = "",
    val agent: AgentSettings? = null,
    val encRefreshToken: String = "",
    val encAccessToken: String = "",
    val dataSourcePairs: List<FilePair> = emptyList(),
    val testUserJson: String = ""
) {

}

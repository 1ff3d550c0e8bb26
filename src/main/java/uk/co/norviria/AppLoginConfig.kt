/*
 * Serializable holder for the encClientSecret and encTestClientSecret strings, decodable with
 * kotlinx.serialization.
 */
package uk.co.norviria

import kotlinx.serialization.Serializable

@Serializable
data class AppLoginConfig(
    val encClientSecret: String,
    val encTestClientSecret: String
)

/*
 * Serializable wrapper for a list of ValueMap entries, empty when the field is missing.
 */
package uk.co.norviria.pcitsabridge.data

import kotlinx.serialization.Serializable

@Serializable
data class ValueMaps(
    val valueMaps: List<ValueMap> = listOf()
)

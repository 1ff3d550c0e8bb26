/*
 * Serializable record pairing a class name with a map from field names to ValueMap entries; both
 * default to empty when absent.
 */
package uk.co.norviria.pcitsabridge.data

import kotlinx.serialization.Serializable

@Serializable
data class DataStructMap (
    val className: String = "",
    val dataFieldMap: Map<String, ValueMap> = emptyMap()
)

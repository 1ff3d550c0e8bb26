/*
 * Serializable wrapper holding the list of DataStructMap entries, empty when the list is absent.
 */
package uk.co.norviria.pcitsabridge.data

import kotlinx.serialization.Serializable

@Serializable
data class DataStructMapping (
    val dataStructMaps: List<DataStructMap> = emptyList()
)

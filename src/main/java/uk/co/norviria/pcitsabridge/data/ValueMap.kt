/*
 * Holds one value mapping's settings as a serializable record, and every property has a default,
 * so kotlinx.serialization can decode input that leaves out any field.
 */
package uk.co.norviria.pcitsabridge.data

import kotlinx.serialization.Serializable

/**
 * Nothing is checked on construction, so an empty name is stored as given.
 */
@Serializable
data class ValueMap(
    val name: String = "",
    val displayName: String = "",
    val mapType: MapType = MapType.LABEL,
    val dataType: DataType = DataType.STRING,
    val elementNames: String = "",
    val case: String = "",
    val trim: String = "",
    val mandatory: Boolean = false,
    val validPattern: String = "",
    val minVal: ValueLimit? = null,
    val maxVal: ValueLimit? = null,
    val owners: List<String> = emptyList(),
    val aliases: List<String> = emptyList()
)

/*
 * Defines four constants that kotlinx serialization encodes by name.
 */
package uk.co.norviria.pcitsabridge.data

import kotlinx.serialization.Serializable

@Serializable
enum class MapType {
    LABEL,
    RANGE_NAME,
    ABSOLUTE,
    ABSENT
}

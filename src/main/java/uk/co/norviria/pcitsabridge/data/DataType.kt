/*
 * Serializable enumeration of value kinds, which kotlinx serialization writes as each constant's
 * name by default.
 */
package uk.co.norviria.pcitsabridge.data

import kotlinx.serialization.Serializable

@Serializable
enum class DataType {
    STRING,
    DOUBLE,
    BOOLEAN,
    DATE,
    STRUCT,
    LIST,
    SECTION_HEADING
}

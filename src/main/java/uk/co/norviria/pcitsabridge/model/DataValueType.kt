/*
 * A generic cell value that chooses its number, JSON, type tag and text forms from the runtime
 * type of value.
 */
package uk.co.norviria.pcitsabridge.model

import SelbeVan.DataType
import kotlinx.serialization.json.JsonPrimitive

open class DataValueType<T>(val value: T, cellReference: String, path: String) :
    IDataValueType(cellReference, path) {



    override fun toDouble(): Double {
        return (value as? Double) ?: 0.0
    }

    override fun toJsonPrimitive(): JsonPrimitive {
        // This check comes before the when because a date holds a Double and would otherwise be
        // emitted as a raw number rather than as its date text.
        return if (this is DateDataValueType)
            JsonPrimitive(this.toString())
        else when (value) {
            is Double -> JsonPrimitive(value)
            is Boolean -> JsonPrimitive(value)
            else -> JsonPrimitive(this.toString())
        }
    }

    override fun dataType(): DataType {
        return if (this is DateDataValueType)
            DataType.DATE
        else when (value) {
            is Double -> DataType.DOUBLE
            is Boolean -> DataType.BOOLEAN
            is DataStruct -> DataType.STRUCT
            is List<*> -> DataType.LIST
            is SectionType -> DataType.SECTION_HEADING
            else -> DataType.STRING
        }
    }

    override fun toString(): String {
        // Doubles print with grouping and two decimals, so 1234.5 becomes "1,234.50" under an
        // English locale.
        return if (value is Double)
            "%,.2f".format(value)
        else
            value.toString()
    }

    override fun deepClone(): IDataValueType {
        return DataValueType(this.value, cellReference, path)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Only value is compared, so cells at different references or paths with equal values
        // count as equal, which matches hashCode.
        return (other as? DataValueType<*>)?.let { it.value == value } ?: false
    }

    override fun hashCode(): Int {
        return value?.hashCode() ?: 0
    }


}

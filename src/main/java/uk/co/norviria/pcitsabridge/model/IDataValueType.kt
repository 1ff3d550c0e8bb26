/*
 * The base of every cell value, carrying its cell reference and path alongside the number, JSON,
 * clone and type-tag conversions.
 */
package uk.co.norviria.pcitsabridge.model

import SelbeVan.DataType
import kotlinx.serialization.json.JsonPrimitive

abstract class IDataValueType(val cellReference: String, val path: String) {
    abstract fun toDouble(): Double

    abstract fun toJsonPrimitive(): JsonPrimitive

    abstract fun deepClone(): IDataValueType

    abstract fun dataType(): DataType
}

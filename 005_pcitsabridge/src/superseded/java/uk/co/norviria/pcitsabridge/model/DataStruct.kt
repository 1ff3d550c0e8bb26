/*
 * Checks field values against their ValueMap rules, and rebuilds data structures with a cell
 * reference stamped on every value. validityCheck first recurses into a nested struct or list
 * items, then checks the regex pattern, then the minimum and maximum limits, returning the first
 * error message or null when all pass. withCellReference copies a DataStruct and walks nested
 * structs and lists, so each value gets the same cellRef and a path.
 */
package uk.co.norviria.pcitsabridge.model

import SelbeVan.DataType
import SelbeVan.ValueMap

internal fun ValueMap.validityCheck(value: IDataValueType?): String? {
    // Nested errors come before this field's own rules, and the first failure found is returned.
    if (data_type == DataType.STRUCT && value is DataStructValueType) {
        value.value?.validityCheck()?.let {
            return it
        }
    }
    // Only list items that are DataStructValueType are checked here; other items are skipped.
    if (data_type == DataType.LIST && value is ListDataValueType) {
        value.value?.forEach { item ->
            (item as? DataStructValueType)?.value?.validityCheck()?.let {
                return it
            }
        }
    }
    if (valid_pattern.isNotEmpty() && value != null) {
        val pattern = Regex(valid_pattern)
        // matches needs the whole string to fit the pattern, so pattern \d+ rejects "12a".
        if (!pattern.matches(value.toString())) {
            return "Invalid value for ${getDescription()}: '$value'\n" +
                    "Does not match pattern $valid_pattern"
        }
    }
    min_val?.let { minVal ->
        if (minVal.inclusive) {
            // A null value counts as 0.0, so with an inclusive minimum of 5 a missing value fails
            // here. With a limit of 0, a value of 0 passes this inclusive check but fails the
            // exclusive one below.
            if (minVal.limit > (value?.toDouble() ?: 0.0)) {
                return "Invalid value for ${getDescription()}: '$value'\n" +
                        "Value is less than ${minVal.limit}"
            }
        } else {
            if (minVal.limit >= (value?.toDouble() ?: 0.0)) {
                return "Invalid value for ${getDescription()}: '$value'\n" +
                        "Value is less than or equal ${minVal.limit}"
            }
        }
    }
    max_val?.let { maxVal ->
        if (maxVal.inclusive) {
            if (maxVal.limit < (value?.toDouble() ?: 0.0)) {
                return "Invalid value for ${getDescription()}: '$value'\n" +
                        "Value is greater than ${maxVal.limit}"
            }
        } else {
            // An exclusive maximum of 10 rejects 10 itself, while an inclusive one accepts it.
            if (maxVal.limit <= (value?.toDouble() ?: 0.0)) {
                return "Invalid value for ${getDescription()}: '$value'\n" +
                        "Value is greater than or equal ${maxVal.limit}"
            }
        }
    }
    return null
}

/**
 * rawJson replaces the stored one only when non-null. Null field values stay null in the copy.
 */
fun DataStruct.withCellReference(cellRef: String, path: String? = null, rawJson: String? = null) = DataStruct(
    name = name,
    msgMap = msgMap,
    msgData = MessageData(dataFields = msgData.dataFields.mapValues { entry ->
        entry.value?.withCellReference(cellRef, path, rawJson)
    }),
    rawJson = rawJson ?: this.rawJson
)

/**
 * A null path keeps each value's existing path. Types not listed fall to clone() and do not get
 * the new cellRef.
 */
private fun IDataValueType.withCellReference(cellRef: String, path: String?, rawJson: String?): IDataValueType =
    when (this) {
        is DataStructValueType -> DataStructValueType(
            value = value.withCellReference(cellRef, path, rawJson),
            cellRef = cellRef,
            path = path ?: this.path,
        )

        is ListDataValueType -> ListDataValueType(
            value = value.map {
                it.withCellReference(cellRef, path, rawJson)
            },
            cellRef = cellRef,
            path = path ?: this.path,
        )

        is DateDataValueType -> DateDataValueType(value = value, cellRef = cellRef, path = path ?: this.path)
        is BooleanDataValueType -> BooleanDataValueType(value = value, cellRef = cellRef, path = path ?: this.path)
        is DoubleDataValueType -> DoubleDataValueType(value = value, cellRef = cellRef, path = path ?: this.path)
        is StringDataValueType -> StringDataValueType(value = value, cellRef = cellRef, path = path ?: this.path)
        is SectionDataValueType -> SectionDataValueType(value = value, cellRef = cellRef, path = path ?: this.path)
        else -> clone()
    }

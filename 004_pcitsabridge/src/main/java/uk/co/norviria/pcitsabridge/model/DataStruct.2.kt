package uk.co.norviria.pcitsabridge.model

import SelbeVan.DataType
import SelbeVan.ValueMap

/**
 * Returns null when the value passes, otherwise the first failure message. A null value is
 * compared with the limits as 0.0.
 */
internal fun ValueMap.validityCheck(value: IDataValueType?): String? {
    if (this.data_type == DataType.STRUCT) {
        val vtDs = (value as? DataStructValueType)?.value
        if (vtDs != null) {
            val ds = vtDs
            val dsCheck = ds.validityCheck()
            if (null != dsCheck) return dsCheck
        }
    }
    if (this.data_type == DataType.LIST) {
        val vtList = (value as? ListDataValueType)?.value
        if (vtList != null) {
            val list = vtList
            // Every element of a non-empty list is checked and the first failure decides the result
            for (ds in list) {
                // Elements that are not structs are skipped.
                val dsCheck = (ds as? DataStructValueType)?.value?.validityCheck()
                if (null != dsCheck) return dsCheck
            }
            // A non-empty list whose elements all pass is accepted here, before the pattern and
            // limit checks. An empty list falls through to them.
            if (list.any()) return null
        }
    }
    if (this.valid_pattern.isNotEmpty() && null != value) {
        val rx = Regex(this.valid_pattern)
        // The pattern must match the whole text of the value, not just part of it.
        if (!rx.matches(value.toString())) {
            return "Invalid value for ${this.description}: '$value'\n" +
                    "Does not match pattern ${this.valid_pattern}"
        }
    }
    this.min_val?.let { minlim ->
        if (minlim.inclusive) {
            // Elvis binds tighter than '>', so a null value counts as 0.0. With an inclusive limit
            // of 1.0, null fails.
            if (minlim.limit > value?.toDouble() ?: 0.0) {
                return "Invalid value for ${this.description}: '$value'\n" +
                        "Value is less than ${minlim.limit}"
            }
        } else {
            if (minlim.limit >= value?.toDouble() ?: 0.0) {
                return "Invalid value for ${this.description}: '$value'\n" +
                        "Value is less than or equal ${minlim.limit}"
            }
        }
    }
    this.max_val?.let { maxlim ->
        if (maxlim.inclusive) {
            if (maxlim.limit < value?.toDouble() ?: 0.0) {
                return "Invalid value for ${this.description}: '$value'\n" +
                        "Value is greater than ${maxlim.limit}"
            }
        } else {
            if (maxlim.limit <= value?.toDouble() ?: 0.0) {
                return "Invalid value for ${this.description}: '$value'\n" +
                        "Value is greater than or equal ${maxlim.limit}"
            }
        }
    }
    return null
}

/**
 * Returns a new struct with every field tagged with cellRef. A null path or rawJson keeps the
 * existing one.
 */
fun DataStruct.withCellReference(
    cellRef: String,
    path: String? = null,
    rawJson: String? = null
): DataStruct {
    val data = MessageData(msgData.dataFields.mapValues { (_, v) ->
        v?.withCellReference(cellRef, path, rawJson)
    })
    return DataStruct(name, msgMap, data, rawJson ?: this.rawJson)
}

private fun IDataValueType.withCellReference(
    cellRef: String,
    path: String?,
    rawJson: String?
): IDataValueType {
    // Structs and lists recurse, so cellRef reaches every nesting level. Other types are cloned
    // without it.
    return when (this) {
        is DataStructValueType -> DataStructValueType(
            value.withCellReference(cellRef, path, rawJson), cellRef, path ?: this.path
        )
        is ListDataValueType -> ListDataValueType(
            value.map { it.withCellReference(cellRef, path, rawJson) }, cellRef, path ?: this.path
        )
        is DateDataValueType -> DateDataValueType(value, cellRef, path ?: this.path)
        is BooleanDataValueType -> BooleanDataValueType(value, cellRef, path ?: this.path)
        is DoubleDataValueType -> DoubleDataValueType(value, cellRef, path ?: this.path)
        is StringDataValueType -> StringDataValueType(value, cellRef, path ?: this.path)
        is SectionDataValueType -> SectionDataValueType(value, cellRef, path ?: this.path)
        else -> clone()
    }
}

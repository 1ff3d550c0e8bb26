/*
 * Validates field values against their value maps and copies struct trees with a new cell
 * reference. validityCheck recurses into nested structs and list elements, then applies pattern
 * and numeric bound checks, returning the first error message or null. withCellReference rebuilds
 * every field with the given cellRef and keeps each value's own path unless a new one is passed.
 */
package uk.co.norviria.pcitsabridge.model

import uk.co.norviria.pcitsabridge.data.DataType
import uk.co.norviria.pcitsabridge.data.ValueMap

/**
 * Checks run in this order and stop at the first failure: nested struct, list elements, pattern,
 * minimum, maximum.
 */
internal fun ValueMap.validityCheck(value: IDataValueType?): String? {
    if(dataType == DataType.STRUCT) {
        val ds = (value as? DataStructValueType)?.value
        if(ds != null) {
            ds.validityCheck()?.let { return it }
        }
    }
    if(dataType == DataType.LIST) {
        // Every struct element of the list is checked; the first failure decides the result
        val list = (value as? ListDataValueType)?.value
        list?.forEach {
            val ds = (it as? DataStructValueType)?.value
            if(ds != null) {
                ds.validityCheck()?.let { msg -> return msg }
            }
        }
        // A non-empty list passes once its struct elements pass, so the pattern and bound checks
        // are skipped; a null or empty list falls through to them.
        if(!list.isNullOrEmpty()) {
            return null
        }
    }
    if(validPattern.isNotEmpty() && value != null) {
        // matches needs the whole text to fit, so the pattern "[0-9]+" rejects "12a".
        val regex = Regex(validPattern)
        if(!regex.matches(value.toString())) {
            return "Invalid value for ${getDescription(this)}: '$value'\nDoes not match pattern $validPattern"
        }
    }
    // A null value counts as 0.0, so with an inclusive minimum of 5 a null value fails while 5
    // passes; an exclusive minimum of 5 rejects 5 too.
    minVal?.let {
        if(it.inclusive) {
            if(it.limit > (value?.toDouble() ?: 0.0)) {
                return "Invalid value for ${getDescription(this)}: '$value'\nValue is less than ${it.limit}"
            }
        } else {
            if(it.limit >= (value?.toDouble() ?: 0.0)) {
                return "Invalid value for ${getDescription(this)}: '$value'\nValue is less than or equal ${it.limit}"
            }
        }
    }
    maxVal?.let {
        if(it.inclusive) {
            if(it.limit < (value?.toDouble() ?: 0.0)) {
                return "Invalid value for ${getDescription(this)}: '$value'\nValue is greater than ${it.limit}"
            }
        } else {
            if(it.limit <= (value?.toDouble() ?: 0.0)) {
                return "Invalid value for ${getDescription(this)}: '$value'\nValue is greater than or equal ${it.limit}"
            }
        }
    }
    return null
}
fun DataStruct.withCellReference(cellRef: String, path: String? = null, rawJson: String? = null): DataStruct {
    // LinkedHashMap keeps the field order, and null values stay null.
    val newFields = LinkedHashMap<ValueMap, IDataValueType?>()
    this.msgData.dataFields.forEach { (vm, v) ->
        newFields[vm] = v?.withCellReference(cellRef, path, rawJson)
    }
    return DataStruct(this.name, this.msgMap, MessageData(newFields), rawJson ?: this.rawJson)
}
private fun IDataValueType.withCellReference(cellRef: String, path: String?, rawJson: String?): IDataValueType {
    // Structs and lists recurse so that every nested value gets cellRef, and any other type is
    // cloned unchanged.
    val nv: IDataValueType = when(this) {
        is DataStructValueType -> {
            DataStructValueType(this.value.withCellReference(cellRef, path, rawJson), cellRef, path ?: this.path)
        }
        is ListDataValueType -> {
            ListDataValueType(this.value.map { it.withCellReference(cellRef, path, rawJson) }, cellRef, path ?: this.path)
        }
        is DateDataValueType -> {
            DateDataValueType(this.value.toDouble(), cellRef, path ?: this.path)
        }
        is BooleanDataValueType -> {
            BooleanDataValueType(this.value, cellRef, path ?: this.path)
        }
        is DoubleDataValueType -> {
            DoubleDataValueType(this.value.toDouble(), cellRef, path ?: this.path)
        }
        is StringDataValueType -> {
            StringDataValueType(this.value, cellRef, path ?: this.path)
        }
        is SectionDataValueType -> {
            SectionDataValueType(this.value, cellRef, path ?: this.path)
        }
        else -> {
            this.clone()
        }
    }
    return nv
}

/*
 * Holds one message's field values keyed by ValueMap, alongside a MessageMapping whose keys are
 * full dotted paths, and fills them from text or typed values found by field name or dotted path.
 * Nested STRUCT and LIST values are built on demand. A child DataStruct gets the mapping entries
 * under its key, and a list gains a new item when its last item already holds a field or rejects
 * it. Lookups walk nested structs depth first, validityCheck applies each field's pattern and
 * limits, and withCellReference rebuilds a struct with every value pointing at a new cell.
 */
package uk.co.norviria.pcitsabridge.model

import SelbeVan.DataType
import SelbeVan.ValueMap
import kotlinx.serialization.Serializable

/**
 * Class to hold a generic message data struct
 * */

@Serializable(with = DataStructSerializer::class)
open class DataStruct(val name: String, val msgMap: MessageMapping, val msgData: MessageData, val rawJson: String? = null): IDataStruct {

    /**
     * Deep copy Data into a new DataStruct
     * */
    fun deepCopy(): DataStruct = DataStruct(name, msgMap, msgData.deepCopy(), rawJson)

    /**
     * Looks only at this level's own fields, not inside nested structs, and takes the first key
     * whose matches accepts the name.
     */
    private fun findValueMap(name: String): ValueMap? = msgData.dataFields.keys.find { it.matches(name) }

    /**
     * The mapping key of this field, its full dotted path; the field's own name if no key holds it.
     */
    private fun fullPathOf(vm: ValueMap): String = msgMap.mMap.entries.firstOrNull { it.value === vm }?.key ?: vm.name

    /**
     * Recursively navigates the data structure following the dot-separated path.
     * Returns AddDataResult, allowing for fail-fast validation and informative errors.
     */
    fun tryAddValueByPath(path: String, value: String, cellRef: String, fullPath: String): AddDataResult {
        val parts = path.split(".")
        // A single segment is a leaf name at this level or below, since getDataEntry also searches
        // nested structs.
        if (parts.size == 1) {
            val entry = getDataEntry(parts[0])
            // An empty cell aimed at a STRUCT or LIST counts as success without storing anything,
            // so no empty container or list item is created for it.
            if (value.isEmpty() && entry != null) {
                val dataType = entry.key.data_type
                if (dataType == SelbeVan.DataType.STRUCT || dataType == SelbeVan.DataType.LIST) {
                    return AddDataResult.Success
                }
            }

            return tryAddStringValue(parts[0], value, cellRef, fullPath)
        }

        // For "a.b.c" the head is "a" and "b.c" is passed down to the child, so each level
        // consumes one segment.
        val childName = parts[0]
        val remaining = parts.drop(1).joinToString(".")
        val vm = findValueMap(childName) ?: return AddDataResult.FieldNotFound("Path $childName not found")

        return when (vm.data_type) {
            SelbeVan.DataType.STRUCT -> {
                var childDS = (getDataValue(childName) as? DataStructValueType)?.value
                if (childDS == null) {
                    // The child is built from the field's full mapping key, so it receives the
                    // mapping entries beneath that path; replaceDataStruct stores it before the
                    // rest of the path is added.
                    val structKey = msgMap.mMap.entries.find { it.value === vm }?.key ?: vm.name
                    childDS = createChildStruct(structKey)
                    replaceDataStruct(vm.name, childDS)
                }
                childDS.tryAddValueByPath(remaining, value, cellRef, fullPath)
            }
            SelbeVan.DataType.LIST -> {
                // For path-based, they usually point to fields WITHIN the list (e.g. list.field)
                val entry = msgData.dataFields.entries.find { it.key == vm }!!
                // The remaining path is tried on the last list item first, and tryAddToList starts
                // a new item when that one rejects it.
                tryAddToList(vm, entry, getDataValue(childName), childName) { ds ->
                    ds.tryAddValueByPath(remaining, value, cellRef, fullPath)
                }
            }
            else -> AddDataResult.FieldNotFound("$childName is not a container")
        }
    }

    /**
     * Returns the result of adding the value
     * */
    override fun tryAddStringValue(name: String, newVal: String, cellReference: String, path: String): AddDataResult {
        for (entry in msgData.dataFields.entries) {
            val vm = entry.key
            val oldVal = entry.value
            if (vm.matches(name)) {
                // already got data and not a re-loading list
                if (oldVal != null && vm.data_type != DataType.LIST) return AddDataResult.DuplicateField
                when (vm.data_type) {
                    // Nested struct
                    DataType.STRUCT -> {
                        // The fresh child is built from the field's name, not its full mapping
                        // key, and is then asked to take the same name.
                        val childDS = createChildStruct(vm.name)
                        replaceDataStruct(vm.name, childDS)
                        return childDS.tryAddStringValue(name, newVal, cellReference, path)
                    }
                    // Lists add to the last item or to a new one
                    DataType.LIST -> return tryAddToList(vm, entry, oldVal, name) { ds ->
                        if (newVal.isEmpty()) AddDataResult.Success else ds.tryAddStringValue(name, newVal, cellReference, path)
                    }
                    DataType.DATE -> {
                        entry.setValue(DateDataValueType(newVal, cellReference, path))
                    }
                    DataType.STRING -> {
                        entry.setValue(StringDataValueType(newVal, cellReference, path))
                    }
                    DataType.DOUBLE -> {
                        // Everything but digits, dots and minus signs is dropped, e.g. "£1,234.50"
                        // becomes "1234.50" and then 1234.5. Text that still fails to parse, such
                        // as "1-2", stores nothing, yet the method still returns Success.
                        val cleanVal = newVal.replace(Regex("[^0-9.-]"), "")
                        cleanVal.toDoubleOrNull()?.let { entry.setValue(DoubleDataValueType(it, cellReference, path)) }
                    }
                    else -> {
                        return AddDataResult.Failure(IllegalStateException("Field '${vm.description}' at cell $cellReference\nCannot assign value of $newVal to a field of type ${vm.data_type}"))
                    }
                }
                return AddDataResult.Success
            }
            // This scan runs for each outer entry whose name does not match and covers all
            // entries, so a nested struct or list that takes the name returns before later entries
            // at this level are tried directly.
            for (entry_i in msgData.dataFields.entries) {
                val vm_i = entry_i.key
                val oldVal_i = entry_i.value
                if (vm_i.data_type == DataType.STRUCT) {
                    // A missing struct is created and stored with empty references, and it stays
                    // stored even when it turns out not to hold the name.
                    val ds = (oldVal_i as? DataStructValueType)?.value ?: run {
                        val childDS = createChildStruct(vm_i.name)
                        replaceDataStruct(vm_i.name, childDS)
                        childDS
                    }
                    val result = ds.tryAddStringValue(name, newVal, cellReference, path)
                    // Any result other than FieldNotFound, including DuplicateField and Failure,
                    // ends the search here.
                    if (result !is AddDataResult.FieldNotFound) {
                        // Only a struct created during this call gets the cell reference and path
                        // of the value that filled it.
                        if(oldVal_i == null) {
                            entry_i.setValue(DataStructValueType(ds, cellReference, path))
                        }
                        return result
                    }
                }
                if (vm_i.data_type == DataType.LIST) {
                    // Only mappings under this list's full path are checked.
                    val fullListName = fullPathOf(vm_i)
                    // E.g. for a list keyed "orders", a mapping "orders.qty" whose ValueMap
                    // matches "qty" routes that name into the list.
                    val matchesSomeFieldInThisList = msgMap.mMap.entries.any { (k, listVm) ->
                        k.startsWith("$fullListName.") && listVm.matches(name)
                    }
                    if (matchesSomeFieldInThisList) {
                        return tryAddToList(vm_i, entry_i, oldVal_i, name) { ds ->
                            ds.tryAddStringValue(name, newVal, cellReference, path)
                        }
                    }
                }
            }
        }

        // Reached only when no direct field, nested struct or list accepts the name.
        return AddDataResult.FieldNotFound("No field found matching $name")
    }

    /**
     * Returns the result of adding the value
     * iterates through list looking for places to insert the value
     * */
    override fun tryAddDataValue(name: String, newVal: IDataValueType): AddDataResult {
        for (entry in msgData.dataFields.entries) {
            val vm = entry.key
            val oldVal = entry.value
            if (vm.matches(name)) {
                // Unlike text input, any existing value here, list values included, is a
                // duplicate.
                if (oldVal != null) return AddDataResult.DuplicateField
                if (vm.data_type == DataType.DATE && newVal.dataType() == SelbeVan.DataType.DOUBLE) {
                    // A DOUBLE sent to a DATE field is converted by DateDataValueType's own
                    // constructor.
                    entry.setValue(DateDataValueType(newVal))
                } else if (vm.data_type == newVal.dataType()) {
                    // The pattern must match the whole string form of the value, and it is checked
                    // only when the types are equal.
                    if (vm.valid_pattern.isNotBlank()) {
                        if (!Regex(vm.valid_pattern).matches(newVal.toString())) {
                            return AddDataResult.Failure(IllegalStateException("\nInvalid value for ${vm.description}: '$newVal'\nDoes not match pattern ${vm.valid_pattern}"))
                        }
                    }
                    entry.setValue(newVal)
                } else if (vm.data_type == SelbeVan.DataType.STRING && newVal.dataType() == SelbeVan.DataType.DOUBLE) {
                    val d = newVal.toDouble()
                    // Whole numbers lose their fraction, e.g. 42.0 becomes "42" while 42.5 stays
                    // "42.5".
                    val s = if (d % 1 == 0.0) d.toInt().toString() else d.toString()
                    entry.setValue(StringDataValueType(s, newVal.cellReference, newVal.path))
                } else if (vm.data_type == SelbeVan.DataType.DOUBLE && newVal.dataType() == SelbeVan.DataType.STRING){
                    // Same stripping as in tryAddStringValue: "1,200" gives 1200.0, and
                    // unparseable text stores nothing but still returns Success.
                    val cleanVal = newVal.toString().replace(Regex("[^0-9.-]"), "")
                    cleanVal.toDoubleOrNull()?.let { entry.setValue(DoubleDataValueType(it, newVal.cellReference, newVal.path)) }
                } else if (vm.data_type == SelbeVan.DataType.BOOLEAN && newVal.dataType() == SelbeVan.DataType.STRING) {
                    val cleanVal = newVal.toString()
                    val bVal: Boolean? = when {
                        // Only the first letter counts, so "True", "t" and "FALSE" are recognised.
                        // "1" and "0" are the only numeric forms, and text such as "yes" yields
                        // null.
                        cleanVal.startsWith("t", ignoreCase = true) -> true
                        cleanVal.startsWith("f", ignoreCase = true) -> false
                        cleanVal == "1" -> true
                        cleanVal == "0" -> false
                        else -> null
                    }
                    if (bVal != null) {
                        entry.setValue(BooleanDataValueType(bVal, newVal.cellReference, newVal.path))
                    }
                    // Unrecognised boolean text is ignored
                } else if (vm.data_type != newVal.dataType()) {
                    // The Failure carries the field's description, the value's full reference and
                    // both types.
                    return AddDataResult.Failure(IllegalStateException("Field '${vm.description}' at cell ${newVal.fullReference}\nCannot assign value of type ${newVal.dataType()} to a field of type ${vm.data_type}"))
                }
                return AddDataResult.Success
            }

            // A LIST field whose own name does not match may still own the name; three tests
            // decide that.
            if (vm.data_type == DataType.LIST) {
                // For "orders.qty" this compares "orders" with the list's ValueMap.
                val isPathOfList = vm.matches(name.substringBeforeLast('.'))
                // element_names is a comma list, trimmed with blanks dropped. Each entry is
                // compared, ignoring case, with the last segment of the name, so "orders.Qty"
                // matches an element "qty".
                val matchesImmediateFieldOfList = vm.element_names.split(',').map { it.trim() }.filter { it.isNotEmpty() }
                    .any { it.equals(name.substringAfterLast('.'), ignoreCase = true) }

                // Check if any field mapping under this list's full path matches the name
                val fullListName = fullPathOf(vm)

                // A mapping under the list's key counts when its ValueMap matches the name, or
                // when its own name ends with "." plus the name, ignoring case.
                val isListMember = msgMap.mMap.entries.any { (fullPath, listVm) ->
                    fullPath.startsWith("$fullListName.") && (listVm.matches(
                        name
                    ) || listVm.name.endsWith(".$name", ignoreCase = true))
                }

                val isPathWithinList = isPathOfList || matchesImmediateFieldOfList || isListMember

                if (isPathWithinList) {
                    if (vm.matches(name) && newVal is ListDataValueType) {
                        entry.setValue(newVal)
                        return AddDataResult.Success
                    }

                    // Typed values go to the last item or to a new one, as tryAddToList decides.
                    return tryAddToList(vm, entry, oldVal, name) { ds ->
                        ds.tryAddDataValue(name, newVal)
                    }
                }
                // DO NOT 'continue' here. Let it fall through to process STRUCTs.
            }

            // Nested struct - trying at all data levels
            if (vm.data_type == DataType.STRUCT) {
                // Unlike tryAddStringValue, the child here is built from the full mapping key.
                val ds = if (oldVal == null) {
                    val structKey = msgMap.mMap.entries.find { it.value === vm }?.key ?: vm.name
                    val childDS = createChildStruct(structKey)
                    replaceDataStruct(vm.name, childDS)
                    childDS
                } else (oldVal as DataStructValueType).value

                // FieldNotFound moves on to the next entry; any other result, success or error, is
                // final.
                val result = ds.tryAddDataValue(name, newVal)
                if (result !is AddDataResult.FieldNotFound) return result
            }
        }

        return AddDataResult.FieldNotFound("No field found matching $name")
    }

    /**
     * Helper to add or update an item in a list.
     * It attempts to add the field to the last DataStruct. If that fails
     * or no list exists, it creates a new DataStruct and its underlying MessageMapping.
     */
    private fun tryAddToList(
        vm: ValueMap,
        entry: MutableMap.MutableEntry<ValueMap, IDataValueType?>,
        oldVal: IDataValueType?,
        name: String,
        addFn: (DataStruct) -> AddDataResult
    ): AddDataResult {
        // The list is copied into a new mutable list so the entry gets a new ListDataValueType,
        // while the item DataStructs themselves are filled in place.
        val listVal = oldVal as? ListDataValueType
        val newList = listVal?.value?.toMutableList() ?: mutableListOf()

        // Try adding to the last item in the list
        val lastItem = newList.lastOrNull() as? DataStructValueType
        // This is null when the list is empty or its last element is not a DataStructValueType.
        val lastItemResult = lastItem?.let { addFn(it.value) }

        // E.g. adding "qty" twice puts the first value into item 1. The second gets DuplicateField
        // from item 1, so a second item is created below.
        if (lastItemResult is AddDataResult.Success) {
            entry.setValue(ListDataValueType(newList.toList(), lastItem!!.cellReference, lastItem.path))
            return AddDataResult.Success
        } else if (lastItemResult is AddDataResult.Failure) {
            // A Failure from the last item is returned at once, without trying a new item.
            return lastItemResult
        }

        // Either list is empty, or the last item did not take the field
        // So create a NEW item.
        val listFullPath = msgMap.mMap.entries.find { it.value === vm }?.key ?: vm.name
        // Uses the list's full mapping key so the item's mapping holds every entry under it.
        val newItemDs = createListItemStruct(listFullPath)
        
        val newItemResult = addFn(newItemDs)
        if (newItemResult is AddDataResult.Success) {
            // The list and the new item take the cell reference and path of the first filled
            // field, or empty strings when none is filled.
            val firstField = newItemDs.getDataEntries().find { it.value != null }
            val cellRef = firstField?.value?.cellReference ?: ""
            val path = firstField?.value?.path ?: ""
            newList.add(DataStructValueType(newItemDs, cellRef, path))
            entry.setValue(ListDataValueType(newList.toList(), cellRef, path))
            return AddDataResult.Success
        }

        // When the new item also rejects the value, the list is left unchanged and that result is
        // returned.
        return newItemResult
    }

    private fun createChildStruct(structKey: String): DataStruct {
        // Find all mappings that belong to this struct (direct children only for map layer)
        val childMapping = msgMap.mMap.filterKeys { it.startsWith("$structKey.") }.toMutableMap()
        val childMM = MessageMapping(childMapping)
        val childMsgData = MessageData(childMM.mMap.entries.mapNotNull { (k, vm) ->
            val relativePath = k.removePrefix("$structKey.")
            // If there's a dot left, it means it's a field of a child struct, so we SKIP it at this layer
            if (relativePath.isNotEmpty() && !relativePath.contains('.')) {
                vm to null
            } else null
        }.toMap().toMutableMap())

        // The child is named by its full key, which fullPathOf and later prefixes rely on.
        return DataStruct(structKey, childMM, childMsgData)
    }

    /**
     * Creates a DataStruct for an item inside a LIST.
     * The item holds all fields under the list that have no STRUCT parent.
     */
    private fun createListItemStruct(listKey: String): DataStruct {
        // Find all mappings under this list
        val childMapping = msgMap.mMap.filterKeys { it.startsWith("$listKey.") }.toMutableMap()
        val itemMapping = MessageMapping(childMapping)

        val mutableEntries: MutableMap<ValueMap, IDataValueType?> = itemMapping.mMap.mapNotNull { (k, vm) ->
            // Ignore fields whose parent is a STRUCT
            val parentKey = k.substringBeforeLast('.', "")
            val isParentStruct = if (parentKey.isNotEmpty()) {
                itemMapping.mMap[parentKey]?.data_type == DataType.STRUCT
            } else false
            
            if (isParentStruct) return@mapNotNull null
            
            vm to null
        }.toMap().toMutableMap()
        
        return DataStruct(listKey, itemMapping, MessageData(mutableEntries))
    }

    /**
     * A STRUCT counts only through its own fields, so empty children created by the add methods do
     * not make a struct look filled. Any other non-null value, an empty list included, does.
     */
    override fun hasData(): Boolean{
        msgData.dataFields.entries.forEach { (vm, v) ->
            if(vm.data_type != DataType.STRUCT){
                if(v != null){
                    return true
                }
            } else {
                if((v as? DataStructValueType)?.value?.hasData() == true){
                    return true
                }
            }
        }
        return false
    }

    /**
     * Searches depth first in map order: each entry is tested by name before its struct is
     * searched, and list items are never searched.
     */
    override fun getDataValue(name: String): IDataValueType?{
        msgData.dataFields.forEach { (vm, v) ->
            if (vm.matches(name))
                return v
            if (vm.data_type == DataType.STRUCT) {
                (v as? DataStructValueType)?.value?.getDataValue(name)?.let {
                    return it
                }
            }
        }
        return null
    }

    override fun getStringOrNull(name: String): String?{
        return getDataValue(name)?.toString()
    }

    override fun getStringValue(name: String): String {
        return getDataValue(name)?.toString() ?: ""
    }

    override fun getDoubleOrNull(name: String): Double? {
        return getDataValue(name)?.toDouble()
    }

    override fun getDoubleValue(name: String): Double {
        // A missing field reads as 0.0, so it cannot be told apart from a stored zero.
        return getDataValue(name)?.toDouble() ?: 0.0
    }

    override fun getBooleanOrNull(name: String): Boolean? {
        // Only a stored BooleanDataValueType gives a value; other types give null.
        return (getDataValue(name) as? BooleanDataValueType)?.value
    }

    override fun getListDataStruct(name: String): List<DataStruct>{
        // Each element is cast to DataStructValueType, and a missing or non-list field gives an
        // empty list.
        return (getDataValue(name) as? ListDataValueType)?.value?.map { (it as DataStructValueType).value } ?: listOf()
    }

    /**
     * Returns the live map entry, possibly from a nested struct, so setValue on it writes into
     * that struct; tryAddValueByPath reads the key's type from it.
     */
    override fun getDataEntry(name: String): MutableMap.MutableEntry<ValueMap, IDataValueType?>? {
        msgData.dataFields.entries.forEach { entry ->
            val vm = entry.key
            val v = entry.value
            if (vm.matches(name))
                return entry
            if(vm.data_type == DataType.STRUCT){
                (v as? DataStructValueType)?.value?.getDataEntry(name)?.let{
                    return it
                }
            }
        }
        return null
    }

    override fun getDataEntries(): MutableSet<MutableMap.MutableEntry<ValueMap, IDataValueType?>> {
        // This is the map's own entry view, so changes made through it reach msgData.
        return msgData.dataFields.entries
    }

    fun replaceDataStruct(structName: String, newDs: DataStruct): Boolean {
        for (k in msgData.dataFields.keys) {
            // Matches by exact name ignoring case rather than through matches, and only STRUCT
            // fields; the first hit is replaced and its references are left empty.
            if (k.data_type == DataType.STRUCT && k.name.equals(structName, true)) {
                msgData.dataFields[k] = DataStructValueType(newDs, "", "")
                return true
            }
        }
        return false
    }

    override fun removeDataValue(name: String): Boolean {
        for(k in msgData.dataFields.keys){
            if(k.matches(name)){
                // The key stays with a null value, so the field counts as empty again and can be
                // refilled without DuplicateField. Only this level is searched.
                msgData.dataFields[k] = null
                return true
            }
        }
        return false
    }

    /**
     * Checks the data against rules in the message map such as pattern and required and kicks off children
     * */
    fun validityCheck(): String? {
        // Returns the first message in entry order, or null when every field passes.
        for(entry in msgData.dataFields.entries) {
            entry.key.validityCheck(entry.value)?.let { return it }
        }
        return null
    }

}

internal fun ValueMap.validityCheck(value: IDataValueType?): String? {
    // Errors from a nested struct come first and end the check.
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
                val dsCheck = (ds as? DataStructValueType)?.value?.validityCheck()
                if (null != dsCheck) return dsCheck
            }
            // A non-empty list whose items all pass returns here, so the pattern and limits apply
            // only to empty lists and to other types.
            if (list.any()) return null
        }
    }
    // A null value skips the pattern check but not the limits.
    if (this.valid_pattern.isNotEmpty() && null != value) {
        val rx = Regex(this.valid_pattern)
        if (!rx.matches(value.toString())) {
            return "Invalid value for ${this.description}: '$value'\n" +
                    "Does not match pattern ${this.valid_pattern}"
        }
    }
    this.min_val?.let { minlim ->
        if (minlim.inclusive) {
            // A null value is compared as 0.0, so an inclusive minimum of 1 rejects a missing
            // field because 1 > 0.0.
            if (minlim.limit > value?.toDouble() ?: 0.0) {
                return "Invalid value for ${this.description}: '$value'\n" +
                        "Value is less than ${minlim.limit}"
            }
        } else {
            // With an exclusive minimum, equality fails too, e.g. limit 0 with value 0 gives "less
            // than or equal 0".
            if (minlim.limit >= value?.toDouble() ?: 0.0) {
                return "Invalid value for ${this.description}: '$value'\n" +
                        "Value is less than or equal ${minlim.limit}"
            }
        }
    }
    this.max_val?.let { maxlim ->
        if (maxlim.inclusive) {
            // E.g. with an inclusive maximum of 100, 150 fails and 100 passes.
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
 * Builds a new DataStruct with every value re-pointed at cellRef; path and rawJson replace the old
 * ones only when given. The MessageMapping object is shared, not copied.
 */
fun DataStruct.withCellReference(
    cellRef: String,
    path: String? = null,
    rawJson: String? = null
): DataStruct {
    // Null values stay null, and nested structs and lists recurse through the helper below.
    val data = MessageData(msgData.dataFields.mapValues { (_, v) ->
        v?.withCellReference(cellRef, path, rawJson)
    }.toMutableMap())
    return DataStruct(name, msgMap, data, rawJson ?: this.rawJson)
}

private fun IDataValueType.withCellReference(
    cellRef: String,
    path: String?,
    rawJson: String?
): IDataValueType {
    // Each known type is rebuilt from its value and the new references, and any other type falls
    // back to deepClone.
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
        else -> deepClone()
    }
}

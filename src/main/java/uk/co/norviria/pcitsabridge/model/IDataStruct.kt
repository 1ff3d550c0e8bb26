package uk.co.norviria.pcitsabridge.model

import SelbeVan.ValueMap

/**
 * Values are looked up by name but stored against ValueMap keys, as the entry types show.
 */
interface IDataStruct {
    fun hasData(): Boolean

    /**
     * Get any type of data
     * @param name Name of value to return
     * @return A data type
     */
    fun getDataValue(name: String): IDataValueType?

    fun getStringOrNull(name: String): String?
    fun getStringValue(name: String): String

    fun getDoubleOrNull(name: String): Double?
    fun getDoubleValue(name: String): Double

    fun getBooleanOrNull(name: String): Boolean?

    fun getListDataStruct(name: String): List<DataStruct>

    /**
     * Returns the entry keyed by ValueMap, or null when nothing matches name.
     */
    fun getDataEntry(name: String): Map.Entry<ValueMap, IDataValueType?>?

    fun getDataEntries(): Set<Map.Entry<ValueMap, IDataValueType?>>

    fun tryAddStringValue(name: String, newVal: String, cellReference: String, path: String): AddDataResult

    fun tryAddDataValue(name: String, newVal: IDataValueType): AddDataResult

    fun removeDataValue(name: String): Boolean
}

/**
 * Property form of getDataEntries(), as the callers of the data wrappers read it.
 */
val IDataStruct.dataEntries: Set<Map.Entry<ValueMap, IDataValueType?>> get() = getDataEntries()

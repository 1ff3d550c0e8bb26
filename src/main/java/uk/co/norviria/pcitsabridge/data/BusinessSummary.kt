/*
 * Wraps one entry of the business list so callers can read its type, id and trading name, and can
 * classify it by business type. Text fields come from getDataValue(...)?.toString(), so they show
 * whatever the stored value's toString gives. A missing key falls back to a fixed default instead
 * of going through getStringValue. The classification checks run BusinessType.find on
 * typeOfBusiness again on every call, and the IDataStruct members forward to the wrapped struct.
 */
package uk.co.norviria.pcitsabridge.data

import SelbeVan.ValueMap

import uk.co.norviria.pcitsabridge.model.AddDataResult
import uk.co.norviria.pcitsabridge.model.DataStruct
import uk.co.norviria.pcitsabridge.model.IDataStruct
import uk.co.norviria.pcitsabridge.model.IDataValueType
import uk.co.norviria.pcitsabridge.model.SourceDataMapping

/**
 * One item of the business list; the default struct is an empty "listOfBusinesses" item.
 */
class BusinessSummary(val dataStruct: DataStruct = SourceDataMapping.createDataStruct("listOfBusinesses.listOfBusinesses")) : IDataStruct {
    val typeOfBusiness: String get() {
        return this.dataStruct.getDataValue("typeOfBusiness")?.toString() ?: ""
    }

    val businessId: String get() {
        // A missing id shows as "?bid" rather than an empty string, so it stays visible in labels
        // such as description.
        return this.dataStruct.getDataValue("businessId")?.toString() ?: "?bid"
    }

    val tradingName: String get() {
        return this.dataStruct.getDataValue("tradingName")?.toString() ?: ""
    }

    val description: String get() {
        // Built from the two getters on each read; for example, a type "X" with no stored id gives
        // "X - ?bid".
        return "${typeOfBusiness} - ${businessId}"
    }

    /**
     * True only when find maps the type text to UK_PROPERTY; a missing type is passed to find as
     * "".
     */
    fun isUKProperty(): Boolean = BusinessType.find(typeOfBusiness) == BusinessType.UK_PROPERTY

    fun isForeignProperty(): Boolean = BusinessType.find(typeOfBusiness) == BusinessType.FOREIGN_PROPERTY

    /**
     * The business list names no company flag, so no summary counts as a property company.
     */
    fun isPropertyCompany(): Boolean = false

    /**
     * Forwarding only from here down: results, failures and AddDataResult values are exactly those
     * of the wrapped DataStruct.
     */
    override fun hasData(): Boolean {
        return this.dataStruct.hasData()
    }

    override fun getDataValue(name: String): IDataValueType? {
        return this.dataStruct.getDataValue(name)
    }

    override fun getStringOrNull(name: String): String? {
        return this.dataStruct.getStringOrNull(name)
    }

    override fun getStringValue(name: String): String {
        return this.dataStruct.getStringValue(name)
    }

    override fun getDoubleOrNull(name: String): Double? {
        return this.dataStruct.getDoubleOrNull(name)
    }

    override fun getDoubleValue(name: String): Double {
        return this.dataStruct.getDoubleValue(name)
    }

    override fun getBooleanOrNull(name: String): Boolean? {
        return this.dataStruct.getBooleanOrNull(name)
    }

    override fun getListDataStruct(name: String): List<DataStruct> {
        return this.dataStruct.getListDataStruct(name)
    }

    override fun getDataEntry(name: String): MutableMap.MutableEntry<ValueMap, IDataValueType?>? {
        return this.dataStruct.getDataEntry(name)
    }

    override fun getDataEntries(): MutableSet<MutableMap.MutableEntry<ValueMap, IDataValueType?>> {
        return this.dataStruct.getDataEntries()
    }

    override fun tryAddStringValue(name: String, newVal: String, cellReference: String, path: String): AddDataResult {
        return this.dataStruct.tryAddStringValue(name, newVal, cellReference, path)
    }

    override fun tryAddDataValue(name: String, newVal: IDataValueType): AddDataResult {
        return this.dataStruct.tryAddDataValue(name, newVal);
    }

    override fun removeDataValue(name: String): Boolean {
        return this.dataStruct.removeDataValue(name)
    }

}

/*
 * Wraps the business-list DataStruct, which defaults to a fresh "listOfBusinesses" struct, and
 * turns its "listOfBusinesses" list value into BusinessSummary objects on each read. The other
 * IDataStruct members forward to dataStruct, so values added or removed there show up the next
 * time businessSummaries is read.
 */
package uk.co.norviria.pcitsabridge.data

import SelbeVan.ValueMap

import uk.co.norviria.pcitsabridge.model.AddDataResult
import uk.co.norviria.pcitsabridge.model.DataStruct
import uk.co.norviria.pcitsabridge.model.DataStructValueType
import uk.co.norviria.pcitsabridge.model.IDataStruct
import uk.co.norviria.pcitsabridge.model.IDataValueType
import uk.co.norviria.pcitsabridge.model.ListDataValueType
import uk.co.norviria.pcitsabridge.model.SourceDataMapping

class BusinessList(val dataStruct: DataStruct = SourceDataMapping.createDataStruct("listOfBusinesses")) : IDataStruct {
    val businessSummaries: List<BusinessSummary> get() {
        // The list sits under a key with the same name as the struct itself. A missing key, or a
        // value that is not a list, gives an empty result instead of an error.
        val businessListValue = this.dataStruct.getDataValue("listOfBusinesses") as? ListDataValueType
        // Each item is hard-cast to DataStructValueType, so a list holding any other kind of value
        // throws ClassCastException. The summary is built on the item's dataStruct property.
        return businessListValue?.value?.map { BusinessSummary((it as DataStructValueType).dataStruct) }
            ?: emptyList()
    }

    /**
     * Plain forwarding from here to the end of the class. None of these members adds checks or
     * renames anything, so their rules are those of DataStruct.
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

/*
 * Wraps a DataStruct, by default one created by SourceDataMapping under the name
 * "FPBSAdjustments", and gives typed read-only views of its content: a zero-adjustments flag, the
 * property-level detail entries as ForeignPropertyElement objects, and a consolidated flag derived
 * from those entries. The views keep no state of their own and are rebuilt from the wrapped struct
 * on every access. All IDataStruct calls are forwarded unchanged to that struct.
 */
package uk.co.norviria.pcitsabridge.data

import SelbeVan.ValueMap
import uk.co.norviria.pcitsabridge.model.AddDataResult
import uk.co.norviria.pcitsabridge.model.BooleanDataValueType
import uk.co.norviria.pcitsabridge.model.DataStruct
import uk.co.norviria.pcitsabridge.model.DataStructValueType
import uk.co.norviria.pcitsabridge.model.IDataStruct
import uk.co.norviria.pcitsabridge.model.IDataValueType
import uk.co.norviria.pcitsabridge.model.ListDataValueType
import uk.co.norviria.pcitsabridge.model.SourceDataMapping

class FPBSAdjustments(val dataStruct: DataStruct = SourceDataMapping.createDataStruct("FPBSAdjustments")) : IDataStruct {
    /**
     * Gives false when the entry is missing or its value is not a BooleanDataValueType.
     */
    val zeroAdjustments: Boolean
        get() = (dataStruct.getDataValue("zeroAdjustments") as? BooleanDataValueType)?.value ?: false


    /**
     * Builds new ForeignPropertyElement wrappers on every access and gives an empty list when the
     * entry is missing or not a list. Each item is cast to DataStructValueType, so a list item of
     * another type throws ClassCastException.
     */
    val propertyLevelDetailList:List<ForeignPropertyElement>
        get() = (dataStruct.getDataValue("propertyLevelDetail") as? ListDataValueType)?.value?.map{ ForeignPropertyElement( (it as DataStructValueType).dataStruct)} ?: emptyList()

    /**
     * True if at least one element has expenses marked consolidated. Elements with null expenses
     * count as not consolidated, and an empty list gives false.
     */
    val isConsolidated:Boolean
        get()= propertyLevelDetailList.any{ it.expenses?.isConsolidated==true }


    //region implement IDataStruct
    override fun hasData() = dataStruct.hasData()
    /**
     * Each member from here on forwards to the wrapped dataStruct, so reads and writes through
     * this object and through dataStruct act on the same data.
     */
    override fun getDataValue(name: String): IDataValueType? = dataStruct.getDataValue(name)
    override fun getStringOrNull(name: String): String? = dataStruct.getStringOrNull(name)
    override fun getStringValue(name: String): String = dataStruct.getStringValue(name)
    override fun getDoubleOrNull(name: String): Double? = dataStruct.getDoubleOrNull(name)
    override fun getDoubleValue(name: String): Double = dataStruct.getDoubleValue(name)
    override fun getBooleanOrNull(name: String): Boolean? = dataStruct.getBooleanOrNull(name)
    override fun getListDataStruct(name: String): List<DataStruct> =
        dataStruct.getListDataStruct(name)
    override fun getDataEntry(name: String): Map.Entry<ValueMap, IDataValueType?>? =
        dataStruct.getDataEntry(name)
    override fun getDataEntries(): Set<Map.Entry<ValueMap, IDataValueType?>> = dataStruct.getDataEntries()
    override fun tryAddStringValue(name: String, newVal: String, cellReference: String, path: String): AddDataResult =
        dataStruct.tryAddStringValue(name, newVal, cellReference, path)
    override fun tryAddDataValue(name: String, newVal: IDataValueType): AddDataResult =
        dataStruct.tryAddDataValue(name, newVal)
    override fun removeDataValue(name: String): Boolean = dataStruct.removeDataValue(name)

    //endregion IDataStruct
}

/*
 * Gives typed read access to an adjustable summary record kept in a generic DataStruct tree, split
 * into five sections: metadata, inputs, adjustable and adjusted summary calculations, and
 * adjustments. Every wrapper class holds one DataStruct, which SourceDataMapping.createDataStruct
 * builds from a dotted schema name unless the caller passes one in. Each wrapper forwards every
 * IDataStruct call to that struct unchanged, so reads and writes through a wrapper act on the
 * struct it wraps. The outer class's section getters look up a child value by name and wrap its
 * inner struct in the matching section type, building a fresh wrapper on every access.
 */
package uk.co.norviria.pcitsabridge.data

import uk.co.norviria.pcitsabridge.model.DataStruct
import uk.co.norviria.pcitsabridge.model.DataStructValueType
import uk.co.norviria.pcitsabridge.model.IDataStruct
import uk.co.norviria.pcitsabridge.model.IDataValueType
import uk.co.norviria.pcitsabridge.model.SourceDataMapping

/**
 * The default struct is created from the top-level name "FPBSAdjustableSummary"; each nested
 * section defaults to "FPBSAdjustableSummary.<section>", so an instance built with no argument
 * starts from the mapping's schema rather than from parsed data.
 */
class FPBSAdjustableSummary(val dataStruct: DataStruct = SourceDataMapping.createDataStruct("FPBSAdjustableSummary")) : IDataStruct {

    /**
     * Wraps the metadata section and adds named string getters on top of the generic IDataStruct
     * lookups.
     */
    class Metadata(val dataStruct: DataStruct = SourceDataMapping.createDataStruct("FPBSAdjustableSummary.metadata")) : IDataStruct {
        /**
         * Each getter calls toString on the stored value and falls back to "" when the name is
         * absent, so a missing field and a field stored as empty text both read as "", and callers
         * cannot tell them apart here.
         */
        val calculationId get() = dataStruct.getDataValue("calculationId")?.toString() ?: ""
        val requestedDateTime get() = dataStruct.getDataValue("requestedDateTime")?.toString() ?: ""
        val adjustedDateTime get() = dataStruct.getDataValue("adjustedDateTime")?.toString() ?: ""
        val nino get() = dataStruct.getDataValue("nino")?.toString() ?: ""
        val taxYear get() = dataStruct.getDataValue("taxYear")?.toString() ?: ""
        val summaryStatus get() = dataStruct.getDataValue("summaryStatus")?.toString() ?: ""

        /**
         * All IDataStruct members below delegate one-to-one to dataStruct, so this wrapper adds no
         * validation or caching of its own.
         */
        override fun hasData() = dataStruct.hasData()
        override fun getDataValue(name: String) = dataStruct.getDataValue(name)
        override fun getStringOrNull(name: String) = dataStruct.getStringOrNull(name)
        override fun getStringValue(name: String) = dataStruct.getStringValue(name)
        override fun getDoubleOrNull(name: String) = dataStruct.getDoubleOrNull(name)
        override fun getDoubleValue(name: String) = dataStruct.getDoubleValue(name)
        override fun getBooleanOrNull(name: String) = dataStruct.getBooleanOrNull(name)
        override fun getListDataStruct(name: String) = dataStruct.getListDataStruct(name)
        override fun getDataEntry(name: String) = dataStruct.getDataEntry(name)
        override fun getDataEntries() = dataStruct.getDataEntries()
        /**
         * cellReference and path go through untouched; whatever the underlying struct records for
         * them is decided in DataStruct, not here.
         */
        override fun tryAddStringValue(name: String, newVal: String, cellReference: String, path: String) = dataStruct.tryAddStringValue(name, newVal, cellReference, path)
        override fun tryAddDataValue(name: String, newVal: IDataValueType) = dataStruct.tryAddDataValue(name, newVal)
        override fun removeDataValue(name: String) = dataStruct.removeDataValue(name)
    }

    /**
     * Wraps the inputs section. Its three getters follow the same rule as the metadata getters:
     * toString of the value, or "" when the name is missing.
     */
    class Inputs(val dataStruct: DataStruct = SourceDataMapping.createDataStruct("FPBSAdjustableSummary.inputs")) : IDataStruct {
        val businessId get() = dataStruct.getDataValue("businessId")?.toString() ?: ""
        val typeOfBusiness get() = dataStruct.getDataValue("typeOfBusiness")?.toString() ?: ""
        val businessName get() = dataStruct.getDataValue("businessName")?.toString() ?: ""

        override fun hasData() = dataStruct.hasData()
        override fun getDataValue(name: String) = dataStruct.getDataValue(name)
        override fun getStringOrNull(name: String) = dataStruct.getStringOrNull(name)
        override fun getStringValue(name: String) = dataStruct.getStringValue(name)
        override fun getDoubleOrNull(name: String) = dataStruct.getDoubleOrNull(name)
        override fun getDoubleValue(name: String) = dataStruct.getDoubleValue(name)
        override fun getBooleanOrNull(name: String) = dataStruct.getBooleanOrNull(name)
        override fun getListDataStruct(name: String) = dataStruct.getListDataStruct(name)
        override fun getDataEntry(name: String) = dataStruct.getDataEntry(name)
        override fun getDataEntries() = dataStruct.getDataEntries()
        override fun tryAddStringValue(name: String, newVal: String, cellReference: String, path: String) = dataStruct.tryAddStringValue(name, newVal, cellReference, path)
        override fun tryAddDataValue(name: String, newVal: IDataValueType) = dataStruct.tryAddDataValue(name, newVal)
        override fun removeDataValue(name: String) = dataStruct.removeDataValue(name)
    }

    /**
     * Has no named getters, so its fields can only be read through the generic accessors such as
     * getDoubleOrNull or getDataValue with the field name.
     */
    class AdjustableSummaryCalculation(val dataStruct: DataStruct = SourceDataMapping.createDataStruct("FPBSAdjustableSummary.adjustableSummaryCalculation")) : IDataStruct {
        override fun hasData() = dataStruct.hasData()
        override fun getDataValue(name: String) = dataStruct.getDataValue(name)
        override fun getStringOrNull(name: String) = dataStruct.getStringOrNull(name)
        override fun getStringValue(name: String) = dataStruct.getStringValue(name)
        override fun getDoubleOrNull(name: String) = dataStruct.getDoubleOrNull(name)
        override fun getDoubleValue(name: String) = dataStruct.getDoubleValue(name)
        override fun getBooleanOrNull(name: String) = dataStruct.getBooleanOrNull(name)
        override fun getListDataStruct(name: String) = dataStruct.getListDataStruct(name)
        override fun getDataEntry(name: String) = dataStruct.getDataEntry(name)
        override fun getDataEntries() = dataStruct.getDataEntries()
        override fun tryAddStringValue(name: String, newVal: String, cellReference: String, path: String) = dataStruct.tryAddStringValue(name, newVal, cellReference, path)
        override fun tryAddDataValue(name: String, newVal: IDataValueType) = dataStruct.tryAddDataValue(name, newVal)
        override fun removeDataValue(name: String) = dataStruct.removeDataValue(name)
    }

    /**
     * Same shape as AdjustableSummaryCalculation, but defaults to the "adjustedSummaryCalculation"
     * schema name, so the two sections stay separate even though their code matches.
     */
    class AdjustedSummaryCalculation(val dataStruct: DataStruct = SourceDataMapping.createDataStruct("FPBSAdjustableSummary.adjustedSummaryCalculation")) : IDataStruct {
        override fun hasData() = dataStruct.hasData()
        override fun getDataValue(name: String) = dataStruct.getDataValue(name)
        override fun getStringOrNull(name: String) = dataStruct.getStringOrNull(name)
        override fun getStringValue(name: String) = dataStruct.getStringValue(name)
        override fun getDoubleOrNull(name: String) = dataStruct.getDoubleOrNull(name)
        override fun getDoubleValue(name: String) = dataStruct.getDoubleValue(name)
        override fun getBooleanOrNull(name: String) = dataStruct.getBooleanOrNull(name)
        override fun getListDataStruct(name: String) = dataStruct.getListDataStruct(name)
        override fun getDataEntry(name: String) = dataStruct.getDataEntry(name)
        override fun getDataEntries() = dataStruct.getDataEntries()
        override fun tryAddStringValue(name: String, newVal: String, cellReference: String, path: String) = dataStruct.tryAddStringValue(name, newVal, cellReference, path)
        override fun tryAddDataValue(name: String, newVal: IDataValueType) = dataStruct.tryAddDataValue(name, newVal)
        override fun removeDataValue(name: String) = dataStruct.removeDataValue(name)
    }

    /**
     * Returns null when "metadata" is absent or holds something other than a DataStructValueType,
     * because the safe cast gives null. The getter has no backing field, so each read wraps
     * whatever struct is stored at that moment, and two reads give two different wrappers over the
     * same data.
     */
    val metadata get() = (dataStruct.getDataValue("metadata") as? DataStructValueType)?.value?.let { Metadata(it) }
    val inputs get() = (dataStruct.getDataValue("inputs") as? DataStructValueType)?.value?.let { Inputs(it) }
    val adjustableSummaryCalculation get() = (dataStruct.getDataValue("adjustableSummaryCalculation") as? DataStructValueType)?.value?.let { AdjustableSummaryCalculation(it) }
    /**
     * Unlike the other sections, adjustments is wrapped in FPBSAdjustments rather than in a class
     * nested here, but it uses the same null rules for a missing or wrongly typed value.
     */
    val adjustments get() = (dataStruct.getDataValue("adjustments") as? DataStructValueType)?.value?.let { FPBSAdjustments(it) }
    val adjustedSummaryCalculation get() = (dataStruct.getDataValue("adjustedSummaryCalculation") as? DataStructValueType)?.value?.let { AdjustedSummaryCalculation(it) }

    /**
     * Calls on the outer object act on the top-level struct only. For example,
     * getDataValue("nino") here looks for "nino" directly under the root, not inside metadata, so
     * a section field has to be read through its section getter.
     */
    override fun hasData() = dataStruct.hasData()
    override fun getDataValue(name: String) = dataStruct.getDataValue(name)
    override fun getStringOrNull(name: String) = dataStruct.getStringOrNull(name)
    override fun getStringValue(name: String) = dataStruct.getStringValue(name)
    override fun getDoubleOrNull(name: String) = dataStruct.getDoubleOrNull(name)
    override fun getDoubleValue(name: String) = dataStruct.getDoubleValue(name)
    override fun getBooleanOrNull(name: String) = dataStruct.getBooleanOrNull(name)
    override fun getListDataStruct(name: String) = dataStruct.getListDataStruct(name)
    override fun getDataEntry(name: String) = dataStruct.getDataEntry(name)
    override fun getDataEntries() = dataStruct.getDataEntries()
    /**
     * Adds go into the top-level struct. Adding a name that a section getter reads, such as
     * "inputs", changes what that getter returns only if the new value is a DataStructValueType.
     */
    override fun tryAddStringValue(name: String, newVal: String, cellReference: String, path: String) = dataStruct.tryAddStringValue(name, newVal, cellReference, path)
    override fun tryAddDataValue(name: String, newVal: IDataValueType) = dataStruct.tryAddDataValue(name, newVal)
    /**
     * Removing "metadata", "inputs" or another section name here makes the matching section getter
     * return null from then on, because each getter looks the value up again on every read.
     */
    override fun removeDataValue(name: String) = dataStruct.removeDataValue(name)
}

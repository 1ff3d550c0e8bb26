/*
 * Presents a generic DataStruct as a typed, read-mostly view with named sections. Each section
 * getter looks up a child entry, keeps it only if it is a DataStructValueType, and wraps its inner
 * struct in a small nested view class. Every view holds only a reference to its struct and reads
 * it again on each access, so anything written through tryAdd or remove calls shows up on the next
 * read. Every IDataStruct member is passed straight to the wrapped struct, and no call order is
 * required.
 */
package uk.co.norviria.pcitsabridge.data

import uk.co.norviria.pcitsabridge.model.DataStruct
import uk.co.norviria.pcitsabridge.model.DataStructValueType
import uk.co.norviria.pcitsabridge.model.IDataStruct
import uk.co.norviria.pcitsabridge.model.IDataValueType
import uk.co.norviria.pcitsabridge.model.SourceDataMapping

/**
 * The default argument builds a fresh struct from SourceDataMapping under the key
 * "UKPBSAdjustableSummary". Passing an existing struct makes this object a view over that struct
 * and not a copy of it.
 */
class UKPBSAdjustableSummary (
    dataStruct: DataStruct = SourceDataMapping.createDataStruct("UKPBSAdjustableSummary")
): IDataStruct {
    /**
     * This is the only backing store. The section getters and every forwarded member use it, so
     * two wrappers built over the same struct see each other's changes.
     */
    val dataStruct: DataStruct = dataStruct

    /**
     * When built through the parent's metadata getter, this wraps the existing child struct. Built
     * on its own, it gets a new struct created under the key "UKPBSAdjustableSummary.metadata".
     */
    class Metadata (
        dataStruct: DataStruct = SourceDataMapping.createDataStruct("UKPBSAdjustableSummary.metadata")
    ): IDataStruct {

        val dataStruct: DataStruct

        /**
         * The parameter is assigned once, and because the property is a val the view can never be
         * pointed at another struct.
         */
        init {
            this.dataStruct = dataStruct
        }

        /**
         * Each of these getters reads its key and returns whatever that value's toString gives, or
         * "" when getDataValue returns null. This means a missing key and an empty value look the
         * same here, and callers who need to tell them apart must use getDataValue directly.
         */
        val calculationId: String
            get() = dataStruct.getDataValue("calculationId")?.toString() ?: ""
        val requestedDateTime: String
            get() = dataStruct.getDataValue("requestedDateTime")?.toString() ?: ""
        val adjustedDateTime: String
            get() = dataStruct.getDataValue("adjustedDateTime")?.toString() ?: ""
        val nino: String
            get() = dataStruct.getDataValue("nino")?.toString() ?: ""
        val taxYear: String
            get() = dataStruct.getDataValue("taxYear")?.toString() ?: ""
        val summaryStatus: String
            get() = dataStruct.getDataValue("summaryStatus")?.toString() ?: ""

        /**
         * This and the members below delegate unchanged, so their results on unknown names come
         * entirely from DataStruct.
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
         * The cellReference and path arguments are passed through untouched, and the return type
         * is inferred from DataStruct's own method.
         */
        override fun tryAddStringValue(name: String, newVal: String, cellReference: String, path: String)
            = dataStruct.tryAddStringValue(name, newVal, cellReference, path)
        override fun tryAddDataValue(name: String, newVal: IDataValueType) = dataStruct.tryAddDataValue(name, newVal)
        override fun removeDataValue(name: String) = dataStruct.removeDataValue(name)
    }

    /**
     * This has the same shape as Metadata, but its standalone struct is created under
     * "UKPBSAdjustableSummary.inputs".
     */
    class Inputs (
        dataStruct: DataStruct = SourceDataMapping.createDataStruct("UKPBSAdjustableSummary.inputs")
    ): IDataStruct {
        val dataStruct: DataStruct
        init {
            this.dataStruct = dataStruct
        }

        /**
         * As in Metadata, a missing or null entry comes back as "" and never as null.
         */
        val businessId: String
            get() = dataStruct.getDataValue("businessId")?.toString() ?: ""
        val typeOfBusiness: String
            get() = dataStruct.getDataValue("typeOfBusiness")?.toString() ?: ""
        val businessName: String
            get() = dataStruct.getDataValue("businessName")?.toString() ?: ""

        /**
         * This delegation block is the same as Metadata's, so any change to IDataStruct must be
         * repeated in every nested view.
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
        override fun tryAddStringValue(name: String, newVal: String, cellReference: String, path: String)
                = dataStruct.tryAddStringValue(name, newVal, cellReference, path)
        override fun tryAddDataValue(name: String, newVal: IDataValueType) = dataStruct.tryAddDataValue(name, newVal)
        override fun removeDataValue(name: String) = dataStruct.removeDataValue(name)
    }

    /**
     * The standalone struct is created under
     * "UKPBSAdjustableSummary.adjustableSummaryCalculation". Apart from isConsolidated, values are
     * read by name through the generic getters.
     */
    class AdjustableSummaryCalculation (
        dataStruct: DataStruct = SourceDataMapping.createDataStruct("UKPBSAdjustableSummary.adjustableSummaryCalculation")
    ): IDataStruct {
        val dataStruct: DataStruct
        init {
            this.dataStruct = dataStruct
        }

        /**
         * This is true whenever getDoubleOrNull returns a number for "consolidatedExpenses",
         * including 0.0, because only null makes it false. For example, a struct holding
         * consolidatedExpenses = 0.0 gives true, while one without the entry gives false.
         */
        val isConsolidated: Boolean
            get() = dataStruct.getDoubleOrNull("consolidatedExpenses") != null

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
        override fun tryAddStringValue(name: String, newVal: String, cellReference: String, path: String)
                = dataStruct.tryAddStringValue(name, newVal, cellReference, path)
        override fun tryAddDataValue(name: String, newVal: IDataValueType) = dataStruct.tryAddDataValue(name, newVal)
        override fun removeDataValue(name: String) = dataStruct.removeDataValue(name)
    }

    /**
     * This view has no typed properties, so callers read its values by name through the forwarded
     * getters such as getDoubleOrNull.
     */
    class AdjustedSummaryCalculation (
        dataStruct: DataStruct = SourceDataMapping.createDataStruct("UKPBSAdjustableSummary.adjustedSummaryCalculation")
    ): IDataStruct {
        val dataStruct: DataStruct
        init {
            this.dataStruct = dataStruct
        }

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
        override fun tryAddStringValue(name: String, newVal: String, cellReference: String, path: String)
                = dataStruct.tryAddStringValue(name, newVal, cellReference, path)
        override fun tryAddDataValue(name: String, newVal: IDataValueType) = dataStruct.tryAddDataValue(name, newVal)
        override fun removeDataValue(name: String) = dataStruct.removeDataValue(name)
    }

    /**
     * The getter yields null when "metadata" is absent, holds some other value type, or has a null
     * inner value. Otherwise it builds a new Metadata on every access, and each one wraps the same
     * child struct.
     */
    val metadata: Metadata?
        get() {
            return (dataStruct.getDataValue("metadata") as? DataStructValueType)?.value?.let {
                Metadata(it)
            }
        }
    /**
     * This follows the same lookup, safe-cast and wrap path, applied to the "inputs" entry.
     */
    val inputs: Inputs?
        get() {
            return (dataStruct.getDataValue("inputs") as? DataStructValueType)?.value?.let {
                Inputs(it)
            }
        }
    /**
     * This follows the same lookup path. Any check such as isConsolidated on the result needs a
     * null guard, because the section itself may be missing.
     */
    val adjustableSummaryCalculation: AdjustableSummaryCalculation?
        get() {
            return (dataStruct.getDataValue("adjustableSummaryCalculation") as? DataStructValueType)?.value?.let {
                AdjustableSummaryCalculation(it)
            }
        }
    /**
     * This uses the same pattern, but wraps the child in UKPBSAdjustments, which is defined
     * elsewhere.
     */
    val adjustments: UKPBSAdjustments?
        get() {
            return (dataStruct.getDataValue("adjustments") as? DataStructValueType)?.value?.let {
                UKPBSAdjustments(it)
            }
        }
    /**
     * This returns null in the same cases as the other section getters, so a summary without this
     * entry still reads without error.
     */
    val adjustedSummaryCalculation: AdjustedSummaryCalculation?
        get() {
            return (dataStruct.getDataValue("adjustedSummaryCalculation") as? DataStructValueType)?.value?.let {
                AdjustedSummaryCalculation(it)
            }
        }

    /**
     * Whether data is present is decided only by the wrapped struct, not by whether any section
     * getter would return non-null.
     */
    override fun hasData(): Boolean {
        return this.dataStruct.hasData()
    }

    override fun getDataValue(name: String): IDataValueType? {
        return this.dataStruct.getDataValue(name)
    }

    /**
     * This and the following members forward unchanged, so writing through this object changes the
     * same struct that the section views read.
     */
    override fun getStringOrNull(name: String) = dataStruct.getStringOrNull(name)
    override fun getStringValue(name: String) = dataStruct.getStringValue(name)
    override fun getDoubleOrNull(name: String) = dataStruct.getDoubleOrNull(name)
    override fun getDoubleValue(name: String) = dataStruct.getDoubleValue(name)
    override fun getBooleanOrNull(name: String) = dataStruct.getBooleanOrNull(name)
    override fun getListDataStruct(name: String) = dataStruct.getListDataStruct(name)
    override fun getDataEntry(name: String) = dataStruct.getDataEntry(name)
    override fun getDataEntries() = dataStruct.getDataEntries()
    override fun tryAddStringValue(name: String, newVal: String, cellReference: String, path: String)
        = dataStruct.tryAddStringValue(name, newVal, cellReference, path)
    /**
     * A value added here under a section name such as "inputs" becomes visible through that
     * section getter only if it is a DataStructValueType.
     */
    override fun tryAddDataValue(name: String, newVal: IDataValueType) = dataStruct.tryAddDataValue(name, newVal)
    override fun removeDataValue(name: String) = dataStruct.removeDataValue(name)
}

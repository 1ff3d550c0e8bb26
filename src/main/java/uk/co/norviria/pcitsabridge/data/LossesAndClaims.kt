/*
 * Gives typed, read-only access to a loss-and-claims record that is held in a DataStruct, and lets
 * callers write to it. Each class here implements IDataStruct by forwarding its overridden methods
 * to the DataStruct it wraps, and adds getters that look up fixed field names. Nested sections are
 * reached by reading a field, casting it to DataStructValueType and wrapping its value in a new
 * view; a missing or differently typed field gives null. The views keep no state of their own, so
 * a write through any view lands in the shared underlying struct and every other view on it sees
 * the change.
 */
package uk.co.norviria.pcitsabridge.data

import SelbeVan.ValueMap

import uk.co.norviria.pcitsabridge.model.AddDataResult
import uk.co.norviria.pcitsabridge.model.DataStruct
import uk.co.norviria.pcitsabridge.model.DataStructValueType
import uk.co.norviria.pcitsabridge.model.IDataStruct
import uk.co.norviria.pcitsabridge.model.IDataValueType
import uk.co.norviria.pcitsabridge.model.SourceDataMapping
import uk.co.norviria.util.PeriodUtil

/**
 * Kotlin evaluates the default argument on each construction that omits it, so a no-argument
 * LossesAndClaims() calls SourceDataMapping.createDataStruct("LossesAndClaims") at that moment
 * rather than sharing a struct built once.
 */
class LossesAndClaims(val dataStruct: DataStruct = SourceDataMapping.createDataStruct("LossesAndClaims")):
    IDataStruct {


    /**
     * A view over the struct stored under "claims". Its four sections (carry back, carry sideways,
     * preference order and carry forward) are each read on demand from that struct.
     */
    class Claims(val dataStruct: DataStruct):
        IDataStruct {
        /**
         * Three nullable amounts read from the struct stored under the claims struct's "carryBack"
         * field.
         */
        class CarryBack(val dataStruct: DataStruct):
            IDataStruct {
            /**
             * These getters call this class's own getDoubleOrNull, so they read the wrapped
             * carry-back struct and never the parent claims struct.
             */
            val previousYearGeneralIncome:Double?
                get() = getDoubleOrNull("previousYearGeneralIncome")
            val earlyYearLosses:Double?
                get() = getDoubleOrNull("earlyYearLosses")
            val terminalLosses:Double?
                get() = getDoubleOrNull("terminalLosses")

            /**
             * This override and every one after it in this class pass the call to dataStruct
             * unchanged; the class adds nothing beyond the three named getters above.
             */
            override fun hasData(): Boolean {
                return dataStruct.hasData()
            }

            override fun getDataValue(name: String): IDataValueType? {
                return dataStruct.getDataValue(name)
            }

            override fun getStringOrNull(name: String): String? {
                return dataStruct.getStringOrNull(name)
            }

            override fun getStringValue(name: String): String {
                return dataStruct.getStringValue(name)
            }

            override fun getDoubleOrNull(name: String): Double? {
                return dataStruct.getDoubleOrNull(name)
            }

            override fun getDoubleValue(name: String): Double {
                return dataStruct.getDoubleValue(name)
            }

            override fun getBooleanOrNull(name: String): Boolean? {
                return dataStruct.getBooleanOrNull(name)
            }

            override fun getListDataStruct(name: String): List<DataStruct> {
                return dataStruct.getListDataStruct(name)
            }

            /**
             * The entry's key is a ValueMap rather than the plain name string, so callers that
             * need the mapping metadata come here instead of using getDataValue.
             */
            override fun getDataEntry(name: String): Map.Entry<ValueMap, IDataValueType?>? {
                return dataStruct.getDataEntry(name)
            }

            /**
             * Returns the wrapped struct's own entry set as given, with no filtering or copying in
             * this class.
             */
            override fun getDataEntries(): Set<Map.Entry<ValueMap, IDataValueType?>> {
                return dataStruct.getDataEntries()
            }

            /**
             * cellReference and path are not checked or changed here; whatever the caller supplies
             * goes straight to DataStruct.tryAddStringValue, which decides the AddDataResult.
             */
            override fun tryAddStringValue(
                name: String,
                newVal: String,
                cellReference: String,
                path: String
            ): AddDataResult {
                return dataStruct.tryAddStringValue(name, newVal, cellReference, path)
            }

            /**
             * Unlike tryAddStringValue, this takes an already typed value and carries no cell or
             * path information.
             */
            override fun tryAddDataValue(
                name: String,
                newVal: IDataValueType
            ): AddDataResult {
                return dataStruct.tryAddDataValue(name, newVal)
            }

            /**
             * Removal acts on the wrapped struct, so a parent view that later reads the same
             * section sees the field gone.
             */
            override fun removeDataValue(name: String): Boolean {
                return dataStruct.removeDataValue(name)
            }
        }
        /**
         * A view over the claims struct's "carrySideways" section, which has a single named
         * amount.
         */
        class CarrySideways(val dataStruct: DataStruct):
            IDataStruct {
            /**
             * Nullable like the carry-back getters, because it goes through getDoubleOrNull rather
             * than getDoubleValue.
             */
            val currentYearGeneralIncome:Double?
                get() = getDoubleOrNull("currentYearGeneralIncome")

            override fun hasData(): Boolean {
                return dataStruct.hasData()
            }

            override fun getDataValue(name: String): IDataValueType? {
                return dataStruct.getDataValue(name)
            }

            override fun getStringOrNull(name: String): String? {
                return dataStruct.getStringOrNull(name)
            }

            override fun getStringValue(name: String): String {
                return dataStruct.getStringValue(name)
            }

            override fun getDoubleOrNull(name: String): Double? {
                return dataStruct.getDoubleOrNull(name)
            }

            override fun getDoubleValue(name: String): Double {
                return dataStruct.getDoubleValue(name)
            }

            override fun getBooleanOrNull(name: String): Boolean? {
                return dataStruct.getBooleanOrNull(name)
            }

            override fun getListDataStruct(name: String): List<DataStruct> {
                return dataStruct.getListDataStruct(name)
            }

            override fun getDataEntry(name: String): Map.Entry<ValueMap, IDataValueType?>? {
                return dataStruct.getDataEntry(name)
            }

            override fun getDataEntries(): Set<Map.Entry<ValueMap, IDataValueType?>> {
                return dataStruct.getDataEntries()
            }

            override fun tryAddStringValue(
                name: String,
                newVal: String,
                cellReference: String,
                path: String
            ): AddDataResult {
                return dataStruct.tryAddStringValue(name, newVal, cellReference, path)
            }

            override fun tryAddDataValue(
                name: String,
                newVal: IDataValueType
            ): AddDataResult {
                return dataStruct.tryAddDataValue(name, newVal)
            }

            override fun removeDataValue(name: String): Boolean {
                return dataStruct.removeDataValue(name)
            }
        }
        /**
         * A view over the "preferenceOrder" section. Its one getter returns a non-null String,
         * unlike the nullable amount getters on the sibling views.
         */
        class PreferenceOrder(val dataStruct: DataStruct):
            IDataStruct {
            /**
             * This uses getStringValue, so what a caller gets for an absent "applyFirst" field
             * depends entirely on DataStruct.getStringValue; use getStringOrNull("applyFirst")
             * when absence must be detected.
             */
            val applyFirst:String
                get() = getStringValue("applyFirst")

            override fun hasData(): Boolean {
                return dataStruct.hasData()
            }

            override fun getDataValue(name: String): IDataValueType? {
                return dataStruct.getDataValue(name)
            }

            override fun getStringOrNull(name: String): String? {
                return dataStruct.getStringOrNull(name)
            }

            override fun getStringValue(name: String): String {
                return dataStruct.getStringValue(name)
            }

            override fun getDoubleOrNull(name: String): Double? {
                return dataStruct.getDoubleOrNull(name)
            }

            override fun getDoubleValue(name: String): Double {
                return dataStruct.getDoubleValue(name)
            }

            override fun getBooleanOrNull(name: String): Boolean? {
                return dataStruct.getBooleanOrNull(name)
            }

            override fun getListDataStruct(name: String): List<DataStruct> {
                return dataStruct.getListDataStruct(name)
            }

            override fun getDataEntry(name: String): Map.Entry<ValueMap, IDataValueType?>? {
                return dataStruct.getDataEntry(name)
            }

            override fun getDataEntries(): Set<Map.Entry<ValueMap, IDataValueType?>> {
                return dataStruct.getDataEntries()
            }

            override fun tryAddStringValue(
                name: String,
                newVal: String,
                cellReference: String,
                path: String
            ): AddDataResult {
                return dataStruct.tryAddStringValue(name, newVal, cellReference, path)
            }

            override fun tryAddDataValue(
                name: String,
                newVal: IDataValueType
            ): AddDataResult {
                return dataStruct.tryAddDataValue(name, newVal)
            }

            override fun removeDataValue(name: String): Boolean {
                return dataStruct.removeDataValue(name)
            }
        }
        /**
         * A view over the "carryForward" section, holding this year's losses and earlier years'
         * losses as separate nullable amounts.
         */
        class CarryForward(val dataStruct: DataStruct):
            IDataStruct {
            val currentYearLosses:Double?
                get() = getDoubleOrNull("currentYearLosses")
            /**
             * The key is "previousYearsLosses", plural "Years", which differs from the carry-back
             * key "previousYearGeneralIncome"; a data mapping must use these exact spellings or
             * the getter finds nothing.
             */
            val previousYearsLosses:Double?
                get() = getDoubleOrNull("previousYearsLosses")

            override fun hasData(): Boolean {
                return dataStruct.hasData()
            }

            override fun getDataValue(name: String): IDataValueType? {
                return dataStruct.getDataValue(name)
            }

            override fun getStringOrNull(name: String): String? {
                return dataStruct.getStringOrNull(name)
            }

            override fun getStringValue(name: String): String {
                return dataStruct.getStringValue(name)
            }

            override fun getDoubleOrNull(name: String): Double? {
                return dataStruct.getDoubleOrNull(name)
            }

            override fun getDoubleValue(name: String): Double {
                return dataStruct.getDoubleValue(name)
            }

            override fun getBooleanOrNull(name: String): Boolean? {
                return dataStruct.getBooleanOrNull(name)
            }

            override fun getListDataStruct(name: String): List<DataStruct> {
                return dataStruct.getListDataStruct(name)
            }

            override fun getDataEntry(name: String): Map.Entry<ValueMap, IDataValueType?>? {
                return dataStruct.getDataEntry(name)
            }

            override fun getDataEntries(): Set<Map.Entry<ValueMap, IDataValueType?>> {
                return dataStruct.getDataEntries()
            }

            override fun tryAddStringValue(
                name: String,
                newVal: String,
                cellReference: String,
                path: String
            ): AddDataResult {
                return dataStruct.tryAddStringValue(name, newVal, cellReference, path)
            }

            override fun tryAddDataValue(
                name: String,
                newVal: IDataValueType
            ): AddDataResult {
                return dataStruct.tryAddDataValue(name, newVal)
            }

            override fun removeDataValue(name: String): Boolean {
                return dataStruct.removeDataValue(name)
            }
        }

        /**
         * A two-stage null check: as? gives null when the field is absent or holds some other
         * value type, and value?.let gives null when the section holds no struct. For example, a
         * "carryBack" field holding a plain string yields null here rather than throwing.
         */
        val carryBack: CarryBack?
            get() {
                val carryBack = dataStruct.getDataValue("carryBack") as? DataStructValueType
                return carryBack?.value?.let { CarryBack(dataStruct = it) }
            }

        /**
         * Each read builds a new wrapper, and these classes do not override equals, so two reads
         * of carrySideways are different objects that share the same underlying struct.
         */
        val carrySideways: CarrySideways?
            get() {
                val carrySideways = dataStruct.getDataValue("carrySideways") as? DataStructValueType
                return carrySideways?.value?.let { CarrySideways(dataStruct = it) }
            }

        /**
         * Same lookup pattern as carryBack; a null result means the section is missing or of the
         * wrong type, not that it is empty.
         */
        val preferenceOrder: PreferenceOrder?
            get() {
                val preferenceOrder = dataStruct.getDataValue("preferenceOrder") as? DataStructValueType
                return preferenceOrder?.value?.let { PreferenceOrder(dataStruct = it) }
            }

        /**
         * A non-null CarryForward can still have no fields set; call hasData on it to tell an
         * empty section from a filled one.
         */
        val carryForward: CarryForward?
            get() {
                val carryForward = dataStruct.getDataValue("carryForward") as? DataStructValueType
                return carryForward?.value?.let { CarryForward(dataStruct = it) }
            }

        /**
         * This reports on the claims struct only; it does not look at the parent LossesAndClaims
         * struct or at the losses section.
         */
        override fun hasData(): Boolean {
            return dataStruct.hasData()
        }

        override fun getDataValue(name: String): IDataValueType? {
            return dataStruct.getDataValue(name)
        }

        override fun getStringOrNull(name: String): String? {
            return dataStruct.getStringOrNull(name)
        }

        override fun getStringValue(name: String): String {
            return dataStruct.getStringValue(name)
        }

        override fun getDoubleOrNull(name: String): Double? {
            return dataStruct.getDoubleOrNull(name)
        }

        override fun getDoubleValue(name: String): Double {
            return dataStruct.getDoubleValue(name)
        }

        override fun getBooleanOrNull(name: String): Boolean? {
            return dataStruct.getBooleanOrNull(name)
        }

        override fun getListDataStruct(name: String): List<DataStruct> {
            return dataStruct.getListDataStruct(name)
        }

        /**
         * As in the nested views, this and the remaining overrides forward to the claims struct
         * without change.
         */
        override fun getDataEntry(name: String): Map.Entry<ValueMap, IDataValueType?>? {
            return dataStruct.getDataEntry(name)
        }

        override fun getDataEntries(): Set<Map.Entry<ValueMap, IDataValueType?>> {
            return dataStruct.getDataEntries()
        }

        /**
         * A value written here goes into the claims struct itself, not into one of its four
         * sections; to write into a section, go through that section's view.
         */
        override fun tryAddStringValue(
            name: String,
            newVal: String,
            cellReference: String,
            path: String
        ): AddDataResult {
            return dataStruct.tryAddStringValue(name, newVal, cellReference, path)
        }

        override fun tryAddDataValue(
            name: String,
            newVal: IDataValueType
        ): AddDataResult {
            return dataStruct.tryAddDataValue(name, newVal)
        }

        /**
         * Removing "carryBack" (or another section name) here makes the matching getter above
         * return null from then on.
         */
        override fun removeDataValue(name: String): Boolean {
            return dataStruct.removeDataValue(name)
        }


    }
    /**
     * A view over the top-level "losses" section, which has one named amount for losses brought
     * forward.
     */
    class Losses(val dataStruct: DataStruct):
        IDataStruct {
        /**
         * Reads the losses struct through getDoubleOrNull, so a missing amount comes back as null
         * rather than as a default number.
         */
        val broughtForwardLosses:Double?
            get() = getDoubleOrNull("broughtForwardLosses")

        override fun hasData(): Boolean {
            return dataStruct.hasData()
        }

        override fun getDataValue(name: String): IDataValueType? {
            return dataStruct.getDataValue(name)
        }

        override fun getStringOrNull(name: String): String? {
            return dataStruct.getStringOrNull(name)
        }

        override fun getStringValue(name: String): String {
            return dataStruct.getStringValue(name)
        }

        override fun getDoubleOrNull(name: String): Double? {
            return dataStruct.getDoubleOrNull(name)
        }

        override fun getDoubleValue(name: String): Double {
            return dataStruct.getDoubleValue(name)
        }

        override fun getBooleanOrNull(name: String): Boolean? {
            return dataStruct.getBooleanOrNull(name)
        }

        override fun getListDataStruct(name: String): List<DataStruct> {
            return dataStruct.getListDataStruct(name)
        }

        override fun getDataEntry(name: String): Map.Entry<ValueMap, IDataValueType?>? {
            return dataStruct.getDataEntry(name)
        }

        override fun getDataEntries(): Set<Map.Entry<ValueMap, IDataValueType?>> {
            return dataStruct.getDataEntries()
        }

        override fun tryAddStringValue(
            name: String,
            newVal: String,
            cellReference: String,
            path: String
        ): AddDataResult {
            return dataStruct.tryAddStringValue(name, newVal, cellReference, path)
        }

        override fun tryAddDataValue(
            name: String,
            newVal: IDataValueType
        ): AddDataResult {
            return dataStruct.tryAddDataValue(name, newVal)
        }

        override fun removeDataValue(name: String): Boolean {
            return dataStruct.removeDataValue(name)
        }
    }

    /**
     * Built from the top-level struct's "claims" field with the same cast-and-wrap pattern as the
     * claims sections; a new Claims view is built on every read.
     */
    val claims: Claims?
        get() {
            val claims = dataStruct.getDataValue("claims") as? DataStructValueType
            return claims?.value?.let { Claims(dataStruct = it) }
        }

    /**
     * Returns null when "losses" is absent or is not a DataStructValueType, so callers must handle
     * null before reading broughtForwardLosses.
     */
    val losses: Losses?
        get() {
            val losses = dataStruct.getDataValue("losses") as? DataStructValueType
            return losses?.value?.let { Losses(dataStruct = it) }
        }

    /**
     * Only the top-level class exposes this; it is not part of the IDataStruct overrides, and the
     * nested views do not offer it. The nullable String comes straight from
     * DataStruct.validityCheck.
     */
    fun validityCheck(): String? = dataStruct.validityCheck()

    /**
     * True or false here reflects the whole top-level struct as DataStruct.hasData judges it,
     * which may differ from the nested views' results on their sections.
     */
    override fun hasData(): Boolean {
        return dataStruct.hasData()
    }

    override fun getDataValue(name: String): IDataValueType? {
        return dataStruct.getDataValue(name)
    }

    override fun getStringOrNull(name: String): String? {
        return dataStruct.getStringOrNull(name)
    }

    override fun getStringValue(name: String): String {
        return dataStruct.getStringValue(name)
    }

    override fun getDoubleOrNull(name: String): Double? {
        return dataStruct.getDoubleOrNull(name)
    }

    override fun getDoubleValue(name: String): Double {
        return dataStruct.getDoubleValue(name)
    }

    override fun getBooleanOrNull(name: String): Boolean? {
        return dataStruct.getBooleanOrNull(name)
    }

    override fun getListDataStruct(name: String): List<DataStruct> {
        return dataStruct.getListDataStruct(name)
    }

    override fun getDataEntry(name: String): Map.Entry<ValueMap, IDataValueType?>? {
        return dataStruct.getDataEntry(name)
    }

    override fun getDataEntries(): Set<Map.Entry<ValueMap, IDataValueType?>> {
        return dataStruct.getDataEntries()
    }

    /**
     * Writes made here go to the top-level struct; for example, setting "submittedOn" here changes
     * what submittedOn and submittedOnTimeDate return on their next read.
     */
    override fun tryAddStringValue(
        name: String,
        newVal: String,
        cellReference: String,
        path: String
    ): AddDataResult {
        return dataStruct.tryAddStringValue(name, newVal, cellReference, path)
    }

    override fun tryAddDataValue(
        name: String,
        newVal: IDataValueType
    ): AddDataResult {
        return dataStruct.tryAddDataValue(name, newVal)
    }

    /**
     * Removing "claims" or "losses" here makes the matching property above return null.
     */
    override fun removeDataValue(name: String): Boolean {
        return dataStruct.removeDataValue(name)
    }

    /**
     * This is non-null, so submittedOnTimeDate relies on it; its value for an absent field comes
     * from DataStruct.getStringValue.
     */
    val submittedOn:String
        get() = getStringValue("submittedOn")

    /**
     * Only an exactly empty string gives "undeclared", and any other text goes to
     * PeriodUtil.datetime. For example, "" gives "undeclared", while "   " is not empty and is
     * passed on to PeriodUtil.datetime.
     */
    val submittedOnTimeDate: String
        get() = submittedOn.let { if (it.isNotEmpty()) PeriodUtil.datetime(it) else "undeclared" }

}

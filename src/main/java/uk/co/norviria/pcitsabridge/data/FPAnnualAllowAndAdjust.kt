/*
 * Wraps a data struct built from the "FPropertyAllowAndAdjust" mapping and gives typed read access
 * to its submission date and its list of foreign-property elements, each with an id and optional
 * adjustments and allowances. Every class delegates IDataStruct to the struct it wraps. Each
 * getter builds new wrapper objects on every access instead of caching them.
 */
package uk.co.norviria.pcitsabridge.data

import uk.co.norviria.pcitsabridge.model.DataStruct
import uk.co.norviria.pcitsabridge.model.DataStructValueType
import uk.co.norviria.pcitsabridge.model.IDataStruct
import uk.co.norviria.pcitsabridge.model.ListDataValueType
import uk.co.norviria.pcitsabridge.model.SourceDataMapping

class FPAnnualAllowAndAdjust(val dataStruct: DataStruct = SourceDataMapping.createDataStruct("FPropertyAllowAndAdjust")) : IDataStruct by dataStruct {

    val submittedOn: String get() = getStringValue("submittedOn")

    fun validityCheck() = dataStruct.validityCheck()

    val foreignPropertyAAAList: List<ForeignPropertyAAAElement> get() {
        val dataValue = dataStruct.getDataValue("foreignProperty")
        // A missing value, or one that is not a ListDataValueType, yields an empty list. Each item
        // is cast with an unchecked cast to DataStructValueType, so an item of any other type
        // throws ClassCastException.
        return (dataValue as? ListDataValueType)?.value?.map {
            ForeignPropertyAAAElement((it as DataStructValueType).dataStruct)
        } ?: listOf()
    }

    class ForeignPropertyAAAElement(val dataStruct: DataStruct = SourceDataMapping.createDataStruct("FPropertyAllowAndAdjust.foreignProperty")) : IDataStruct by dataStruct {

        val propertyId: String get() {
            // A missing id gives an empty string rather than null.
            return dataStruct.getDataValue("propertyId")?.toString() ?: ""
        }

        val adjustments: Adjustments? get() {
            return (dataStruct.getDataValue("adjustments") as? DataStructValueType)?.value?.let {
                Adjustments(it)
            }
        }

        val allowances: Allowances? get() {
            return (dataStruct.getDataValue("allowances") as? DataStructValueType)?.value?.let {
                Allowances(it)
            }
        }

        /**
         * True only when allowances exist and propertyIncomeAllowance is present; each call reads
         * allowances again.
         */
        val isPropertyAllowance: Boolean get() {
            return allowances?.propertyIncomeAllowance != null
        }
        class Adjustments(val dataStruct: DataStruct = SourceDataMapping.createDataStruct("FPropertyAllowAndAdjust.foreignProperty.adjustments")) : IDataStruct by dataStruct
        class Allowances(val dataStruct: DataStruct = SourceDataMapping.createDataStruct("FPropertyAllowAndAdjust.foreignProperty.allowances")) : IDataStruct by dataStruct {
            val propertyIncomeAllowance: Double? get() {
                return dataStruct.getDoubleOrNull("propertyIncomeAllowance")
            }
        }
    }
}

/*
 * Wraps a data struct of UK property allowances and adjustments, delegating the IDataStruct
 * interface to it and exposing nested fields through small wrapper classes. Every getter reads the
 * underlying struct on each access, so nothing is cached and each call builds new wrapper objects.
 */
package uk.co.norviria.pcitsabridge.data

import uk.co.norviria.pcitsabridge.model.DataStruct
import uk.co.norviria.pcitsabridge.model.DataStructValueType
import uk.co.norviria.pcitsabridge.model.IDataStruct
import uk.co.norviria.pcitsabridge.model.ListDataValueType
import uk.co.norviria.pcitsabridge.model.SourceDataMapping

/**
 * wrapper for data struct that holds UK property allowances and adjustments to properties.
 */
class UKPAnnualAllowAndAdjust(
        val dataStruct: DataStruct = SourceDataMapping.createDataStruct("UkPropertyAllowAndAdjust")) : IDataStruct by dataStruct
{

    val adjustments: Adjustments? get()
    {
        // Gives null when the field is absent, is not a nested struct value, or holds a null
        // struct; allowances below follows the same rule.
        return when (val fieldVal = this.dataStruct.getDataValue("adjustments"))
        {
            is DataStructValueType -> fieldVal.value?.let{Adjustments(it)}
            else -> null
        }
    }

    val allowances: Allowances? get()
    {
        return when (val fieldVal = this.dataStruct.getDataValue("allowances"))
        {
            is DataStructValueType -> fieldVal.value?.let{Allowances(it)}
            else -> null
        }
    }

    val structuredBuildingAllowances: List<StructuredBuildingAllowance> get()
    {
        // Reads through the allowances wrapper, so missing allowances, a non-list value or a null
        // list all give an empty list; each element is cast to DataStructValueType, so another
        // element type throws ClassCastException.
        return when (val fieldVal = this.allowances?.dataStruct?.getDataValue("structuredBuildingAllowance"))
        {
            is ListDataValueType -> fieldVal.value?.map { StructuredBuildingAllowance((it as DataStructValueType).dataStruct) }
            else -> null
        } ?: emptyList()
    }

    fun isPropertyAllowance(): Boolean
    {
        // False both when allowances are missing and when the allowance value is absent.
        return this.allowances?.propertyIncomeAllowance != null
    }

    fun validityCheck():String
    {
        return ""
    }

    class Adjustments(
            val dataStruct: DataStruct = SourceDataMapping.createDataStruct("ukProperty.adjustments")) : IDataStruct by dataStruct
    {
    }

    class Allowances(
            val dataStruct: DataStruct = SourceDataMapping.createDataStruct("ukProperty.allowances")) : IDataStruct by dataStruct
    {
        val propertyIncomeAllowance: Double? get() { return dataStruct.getDoubleOrNull("propertyIncomeAllowance") }
    }

    class StructuredBuildingAllowance(
            val dataStruct: DataStruct = SourceDataMapping.createDataStruct("ukProperty.allowances.structuredBuildingAllowance")) : IDataStruct by dataStruct
    {
    }

}

/*
 * Gives typed access to an annual allowances and adjustments record held in a DataStruct built
 * from the "SEAnnualAllowAndAdjust" mapping, and delegates every IDataStruct call to it. Each
 * section getter looks up a nested struct value by key and wraps it in the matching nested class.
 * Each getter returns null when the key is missing or holds a value of another type. Every access
 * builds a new wrapper, so nothing is cached between reads.
 */
package uk.co.norviria.pcitsabridge.data

import uk.co.norviria.pcitsabridge.model.DataStruct
import uk.co.norviria.pcitsabridge.model.DataStructValueType
import uk.co.norviria.pcitsabridge.model.IDataStruct
import uk.co.norviria.pcitsabridge.model.SourceDataMapping

class SEAnnualAllowAndAdjust(
    val dataStruct: DataStruct = SourceDataMapping.createDataStruct("SEAnnualAllowAndAdjust")
) : IDataStruct by dataStruct
{
    class Adjustments(
        val dataStruct: DataStruct = SourceDataMapping.createDataStruct("SEAnnualAllowAndAdjust.adjustments")
    ) : IDataStruct by dataStruct
    {
    }

    class Allowances(
        val dataStruct: DataStruct = SourceDataMapping.createDataStruct("SEAnnualAllowAndAdjust.allowances")
    ) : IDataStruct by dataStruct
    {
        val tradingIncomeAllowance: Double?
            get() = getDoubleOrNull("tradingIncomeAllowance")
    }

    class NonFinancials(
        val dataStruct: DataStruct = SourceDataMapping.createDataStruct("SEAnnualAllowAndAdjust.nonFinancials")
    ) : IDataStruct by dataStruct
    {
    }

    val adjustments: Adjustments?
        get()
        {
            // The safe cast treats an entry of the wrong value type the same as an absent one,
            // giving null rather than throwing.
            val dataStructValue = (dataStruct.getDataValue("adjustments") as? DataStructValueType)?.value
            if (null == dataStructValue){
                return null
            }
            return Adjustments(dataStructValue)
        }

    val allowances: Allowances?
        get()
        {
            val dataStructValue = (dataStruct.getDataValue("allowances") as? DataStructValueType)?.value
            if (null == dataStructValue){
                return null
            }
            return Allowances(dataStructValue)
        }


    val nonFinancials: NonFinancials?
        get()
        {
            val dataStructValue = (dataStruct.getDataValue("nonFinancials") as? DataStructValueType)?.value
            if (null == dataStructValue){
                return null
            }
            return NonFinancials(dataStructValue)
        }

    val isTradingAllowance: Boolean get() {
        // This is true only when the allowances section exists and carries a trading income
        // allowance, so a stored 0.0 still yields true.
        return (null != allowances?.tradingIncomeAllowance)
    }

    fun validityCheck() =  dataStruct.validityCheck()
}

/*
 * Wraps a DataStruct built for the "FPBSAdjustments" mapping and delegates IDataStruct to it,
 * reading typed values on demand. Property-level entries are rewrapped as ForeignPropertyElement
 * on each access.
 */
package uk.co.norviria.pcitsabridge.data

import uk.co.norviria.pcitsabridge.model.BooleanDataValueType
import uk.co.norviria.pcitsabridge.model.DataStruct
import uk.co.norviria.pcitsabridge.model.DataStructValueType
import uk.co.norviria.pcitsabridge.model.IDataStruct
import uk.co.norviria.pcitsabridge.model.ListDataValueType
import uk.co.norviria.pcitsabridge.model.SourceDataMapping

class FPBSAdjustments(val dataStruct: DataStruct = SourceDataMapping.createDataStruct("FPBSAdjustments")) : IDataStruct by dataStruct {
    val zeroAdjustments: Boolean
        get() = (dataStruct.getDataValue("zeroAdjustments") as? BooleanDataValueType)?.value ?: false

    val propertyLevelDetailList: List<ForeignPropertyElement>
        get() = (dataStruct.getDataValue("propertyLevelDetail") as? ListDataValueType)?.value?.map {
            ForeignPropertyElement((it as DataStructValueType).dataStruct)
        } ?: listOf()

    fun isConsolidated(): Boolean {
        // An empty list gives false, and so do entries whose expenses are null; one consolidated
        // entry is enough for true.
        return propertyLevelDetailList.any { it.expenses?.isConsolidated() == true }
    }
}

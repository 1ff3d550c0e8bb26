/*
 * Wraps a DataStruct made by SourceDataMapping, passes the IDataStruct interface through to it,
 * and reads list values from it. detailList builds on asList and turns each list entry into a
 * ForeignPropertyDetail by reading named fields as strings.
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

data class ForeignPropertyDetails (
    val dataStruct: DataStruct = SourceDataMapping.createDataStruct( "ForeignPropertyDetails")
) : IDataStruct by dataStruct {

    // -1 when there is no list value
    val size get() : Int {
        // The cast is to a nullable type, so a missing value gives null, but a value of another
        // type throws here.
        val listValue = dataStruct.getDataValue("ForeignPropertyDetails") as ListDataValueType?
        return listValue?.value?.size ?: -1
    }

    val asList : List<IDataValueType> get() {
        // When the list is absent, this returns an empty list instead of null, so callers can
        // iterate without checks.
        val listValue = dataStruct.getDataValue("foreignPropertyDetails") as ListDataValueType?
        return listValue?.value?.toList() ?: listOf()
    }

    val detailList get() : List<ForeignPropertyDetail> {
        return asList.map {
            // An entry that is not a struct value, or has no struct, becomes a detail with every
            // field empty, so the output keeps one item per input entry.
            val structValue = it as? DataStructValueType
            val detailStruct = structValue?.value
           if(detailStruct != null) {
               ForeignPropertyDetail(
                   propertyId = detailStruct.getDataValue("propertyid")?.toString() ?: "",
                   propertyName = detailStruct.getDataValue("propertyName")?.toString() ?: "",
                   countryCode = detailStruct.getDataValue("countryCode")?.toString() ?: "",
                   endDate = detailStruct.getDataValue("endDate")?.toString() ?: "",
                   endReason = detailStruct.getDataValue("endReason")?.toString() ?: ""
               )
            }
            else ForeignPropertyDetail()

        }
    }

}

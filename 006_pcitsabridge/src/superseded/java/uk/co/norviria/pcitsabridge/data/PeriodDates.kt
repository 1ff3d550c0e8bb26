/*
 * Exposes period start and end dates read from a DataStruct built for periodDates, passing every
 * IDataStruct member through to it.
 */
package uk.co.norviria.pcitsabridge.data

import uk.co.norviria.pcitsabridge.model.DataStruct
import uk.co.norviria.pcitsabridge.model.IDataStruct
import uk.co.norviria.pcitsabridge.model.SourceDataMapping

class PeriodDates(
    val dataStruct: DataStruct = SourceDataMapping.createDataStruct("periodDates"),
) : IDataStruct by dataStruct {
    val periodStartDate: String? get() {
        // Each read queries the struct again; a missing value gives null, any other goes through
        // toString.
        return dataStruct.getDataValue("periodStartDate")?.toString()
    }

    val periodEndDate: String? get() {
        return dataStruct.getDataValue("periodEndDate")?.toString()
    }

}

/*
 * Wraps a DataStruct built from the "periodDates" mapping and delegates IDataStruct to it.
 */
package uk.co.norviria.pcitsabridge.data

import uk.co.norviria.pcitsabridge.model.DataStruct
import uk.co.norviria.pcitsabridge.model.IDataStruct
import uk.co.norviria.pcitsabridge.model.SourceDataMapping

class PeriodDates(val dataStruct: DataStruct = SourceDataMapping.createDataStruct("periodDates")) :
    IDataStruct by dataStruct {

    /**
     * Raw values go through ?.toString, so a missing value stays null.
     */
    val periodStartDate get() = dataStruct.getDataValue("periodStartDate")?.toString()
    val periodEndDate get() = dataStruct.getDataValue("periodEndDate")?.toString()
}

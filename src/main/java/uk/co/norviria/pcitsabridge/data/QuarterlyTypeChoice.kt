/*
 * Gives a typed view over a data structure created under the "QuarterlyTypeChoice" name.
 * IDataStruct calls are delegated to it, and both properties re-read their string values on each
 * access.
 */
package uk.co.norviria.pcitsabridge.data

import uk.co.norviria.pcitsabridge.model.DataStruct
import uk.co.norviria.pcitsabridge.model.IDataStruct
import uk.co.norviria.pcitsabridge.model.SourceDataMapping

data class QuarterlyTypeChoice(val dataStruct: DataStruct = SourceDataMapping.createDataStruct("QuarterlyTypeChoice")) :IDataStruct by dataStruct{
    val quarterlyPeriodType:String get()= getStringValue("quarterlyPeriodType")
    val taxYearOfChoice:String get()= getStringValue("taxYearOfChoice")
}

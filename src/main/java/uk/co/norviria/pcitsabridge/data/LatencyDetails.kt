/*
 * Wraps a DataStruct built from the "LatencyDetails" mapping, delegates IDataStruct to it, and
 * reads named string fields on each access.
 */
package uk.co.norviria.pcitsabridge.data

import uk.co.norviria.pcitsabridge.model.DataStruct
import uk.co.norviria.pcitsabridge.model.IDataStruct
import uk.co.norviria.pcitsabridge.model.SourceDataMapping
import uk.co.norviria.util.PeriodUtil

class LatencyDetails(val dataStruct: DataStruct = SourceDataMapping.createDataStruct("LatencyDetails")) :
    IDataStruct by dataStruct {

    val latencyEndDate get() = getStringValue("latencyEndDate")

    val taxYear1 get() = getStringValue("taxYear1")
    val latencyIndicator1 get() = getStringValue("latencyIndicator1")

    val taxYear2 get() = getStringValue("taxYear2")
    val latencyIndicator2 get() = getStringValue("latencyIndicator2")

    /**
     * Label and text pairs: each tax year joins its indicator with one space, and only the end
     * date is formatted through PeriodUtil.date.
     */
    val details get() = listOf(
        "Tax Year 1" to "$taxYear1 $latencyIndicator1",
        "Tax Year 2" to "$taxYear2 $latencyIndicator2",
        "Latency End Date" to PeriodUtil.date(latencyEndDate)
    )
}

/*
 * Holds serializable latency data for two tax years and turns it into labelled display rows,
 * rebuilding the list on every read of details.
 */
package uk.co.norviria.pcitsabridge.data

import kotlinx.serialization.Serializable
import uk.co.norviria.util.PeriodUtil

@Serializable
data class LatencyDetails (
    val latencyEndDate: String = "",
    val taxYear1: String = "",
    val latencyIndicator1: String = "",
    val taxYear2: String = "",
    val latencyIndicator2: String = ""
) {
    val details get(): List<Pair<String, String>> {
        val list = mutableListOf<Pair<String, String>>()

        // Year and indicator are joined by one space, so two empty defaults give a single space.
        list.add(Pair("Tax Year 1", taxYear1 + " " + latencyIndicator1))
        list.add(Pair("Tax Year 2", taxYear2 + " " + latencyIndicator2))
        // The end date is formatted by PeriodUtil.date before display.
        list.add(Pair("Latency End Date", PeriodUtil.date(latencyEndDate)))

        return list
    }
}

/*
 * A serializable return period whose flags, parsed dates and display labels are recomputed from
 * its strings on every read.
 */
package uk.co.norviria.pcitsabridge.data

import kotlinx.serialization.Serializable
import uk.co.norviria.util.PeriodUtil

@Serializable
data class IEReturnDetail(
    val quarterChoice: String,
    val quarter: Int,
    val periodStartIso: String,
    val periodEndIso: String,
    val dueByIso: String,
    val status: String,
    val isTestMode: Boolean
) {
    /**
     * Flags test only the first letter of status, ignoring case, so "OPEN" and "open" both give
     * isOpen.
     */
    val isOpen get() = status.startsWith('o', true)
    val isPartial get() = status.startsWith('p', true)
    val isFulfilled get() = status.startsWith('f', true)

    val period get() = PeriodUtil.period(periodStartIso, periodEndIso)
    val dueBy get() = PeriodUtil.date(dueByIso)

    val state get() = if (isFulfilled) "Fulfilled" else "Due by ${PeriodUtil.date(dueByIso)}"
    val description get() = "Cumulative Q${quarter}"
}

/*
 * Holds one quarter's return as serialized data, with ISO date strings and a free-text status, and
 * derives status flags and display text from them through PeriodUtil.
 */
package uk.co.norviria.pcitsabridge.data

import kotlinx.serialization.Serializable
import uk.co.norviria.util.PeriodUtil

@Serializable
data class IEReturnDetail(
    val quarter: Int,
    val periodStartIso: String,
    val periodEndIso: String,
    val dueByIso: String,
    val status: String
) {
    // Only the first letter of the status is checked, ignoring case.
    val isOpen: Boolean
        get() = status.startsWith('o', ignoreCase = true)
    val isPartial: Boolean
        get() = status.startsWith('p', ignoreCase = true)
    val isFulfilled: Boolean
        get() = status.startsWith('f', ignoreCase = true)

    val period: String
        get() = PeriodUtil.period(periodStartIso, periodEndIso)

    val dueBy: String
        get() = PeriodUtil.date(dueByIso)

    /**
     * Any status not starting with f, including open and partial ones, shows the due date; for
     * example "partial" gives "Due by" plus the formatted date.
     */
    val state: String
        get() = if (isFulfilled)
            "Fulfilled"
        else
            "Due by ${PeriodUtil.date(dueByIso)}"

    val description: String
        get() = "Cumulative Q$quarter"
}

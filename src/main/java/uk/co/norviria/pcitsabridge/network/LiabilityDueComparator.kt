package uk.co.norviria.pcitsabridge.network

import java.time.Instant
import java.util.Comparator

import uk.co.norviria.pcitsabridge.data.VatLiabilities
import uk.co.norviria.util.PeriodUtil

// Orders liabilities by due date; a missing due date counts as the current time.
class LiabilityDueComparator<T> : Comparator<VatLiabilities.Liability> {
    /**
     * Ascending, earliest due first; a liability without a due date lands after past due dates and
     * before future ones.
     */
    override fun compare(a: VatLiabilities.Liability, b: VatLiabilities.Liability): Int =
            compareValues(
                    PeriodUtil.millisFromIsoDate(a.due ?: Instant.now().toString()),
                    PeriodUtil.millisFromIsoDate(b.due ?: Instant.now().toString()))
}

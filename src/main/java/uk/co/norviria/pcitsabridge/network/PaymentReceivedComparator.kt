package uk.co.norviria.pcitsabridge.network

import java.time.Instant
import java.util.Comparator

import uk.co.norviria.pcitsabridge.data.VatPayments
import uk.co.norviria.util.PeriodUtil

// Orders payments by received date; a missing received date counts as the current time.
class PaymentReceivedComparator<T> : Comparator<VatPayments.Payment> {
    /**
     * Ascending, earliest received first; a payment without a received date lands after past dates
     * and before future ones.
     */
    override fun compare(a: VatPayments.Payment, b: VatPayments.Payment): Int =
            compareValues(
                    PeriodUtil.millisFromIsoDate(a.received ?: Instant.now().toString()),
                    PeriodUtil.millisFromIsoDate(b.received ?: Instant.now().toString()))
}

package uk.co.norviria.pcitsabridge.data

import kotlinx.serialization.Serializable
import uk.co.norviria.util.PeriodUtil

/**
 * An Obligation for VAT to be submitted
 * It may be O (open) or F (fulfilled)
 * If it is fulfilled, a received date will be added
 *
 */
@Serializable
data class VatObligations(
    val obligations: List<VatObligation>,
) {

    /**
     * Derived fields are computed once at construction from the raw strings. Only the first letter
     * of status counts, in either case, so a status starting with neither O nor F is neither open
     * nor fulfilled yet still described as "Open".
     */
    @Serializable
    data class VatObligation(
        val start: String,
        val end: String,
        val due: String,
        val status: String,
        val periodKey: String,
        val received: String? = null
    ) {
        // Time Period nicely formatted (combine both start and end)
        val period: String = PeriodUtil.period(start, end)

        // Due date nicely formatted
        val dueBy: String = PeriodUtil.date(due)

        // Is this currently open?
        val open: Boolean = status.startsWith('O', ignoreCase = true)

        // Has this been fulfilled?
        val fulfilled: Boolean = status.startsWith('F', ignoreCase = true)

        // Short status description for this item
        val statusDescription: String = if (fulfilled) "Fulfilled - ${PeriodUtil.date(received ?: "???")}" else "Open"
    }

    companion object {
        /**
         * Fixed sample customer info for tests.
         */
        val testVatCustomerInfo:VatCustomerInfo =
            VatCustomerInfo (
                customerDetails = VatCustomerInfo.CustomerDetails("2017-01-01"),
                flatRateScheme = VatCustomerInfo.FlatRateScheme("009", "2017-01-01")
            )

        /**
         * Fixed sample obligations; the open entry omits received, leaving it null.
         */
        val testVatObligations = listOf(
            VatObligation("2017-01-01", "2017-01-31", "2017-03-07", "F", "18AD", "2017-03-06"),
            VatObligation("2017-02-01", "2017-02-28", "2017-04-07", "F", "18AE", "2017-04-05"),
            VatObligation("2017-03-01", "2017-03-31", "2017-05-07", "O", "18AF")
        )

    }
}

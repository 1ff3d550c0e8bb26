/*
 * Holds per-business lists of obligation periods parsed with kotlinx serialization, and each
 * detail derives display fields from its raw date and status strings through PeriodUtil.
 */
package uk.co.norviria.pcitsabridge.data

import kotlinx.serialization.Serializable
import uk.co.norviria.util.PeriodUtil

@Serializable
data class IncomeAndExpenditureObligations (
    val obligations: List<Obligation>
){

    @Serializable
    data class Obligation(
        val typeOfBusiness: String,
        val businessId: String,
        val obligationDetails: List<ObligationDetail>
    )

    @Serializable
    data class ObligationDetail(
        val periodStartDate: String,
        val periodEndDate: String,
        val dueDate: String,  // date the receipt was due
        val status: String,
        val receivedDate: String? = null, // date the receipt was received, optional
        val periodKey: String = "",
        val inboundCorrelationId: String = ""
    ){
        /**
         * Matches only a lowercase first letter, so a status such as "Open" gives neither open nor
         * fulfilled.
         */
        val open = status.startsWith('o')
        val fulfilled = status.startsWith('f')

        val receivedOn = receivedDate?.let { PeriodUtil.date(it) } ?: "NA" // if null, use NA
        val dueBy = PeriodUtil.date(dueDate)
        val period = PeriodUtil.period(periodStartDate, periodEndDate)
        /**
         * Any status not starting with 'f' is described as "Open", whether or not open is true.
         */
        val statusDescription = if (fulfilled) "Fulfilled - ${PeriodUtil.date(receivedDate?: "???")}" else "Open"

        /**
         * Has no backing field, so it is recomputed from periodEndDate on each read.
         */
        val taxYear: String
            get() = PeriodUtil.taxYear(periodEndDate)
    }
}

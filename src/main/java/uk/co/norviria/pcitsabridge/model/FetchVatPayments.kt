/*
 * Requests VAT payments for a vrn over a date range, sending the dates as ISO-8601 strings.
 */
package uk.co.norviria.pcitsabridge.model

import kotlinx.datetime.LocalDate

internal suspend fun AppModel.fetchVatPayments(vrn: String, fromLD: LocalDate, toLD: LocalDate) {
    getVatPayments(
        vrn = vrn,
        fromDate = fromLD.toString(),
        toDate = toLD.toString()
    )
}

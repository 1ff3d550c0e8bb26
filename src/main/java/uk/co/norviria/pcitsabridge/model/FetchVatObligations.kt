/*
 * Requests VAT obligations for a vrn between two dates, turning each LocalDate into its ISO-8601
 * text before the call.
 */
package uk.co.norviria.pcitsabridge.model

import kotlinx.datetime.LocalDate

internal suspend fun AppModel.fetchVatObligations(vrn: String, fromLD: LocalDate, toLD: LocalDate) {
    getVatObligations(
        vrn = vrn,
        fromDate = fromLD.toString(),
        toDate = toLD.toString()
    )
}

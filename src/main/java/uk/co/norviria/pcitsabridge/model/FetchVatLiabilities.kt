/*
 * Requests VAT liabilities for a vrn, sending both LocalDate bounds as ISO-8601 strings.
 */
package uk.co.norviria.pcitsabridge.model

import kotlinx.datetime.LocalDate

internal suspend fun AppModel.fetchVatLiabilities(vrn: String, fromLD: LocalDate, toLD: LocalDate) {
    getVatLiabilities(vrn, fromLD.toString(), toLD.toString())
}

/*
 * Passes one VRN and a date range to AppModel.getVatPayments, turning both LocalDate bounds into
 * ISO strings.
 */
package uk.co.norviria.pcitsabridge.model

import kotlinx.datetime.LocalDate

internal class VatPaymentsFetch(
    private val model: AppModel,
    private val vrn: String,
    private val fromLD: LocalDate,
    private val toLD: LocalDate
) {
    suspend fun fetch() {
        model.getVatPayments(vrn, fromLD.toString(), toLD.toString())
    }
}

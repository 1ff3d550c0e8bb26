/*
 * Passes one VRN and a date range to AppModel.getVatLiabilities, turning both LocalDate bounds
 * into ISO strings.
 */
package uk.co.norviria.pcitsabridge.model

import kotlinx.datetime.LocalDate

internal class VatLiabilitiesFetch(
    private val model: AppModel,
    private val vrn: String,
    private val fromLD: LocalDate,
    private val toLD: LocalDate
) {
    suspend fun fetch() {
        model.getVatLiabilities(vrn, fromLD.toString(), toLD.toString())
    }
}

/*
 * Hands one VRN and a date range to AppModel.getVatObligations, passing both LocalDate bounds as
 * ISO date strings.
 */
package uk.co.norviria.pcitsabridge.model

import kotlinx.datetime.LocalDate

internal class VatObligationsFetch(
    private val model: AppModel,
    private val vrn: String,
    private val fromLD: LocalDate,
    private val toLD: LocalDate
) {
    suspend fun fetch() {
        model.getVatObligations(vrn, fromLD.toString(), toLD.toString())
    }
}

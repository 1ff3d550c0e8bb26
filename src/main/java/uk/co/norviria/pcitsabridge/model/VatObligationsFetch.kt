/*
 * Requests VAT obligations for the active account's VRN between two dates, passing the model both
 * dates as ISO strings from LocalDate.toString().
 */
package uk.co.norviria.pcitsabridge.model

import kotlinx.datetime.LocalDate

class VatObligationsFetch(
    private val model: AppModel,
    private val ac: ActiveAccount,
    private val fromLD: LocalDate,
    private val toLD: LocalDate
) {

    suspend operator fun invoke() {
        val vrn = ac.vrn
        model.getVatObligations(vrn, fromLD.toString(), toLD.toString())
    }

}

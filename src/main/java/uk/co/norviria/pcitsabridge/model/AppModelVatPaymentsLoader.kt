/*
 * Requests VAT payments for vrn across the fromLD–toLD range, with both dates sent as ISO strings;
 * any result is ignored.
 */
package uk.co.norviria.pcitsabridge.model

import kotlinx.datetime.LocalDate

internal class AppModelVatPaymentsLoader(
    private val model: AppModel,
    private val vrn: String,
    private val fromLD: LocalDate,
    private val toLD: LocalDate,
) {
    suspend operator fun invoke() {
        model.getVatPayments(vrn, fromLD.toString(), toLD.toString())
    }
}

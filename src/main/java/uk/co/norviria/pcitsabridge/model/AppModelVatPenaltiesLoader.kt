/*
 * Requests VAT penalties for vrn from AppModel, with no date range involved.
 */
package uk.co.norviria.pcitsabridge.model

internal class AppModelVatPenaltiesLoader(
    private val model: AppModel,
    private val vrn: String,
) {
    suspend operator fun invoke() {
        model.getVatPenalties(vrn)
    }
}

/*
 * Asks AppModel for tax calculations using nino and the taxYear of ac, discarding any result.
 */
package uk.co.norviria.pcitsabridge.model

internal class AppModelTaxCalculationsLoader(
    private val model: AppModel,
    private val nino: String,
    private val ac: ActiveAccount,
) {
    suspend operator fun invoke() {
        model.getTaxCalculations(nino, ac.taxYear)
    }
}

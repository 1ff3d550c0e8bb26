/*
 * Asks AppModel for the tax calculations of one NINO for the account's tax year.
 */
package uk.co.norviria.pcitsabridge.model

internal class TaxCalculationsFetch(
    private val model: AppModel,
    private val nino: String,
    private val ac: ActiveAccount
) {
    suspend fun fetch() {
        model.getTaxCalculations(nino, ac.taxYear)
    }
}

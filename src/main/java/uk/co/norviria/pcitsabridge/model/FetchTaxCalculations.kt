/*
 * Requests tax calculations for a nino, limited to the tax year of the given active account.
 */
package uk.co.norviria.pcitsabridge.model

internal suspend fun AppModel.fetchTaxCalculations(
    nino: String,
    activeAccount: ActiveAccount
) {
    getTaxCalculations(
        nino = nino,
        taxYear = activeAccount.taxYear
    )
}

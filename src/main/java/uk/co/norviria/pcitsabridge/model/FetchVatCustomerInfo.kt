/*
 * Hands the VAT customer-information request for a vrn to the startup model.
 */
package uk.co.norviria.pcitsabridge.model

internal suspend fun AppModel.fetchVatCustomerInfo(vrn: String) {
    startupModel.getVatInfo(vrn = vrn)
}

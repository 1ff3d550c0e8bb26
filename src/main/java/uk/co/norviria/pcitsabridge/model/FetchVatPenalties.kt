/*
 * Requests VAT penalties for a vrn; unlike the other VAT fetches, it takes no date range.
 */
package uk.co.norviria.pcitsabridge.model

internal suspend fun AppModel.fetchVatPenalties(vrn: String) {
    getVatPenalties(vrn)
}

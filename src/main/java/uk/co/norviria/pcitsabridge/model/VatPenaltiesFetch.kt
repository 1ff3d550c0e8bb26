/*
 * Requests VAT penalties for one VRN through AppModel, with no date range.
 */
package uk.co.norviria.pcitsabridge.model

internal class VatPenaltiesFetch(private val model: AppModel, private val vrn: String) {
    suspend fun fetch() {
        model.getVatPenalties(vrn)
    }
}

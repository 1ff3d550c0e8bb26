/*
 * Requests VAT customer info for one VRN through AppModel's startupModel.
 */
package uk.co.norviria.pcitsabridge.model

internal class VatCustomerInfoFetch(private val model: AppModel, private val vrn: String) {
    suspend fun fetch() {
        model.startupModel.getVatInfo(vrn)
    }
}

/*
 * Serializable VAT payment list; each received value is null when absent.
 */
package uk.co.norviria.pcitsabridge.data

import kotlinx.serialization.Serializable

@Serializable
data class VatPayments(val payments: List<Payment>) {

    @Serializable
    data class Payment(val amount: Double, val received: String? = null)

}

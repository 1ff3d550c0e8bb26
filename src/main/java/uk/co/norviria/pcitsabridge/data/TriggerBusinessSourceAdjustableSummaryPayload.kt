/*
 * Serializable data holding a business id, business type and an accounting period, encoded with
 * property names as keys.
 */
package uk.co.norviria.pcitsabridge.data

import kotlinx.serialization.Serializable

@Serializable
data class TriggerBusinessSourceAdjustableSummaryPayload(
    val accountingPeriod: AccountingPeriod,
    val typeOfBusiness: String,
    val businessId: String,
) {
    /**
     * Dates stay plain strings; nothing here checks their format or order.
     */
    @Serializable
    data class AccountingPeriod(
        val startDate: String,
        val endDate: String,
    )
}

package uk.co.norviria.pcitsabridge.data

import kotlinx.serialization.Serializable

/**
 * Neither property has a default, so decoding fails when either key is absent. An empty
 * legacyVatAccounts list is still accepted.
 */
@Serializable
class VatPenalties(
    val legacyVatAccounts: List<LegacyVatAccount>,
    val issues: Issues
) {
    /**
     * Both summary and details are required on decode, so an absent details key fails. An empty
     * details list is accepted.
     */
    @Serializable
    class LateSubmissionPenalty(
        val summary: Summary,
        val details: List<Detail>
    ) {
        // Every field is optional and left out of the output when null.
        @Serializable
        class Detail(
            private val penaltyNumber: String? = null,
            private val penaltyOrder: String? = null,
            private val penaltyCategory: String? = null,
            private val penaltyStatus: String? = null,
            private val penaltyCreationDate: String? = null,
            private val penaltyExpiryDate: String? = null,
            private val communicationsDate: String? = null,
            private val vatPeriodFrom: String? = null,
            private val vatPeriodTo: String? = null,

            private val chargeReference: String? = null,
            private val chargeAmount: Double? = null,
            private val chargeDueDate: String? = null,
            private val chargeOutstandingAmount: Double? = null,
        )
    }
}

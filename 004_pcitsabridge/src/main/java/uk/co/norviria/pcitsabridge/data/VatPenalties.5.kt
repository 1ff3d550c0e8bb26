package uk.co.norviria.pcitsabridge.data

import kotlinx.serialization.Serializable

@Serializable
class VatPenalties {
    /**
     * Without defaults, both summary and details must be present when decoding.
     */
    @Serializable
    data class LateSubmissionPenalty(val summary: Summary, val details: List<Detail>) {
        /**
         * Every field defaults to null, so a missing key decodes as null instead of failing; dates
         * stay unparsed strings.
         */
        @Serializable
        data class Detail(
            val penaltyNumber: String? = null,
            val penaltyOrder: String? = null,
val penaltyCategory: String? = null,
            val penaltyStatus: String? = null,
            val penaltyCreationDate: String? = null,
            val penaltyExpiryDate: String? = null,
            val communicationsDate: String? = null,
            val vatPeriodFrom: String? = null,
            val vatPeriodTo: String? = null,
            val chargeReference: String? = null,
            val chargeAmount: Double? = null,
            val chargeDueDate: String? = null,
            val chargeOutstandingAmount: Double? = null
        )
    }
}

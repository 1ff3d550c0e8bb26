package uk.co.norviria.pcitsabridge.data

import kotlinx.serialization.Serializable

/**
 * Late payment penalties on VAT.
 */
@Serializable
data class VatPenalties(
    val latePaymentPenalty: LatePaymentPenalty
) {
    /**
     * Needs its own annotation: the outer serializer can only be generated if every property type
     * is serializable.
     */
    @Serializable
    data class LatePaymentPenalty(
        val details: List<VatPenaltyDetail>
    ) {
        /**
         * Fields without a default are required when decoding, wherever they sit in the list; a
         * missing one makes decoding fail. Nullable fields default to null, so they may be absent.
         * Dates and day counts stay as unparsed strings.
         */
        @Serializable
        data class VatPenaltyDetail(
            val principalChargeReference: String,
            val penaltyCategory: String,
            val penaltyStatus: String,
            val penaltyAmountAccruing: Double,
            val penaltyAmountPosted: Double,

            val penaltyAmountPaid: Double? = null,
            val penaltyAmountOutstanding: Double? = null,
            val latePaymentPenalty1LowerRateCalculationAmount: Double? = null,
            val latePaymentPenalty1LowerRatePercentage: Double? = null,
            val latePaymentPenalty1HigherRateCalculationAmount: Double? = null,
            val latePaymentPenalty1HigherRatePercentage: Double? = null,
            val latePaymentPenalty2Days: String? = null,
            val latePaymentPenalty2Percentage: Double? = null,
            val penaltyChargeCreationDate: String? = null,
            val communicationsDate: String? = null,
            val penaltyChargeReference: String? = null,
            val penaltyChargeDueDate: String? = null,
            val appealInformation: List<AppealInformation>? = null,

            val principalChargeDocNumber: String,
            val principalChargeBillingFrom: String,
            val principalChargeBillingTo: String,
            val principalChargeDueDate: String,
            val principalChargeLatestClearing: String? = null,
            val timeToPay: List<TimeToPay>? = null
        )

    }

}

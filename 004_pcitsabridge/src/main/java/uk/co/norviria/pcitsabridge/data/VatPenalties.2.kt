package uk.co.norviria.pcitsabridge.data

import kotlinx.serialization.Serializable

@Serializable
class VatPenalties {

    @Serializable
    class LatePaymentPenalty(){

        /**
         * Nullable fields here have no default, so with default Json settings each key must still
         * appear, even as null; a missing or null non-nullable field fails decoding. Not a data
         * class, so equality is by reference.
         */
        @Serializable
        class VatPenaltyDetail(
            val principalChargeReference: String,
            val penaltyCategory: String,
            val penaltyStatus: String,
            val penaltyAmountAccruing: Double,
            val penaltyAmountPosted: Double,
            val penaltyAmountPaid: Double?,
            val penaltyAmountOutstanding: Double?,
            val latePaymentPenalty1LowerRateCalculationAmount: Double?,
            val latePaymentPenalty1LowerRatePercentage: Double?,
            val latePaymentPenalty1HigherRateCalculationAmount: Double?,
            val latePaymentPenalty1HigherRatePercentage: Double?,
            val latePaymentPenalty2Days: String?,
            val latePaymentPenalty2Percentage: Double?,
            val penaltyChargeCreationDate: String?,
            val communicationsDate: String?,
            val penaltyChargeReference: String?,
            val penaltyChargeDueDate: String?,
            val appealInformation: List<AppealInformation>?,
            val principalChargeDocNumber: String,
            val principalChargeBillingFrom: String,
            val principalChargeBillingTo: String,
            val principalChargeDueDate: String,
            val principalChargeLatestClearing: String?,
            val timeToPay: List<TimeToPay>?)
        {}
        @Serializable
        data class AppealInformation(
            val appealStatus: String,
            val appealLevel: String){}

        /**
         * Both dates default to null, so either key may be absent from the input.
         */
        @Serializable
        data class TimeToPay(
            val timeToPayStartDate: String? = null,
            val timeToPayEndDate: String? = null)
        {}
    }
}

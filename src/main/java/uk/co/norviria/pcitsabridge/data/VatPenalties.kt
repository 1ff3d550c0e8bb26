/*
 * Defines a kotlinx.serialization data model for VAT penalty data. The root object holds optional
 * totals, a late-submission section and a late-payment section. Fields with a default value may be
 * missing from the input and then read as null. Fields without a default are required, so decoding
 * fails if any is missing. Dates and day counts are kept as plain strings and never parsed here.
 */
package uk.co.norviria.pcitsabridge.data

import kotlinx.serialization.Serializable

/**
 * All three sections default to null, so an input with none of them decodes to an object whose
 * fields are all null.
 */
@Serializable
data class VatPenalties(
    val totalisations: Totalisations? = null,
    val lateSubmissionPenalty: LateSubmissionPenalty? = null,
    val latePaymentPenalty: LatePaymentPenalty? = null,
) {
    /**
     * This companion object is empty; it gives a place to declare extension functions on the type
     * itself.
     */
    companion object

    // The four optional penalty totals; each defaults to null when absent.
    @Serializable
    data class Totalisations(
        val lateSubmissionPenaltyTotalValue: Double? = null,
        val penalisedPrincipalTotal: Double? = null,
        val latePaymentPenaltyPostedTotal: Double? = null,
        val latePaymentPenaltyEstimateTotal: Double? = null,
    )

    /**
     * The details field has no default, so it must be present, though it may be an empty list.
     */
    @Serializable
    data class LatePaymentPenalty(
        val details: List<VatPenaltyDetail>
    ) {
        companion object

        /**
         * The five fields at the top and the four principal-charge fields without defaults are
         * required. Their order in the constructor does not affect matching by field name.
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
        ) {
            companion object
        }

        /**
         * Both fields are required, so an appeal entry missing either one makes the whole decode
         * fail.
         */
        @Serializable
        data class AppealInformation(
            val appealStatus: String,
            val appealLevel: String){}

        /**
         * Both dates are optional, so an empty entry decodes to two nulls.
         */
        @Serializable
        data class TimeToPay(
            val timeToPayStartDate: String? = null,
            val timeToPayEndDate: String? = null)
        {}
    }

    /**
     * The summary and details fields are both required, unlike the nullable fields inside them.
     */
    @Serializable
    data class LateSubmissionPenalty(val summary: Summary, val details: List<Detail>) {
        companion object

        /**
         * Every field here is nullable, so a detail entry with no fields still decodes.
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

        /**
         * Penalty points and the threshold are whole numbers, while the charge amount is a Double.
         */
        @Serializable
        data class Summary(
            val activePenaltyPoints: Int? = null,
            val inactivePenaltyPoints: Int? = null,
            val regimeThreshold: Int? = null,
            val penaltyChargeAmount: Double? = null
        )
    }
}

package uk.co.norviria.pcitsabridge.data

import kotlinx.serialization.Serializable

@Serializable
class VatPenalties {
    /**
     * Set only by deserialization, since nothing here assigns it; stays null when the payload has
     * no totalisations.
     */
    private val totalisations: Totalisations? = null

    // The four optional penalty totals; each defaults to null when absent.
    @Serializable
    data class Totalisations(
        val lateSubmissionPenaltyTotalValue: Double? = null,
        val penalisedPrincipalTotal: Double? = null,
        val latePaymentPenaltyPostedTotal: Double? = null,
        val latePaymentPenaltyEstimateTotal: Double? = null,
    )
}

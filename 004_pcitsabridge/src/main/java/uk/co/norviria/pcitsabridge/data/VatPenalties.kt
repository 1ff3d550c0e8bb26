package uk.co.norviria.pcitsabridge.data

import kotlinx.serialization.Serializable

/**
 * Each section defaults to null when absent.
 */
@Serializable
data class VatPenalties(
    val totalisations: Totalisations? = null,
    val lateSubmissionPenalty: LateSubmissionPenalty? = null,
    val latePaymentPenalty: LatePaymentPenalty? = null,
) {
    /**
     * details has no default, so JSON lacking it fails decoding.
     */
    @Serializable data class LatePaymentPenalty(val details: List<VatPenaltyDetail>)

}

package uk.co.norviria.pcitsabridge.data

import kotlinx.serialization.Serializable

@Serializable
class VatPenalties {
    /**
     * The empty companion lets extension functions be called on the class name.
     */
    companion object

    @Serializable
    class LatePaymentPenalty {
        companion object

        @Serializable
        class VatPenaltyDetail {
            companion object
        }

    }

    @Serializable
    class LateSubmissionPenalty(private val summary: Summary, private val details: List<Detail>) {
        companion object

    }

}

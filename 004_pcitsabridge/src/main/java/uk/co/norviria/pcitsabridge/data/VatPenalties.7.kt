package uk.co.norviria.pcitsabridge.data

import kotlinx.serialization.Serializable

@Serializable
class VatPenalties {

    @Serializable
    class LateSubmissionPenalty(
        val summary: Summary
    ) {

        @Serializable
        class Detail

        /**
         * Each field defaults to null, so missing JSON keys still decode.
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

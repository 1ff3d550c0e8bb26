package uk.co.norviria.pcitsabridge.data

import kotlinx.serialization.Serializable

/**
 * The list of calculations for a tax year. Every property has a default, so an empty object
 * decodes and `TaxCalculations()` gives an empty list.
 */
@Serializable
data class TaxCalculations(
    val calculations: List<Calculation> = emptyList()
) {
    /**
     * Timestamps and dates are kept as the raw ISO strings from the payload.
     */
    @Serializable
    data class Calculation(
        val calculationId: String = "",
        val calculationType: String = "",
        val calculationTimestamp: String = "",
        val calculationOutcome: String = "",
        val fromDate: String? = null,
        val toDate: String? = null,
        val liabilityAmount: Double? = null
    )
}

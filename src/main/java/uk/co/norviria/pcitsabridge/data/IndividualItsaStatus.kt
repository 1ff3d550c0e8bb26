/*
 * Models an individual's ITSA status data as serializable classes: a list of per-tax-year
 * elements, each with optional status details. Getter-only accessors expose the lists without
 * adding serialized fields.
 */
package uk.co.norviria.pcitsabridge.data

import kotlinx.serialization.Serializable

// ============================================================
// ITSA STATUS DATA CLASS
// ============================================================

@Serializable
data class IndividualItsaStatus(
    val itsaStatuses: List<ItsaStatusElement>
)
{
    val statusList: List<ItsaStatusElement>
    get() = itsaStatuses

    @Serializable
    data class ItsaStatusElement(
        val taxYear: String,
        val itsaStatusDetails: List<StatusDetail>? = null // Optional
    )
    {

        /**
         * A null itsaStatusDetails reads as an empty list, so callers can iterate without null
         * checks.
         */
        val detailList: List<StatusDetail> get() = itsaStatusDetails ?: emptyList()

        // Dot-access support
        fun getDataValue(key: String): Any? {
            // Only "taxYear" resolves; any other key, including "itsaStatusDetails", returns null.
            return when (key) {
                "taxYear" -> taxYear
                else -> null
            }
        }

    }

    // Nested class for the items inside the details list
    @Serializable
    data class StatusDetail(
        val submittedOn: String,
        val status: String,
        val statusReason: String? = null,
        val businessIncome2YearsPrior: Double? = null
    )

}

package uk.co.norviria.pcitsabridge.data

import kotlinx.serialization.Serializable

/**
 * The late accounting date rule election of a self-employment business for one tax year.
 * taxYearOfElection is null when no election has been made.
 */
@Serializable
data class LateAccountingDateRule(
    val eligible: Boolean,
    val disapply: Boolean,
    val taxYearOfElection: String? = null
)

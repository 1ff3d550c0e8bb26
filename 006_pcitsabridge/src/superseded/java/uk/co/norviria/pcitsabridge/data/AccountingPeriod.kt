/*
 * Serializable start and end dates of a period, kept as strings, each empty unless set.
 */
package uk.co.norviria.pcitsabridge.data

import kotlinx.serialization.Serializable

@Serializable
data class AccountingPeriod(
    val periodStartDate: String = "",
    val periodEndDate: String = ""
)

/*
 * Serializable wrapper that holds all business summaries as one list.
 */
package uk.co.norviria.pcitsabridge.data

import kotlinx.serialization.Serializable

@Serializable
data class BusinessList(
    val listOfBusinesses: List<BusinessSummary>,
)

/*
 * Orders business summaries with self-employment first, uk-property second and every other type
 * last; summaries of the same rank compare equal, so a stable sort keeps their order.
 */
package uk.co.norviria.pcitsabridge.model

import kotlin.comparisons.compareValues

import uk.co.norviria.pcitsabridge.data.BusinessSummary

class BusinessTypeComparator : Comparator<BusinessSummary> {
    override fun compare(a: BusinessSummary, b: BusinessSummary): Int = compareValues(
        when(a.typeOfBusiness) {
            "self-employment" -> 0
            "uk-property" -> 1
            else -> 2
        },
        when(b.typeOfBusiness) {
            "self-employment" -> 0
            "uk-property" -> 1
            else -> 2
        }
    )
}

package uk.co.norviria.pcitsabridge.model

import kotlin.comparisons.compareValues

import uk.co.norviria.pcitsabridge.data.BusinessSummary

/**
 * Used to sort business summaries by their type of business.
 * The precedence is self-employment, then UK property, then any other type (such as foreign property)
 */
class BusinessTypeComparator : Comparator <BusinessSummary> {

    override fun compare(a: BusinessSummary, b: BusinessSummary): Int {
        val typeA = when (a.typeOfBusiness) {
            "self-employment" -> 0
            "uk-property" -> 1
            else -> 2
        }
        val typeB = when (b.typeOfBusiness) {
            "self-employment" -> 0
            "uk-property" -> 1
            else -> 2
        }
        // Self-employment against foreign property compares 0 with 2, giving a negative result, so
        // self-employment sorts first; unrecognised types all tie at 2.
        return compareValues(typeA, typeB)
    }
}

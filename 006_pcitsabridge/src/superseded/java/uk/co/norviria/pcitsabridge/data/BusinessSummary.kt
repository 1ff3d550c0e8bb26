/*
 * Serializable summary of one business with two computed labels: a description chosen by business
 * type, and that description joined with the id so businesses sharing a label stay
 * distinguishable.
 */
package uk.co.norviria.pcitsabridge.data

import kotlinx.serialization.Serializable

@Serializable
data class BusinessSummary(
    val typeOfBusiness: String,
    val businessId: String,
    val tradingName: String = ""
) {
    // Human-readable label for the business type; self-employment uses its trading name.
    val description: String
        get() {
            val stringBuilder = StringBuilder()
            // Unknown types fall back to the raw type string unchanged.
            when (typeOfBusiness) {
                "uk-property" -> stringBuilder.append("UK Property")
                "self-employment" -> stringBuilder.append(tradingName)
                "foreign-property" -> stringBuilder.append("Foreign Property")
                else -> stringBuilder.append(typeOfBusiness)
            }
            return stringBuilder.toString()
        }

    /**
     * Joins description and id with a colon, e.g. type uk-property and id 7 give UK Property:7.
     */
    val uniqueDescription: String
        get() {
            return "${description}:${businessId}"
        }
}

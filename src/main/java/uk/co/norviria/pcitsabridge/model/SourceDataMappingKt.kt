@file:JvmName("SourceDataMappingKt")

package uk.co.norviria.pcitsabridge.model

import SelbeVan.ValueMap

val ValueMap.description: String get() {
    if (display_name.isNotEmpty()) return display_name

    // Only the last dotted segment is used, e.g. "a.b.TaxOfYear" becomes "Tax of Year".
    val base = name.substringAfterLast('.')

    // Step 1: Insert space between camelCase humps
    val spaced = base.replace(Regex("([a-z])([A-Z])"), "$1 $2")

    // Step 2: Split into words and lowercase common function words
    val words = spaced.split(" ").map { word ->
        if (word in setOf("The", "Of", "And", "In", "To", "On")) word.lowercase() else word
    }

    // Step 3: Rejoin and capitalise first letter
    return words.joinToString(" ").replaceFirstChar { it.uppercaseChar() }
}

fun ValueMap.matches(str: String): Boolean {
    // Case-insensitive match against the last name segment or any alias.
    if (!str.equals(name.substringAfterLast('.'), true)
        && !this.aliases.any {
            str.equals(
                it,
                true
            )
        }
    ) return false
    return true
}

fun ValueMap.matches(otherVM: ValueMap): Boolean {
    val str = otherVM.name.substringAfterLast('.')
    return matches(str)
}

fun String.lenientMatches(other: String): Boolean {
    // Match where strings are equal ignoring '_' or special characters.
    // If either contains '&', retry with '&' replaced by "and".
    var thisStr = filter { it.isLetterOrDigit() }
    val otherStr = other.filter { it.isLetterOrDigit() }

    return when {
        thisStr.equals(otherStr, true) -> true
        // Retries once with '&' as "and", e.g. "R&D" matches "RandD". No '&' remains after
        // replacement, so recursion stops.
        this.contains("&") || other.contains("&") -> this.replace("&", "and")
            .lenientMatches(other.replace("&", "and"))

        else -> false
    }

}

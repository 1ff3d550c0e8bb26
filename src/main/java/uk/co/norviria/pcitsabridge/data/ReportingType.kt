/*
 * Lists the two reporting schemes, whose display text is used both for output and for lookup.
 */
package uk.co.norviria.pcitsabridge.data

enum class ReportingType(val value:String){
    STANDARD("Standard"),
    CALENDAR("Calendar");

    companion object{
        fun find(value: String?): ReportingType {
            // Matches the display text case-insensitively; null or unknown values fall back to
            // STANDARD.
            return ReportingType.entries.firstOrNull { it.value.equals(value, ignoreCase = true) } ?: STANDARD
        }
    }

    override fun toString(): String {
        return value
    }
}

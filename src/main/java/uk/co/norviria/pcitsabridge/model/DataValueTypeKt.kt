@file:JvmName("DataValueTypeKt")

package uk.co.norviria.pcitsabridge.model

import kotlinx.datetime.LocalDate
import kotlinx.datetime.daysUntil

val IDataValueType.fullReference: String
    get() {
        // Example: path "Sheet1" and cell "B3" give "[Sheet1]B3".
        return "[${path}]$cellReference"
    }

internal fun String.toDateDouble(): Double {
    // Returns a double representing the number of days between the entered date and excel start date.
    // Returns 0 if cell is blank or not correct data.
    if (this.isBlank()) return 0.0
    try {
        val date = LocalDate.parse(this.trim())
        val unixEpoch = LocalDate(1970, 1, 1)

        // Days from the date to January 1, 1970 (negative for later dates)
        val daysSinceUnixEpoch = date.daysUntil(unixEpoch)

        // Convert Excel epoch (December 31, 1899) to Unix epoch (January 1, 1970)
        val excelEpochDifference =
            25569.0  // Number of days between December 31, 1899 and January 1, 1970

        // Example: 1970-01-02 gives daysUntil = -1, so the result is 25569 - (-1) = 25570.
        return excelEpochDifference - daysSinceUnixEpoch
    } catch (_: Exception) {
        // Text that LocalDate.parse rejects, which accepts ISO yyyy-MM-dd only, yields 0.0, the
        // same as blank.
        return 0.0
    }
}

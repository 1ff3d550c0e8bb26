/*
 * Holds one foreign property record as serializable strings, and works out the country name from
 * the stored three-letter code each time it is read.
 */
package uk.co.norviria.pcitsabridge.data

import io.fluidsonic.country.Country
import io.fluidsonic.country.CountryCode
import io.fluidsonic.i18n.name
import kotlinx.serialization.Serializable

@Serializable
data class ForeignPropertyDetail (
    val propertyId: String = "",
    val propertyName: String = "",
    val countryCode: String = "",
    val endDate : String = "",
    val endReason : String = ""
) {
    val country : String get() {
        // Looks for a match on the ISO 3166 alpha-3 code, and returns an empty name when no
        // country matches.
        val country = Country.all.firstOrNull { it.code(CountryCode.Format.iso3166_alpha3) == countryCode }

        return country?.name ?: ""
    }
}

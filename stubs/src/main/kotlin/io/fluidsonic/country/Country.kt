// Stand-in for the fluidsonic country library (io.fluidsonic.country), which no registry here
// serves: only the members the app calls, handing on to java.util.Locale's ISO country list.
package io.fluidsonic.country

import java.util.Locale

/** An ISO 3166 country code in one of its formats. */
class CountryCode private constructor() {
    enum class Format { iso3166_alpha2, iso3166_alpha3 }
}

/** A country known by its ISO 3166 alpha-2 code. */
class Country private constructor(private val locale: Locale) {

    /** The country's code in [format], or null where the JDK knows none. */
    fun code(format: CountryCode.Format): String? = when (format) {
        CountryCode.Format.iso3166_alpha2 -> locale.country
        CountryCode.Format.iso3166_alpha3 -> runCatching { locale.isO3Country }.getOrNull()?.ifEmpty { null }
    }

    internal fun displayName(inLocale: Locale): String = locale.getDisplayCountry(inLocale)

    companion object {
        /** Every country the JDK lists. */
        val all: List<Country> by lazy { Locale.getISOCountries().map { Country(Locale("", it)) } }
    }
}

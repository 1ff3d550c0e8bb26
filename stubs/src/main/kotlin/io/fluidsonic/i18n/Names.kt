// Stand-in for the fluidsonic i18n library (io.fluidsonic.i18n), which no registry here serves:
// the English country name, from java.util.Locale.
package io.fluidsonic.i18n

import io.fluidsonic.country.Country
import java.util.Locale

/** The country's English name. */
val Country.name: String get() = displayName(Locale.ENGLISH)

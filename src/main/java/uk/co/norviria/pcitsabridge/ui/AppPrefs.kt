package uk.co.norviria.pcitsabridge.ui

import java.util.prefs.Preferences

/**
 * The user's app preferences, kept in the platform's preference store.
 */
object app_prefs {
    val preferenceList = PreferenceList(Preferences.userRoot().node("uk/co/norviria/pcitsabridge"))
}

class PreferenceList(private val node: Preferences) {
    /**
     * The value stored under key, or null when none is stored.
     */
    fun getString(key: String): String? = node.get(key, null)
}

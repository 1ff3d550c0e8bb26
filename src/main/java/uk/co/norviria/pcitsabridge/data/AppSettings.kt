/*
 * Defines the app's stored settings as a kotlinx-serializable data class, with defaults for every
 * field so decoding tolerates missing keys.
 */
package uk.co.norviria.pcitsabridge.data

import kotlinx.serialization.Serializable

@Serializable
data class AppSettings(
    val activeAccountName: String = "",
    val isTestMode: Boolean = false,
    val stopNagging: Boolean = false,
    val bulletinVersion: Int = 0,
    val windowParams: WindowParams? = null,
    val deviceUUID: String = "",
    val encAppRefreshToken: String = ""
)

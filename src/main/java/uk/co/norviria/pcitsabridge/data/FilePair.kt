/*
 * Serializable holder pairing a file name with its encryption password.
 */
package uk.co.norviria.pcitsabridge.data

import kotlinx.serialization.Serializable

@Serializable
data class FilePair(val fileName: String = "", val encPassword: String = "")

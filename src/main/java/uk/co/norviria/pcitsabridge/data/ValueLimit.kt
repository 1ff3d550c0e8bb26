/*
 * Serializable numeric limit with an inclusive flag; missing fields decode as 0.0 and false.
 */
package uk.co.norviria.pcitsabridge.data

import kotlinx.serialization.Serializable

@Serializable
data class ValueLimit(
    val limit:Double = 0.0,
    val inclusive:Boolean = false
)

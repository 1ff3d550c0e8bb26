/*
 * Holds a window's position, size and full-screen flag as one serializable value.
 */
package uk.co.norviria.pcitsabridge.data

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when input omits any of these fields.
 */
@Serializable
data class WindowParams(
    val xPos: Int = 0,
    val yPos: Int = 0,
    val width: Int = 0,
    val height: Int = 0,
    val fullScreen: Boolean = false
)

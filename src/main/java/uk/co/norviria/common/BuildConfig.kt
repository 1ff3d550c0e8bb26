/*
 * Holds the library version as a compile-time constant string.
 */
package uk.co.norviria.common

object BuildConfig {
    const val VERSION = "1.0.12"
}

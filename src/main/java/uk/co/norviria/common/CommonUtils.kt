/*
 * Exposes the library version by reading the BuildConfig constant at object initialisation.
 */
package uk.co.norviria.common

object CommonUtils {

    val libraryVersion = BuildConfig.VERSION

}

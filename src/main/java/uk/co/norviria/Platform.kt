/*
 * Common platform contract exposing only a display name, implemented for the JVM by JVMPlatform.
 */
package uk.co.norviria

interface Platform {
    val name: String
}

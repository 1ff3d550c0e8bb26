/*
 * Names the platform as "Java " plus the java.version system property, read once per instance.
 */
package uk.co.norviria

class JVMPlatform: Platform {
    override val name: String = "Java ${System.getProperty("java.version")}"
}

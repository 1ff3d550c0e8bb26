/*
 * JVM factory for Platform that creates a new JVMPlatform on every call, not a shared instance.
 */
package uk.co.norviria

fun getPlatform(): Platform = JVMPlatform()

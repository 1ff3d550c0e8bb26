/*
 * Builds a greeting from the platform name, which is fetched once when each Greeting is
 * constructed.
 */
package uk.co.norviria

class Greeting {
	private val platform = getPlatform()

	fun greet(): String {
		return "Hello, ${platform.name}!"
	}
}

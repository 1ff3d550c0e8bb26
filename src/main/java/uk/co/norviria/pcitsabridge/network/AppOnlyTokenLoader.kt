/*
 * Wraps the service's cached app-only access token as bearer tokens with no refresh token, or
 * returns null when none is cached.
 */
package uk.co.norviria.pcitsabridge.network

import io.ktor.client.plugins.auth.providers.BearerTokens

class AppOnlyTokenLoader(private val service: HMRCService) {

    suspend fun loadTokens(): BearerTokens? {
        return service.appOnlyAccessToken?.let {
            BearerTokens(it, null)
        }
    }
}

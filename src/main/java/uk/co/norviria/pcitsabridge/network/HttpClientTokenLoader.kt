/*
 * Reads shared mutable references to the client access and refresh tokens on each call and returns
 * them as bearer tokens, or null while no access token is set.
 */
package uk.co.norviria.pcitsabridge.network

import io.ktor.client.plugins.auth.providers.BearerTokens

import kotlin.jvm.internal.Ref

import uk.co.norviria.common.log.Log

class HttpClientTokenLoader(
    private val clientAccessToken: Ref.ObjectRef<String>,
    private val clientRefreshToken: Ref.ObjectRef<String>
) {
    suspend fun loadTokens(): BearerTokens? {
        return if (clientAccessToken.element != null) {
            Log.i("Loaded HMRC bearer tokens")
            BearerTokens(clientAccessToken.element!!, clientRefreshToken.element)
        } else null
    }
}

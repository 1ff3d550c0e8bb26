/*
 * Requests a new client-credentials access token from the service's OAuth endpoint and caches it
 * on the shared HMRC service, so the app-only loader can return it later. It then hands the token
 * back as bearer tokens. Any non-success status or exception ends in a logged error and a null
 * result rather than a throw.
 */
package uk.co.norviria.pcitsabridge.network

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.auth.providers.BearerTokens
import io.ktor.client.plugins.auth.providers.RefreshTokensParams
import io.ktor.client.request.forms.FormDataContent
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.Parameters
import io.ktor.http.isSuccess

import java.util.concurrent.CancellationException

import uk.co.norviria.common.log.Log

class AppOnlyTokenRefresher(
    private val service: HMRCService
) {

    /**
     * The params argument is never read, and a null result means no token was obtained.
     */
    suspend fun refresh(params: RefreshTokensParams? = null): BearerTokens? {
        return try {
            // A short-lived client requests a new client-credentials token; it is closed once the response arrives
            val response = HttpClient(CIO).use { tempClient ->
                tempClient.post("${service.baseUrl}oauth/token") {
                    setBody(
                        FormDataContent(
                            Parameters.build {
                                append("grant_type", "client_credentials")
                                append("client_id", service.appClientId)
                                append("client_secret", service.appClientSecret)
                            }
                        )
                    )
                }
            }
            if (!response.status.isSuccess()) {
                Log.e("Failed to refresh app-only token: ${response.status}")
                return null
            }
            val tokenRes = service.getJson().decodeFromString<HmrcTokenResponse>(response.bodyAsText())
            // Storing the token on the service is what lets AppOnlyTokenLoader.loadTokens return
            // it on later calls.
            service.appOnlyAccessToken = tokenRes.accessToken
            Log.i("Refreshed app-only HMRC client credentials token")
            BearerTokens(tokenRes.accessToken, null)
        } catch (e: Exception) {
            // Coroutine cancellation is rethrown so it still propagates instead of being logged
            // and swallowed as a refresh failure.
            if (e is CancellationException) throw e
            Log.e("Error refreshing app-only token: ${e.message}")
            null
        }
    }
}

package uk.co.norviria.pcitsabridge.network

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.forms.FormDataContent
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.Parameters
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

import uk.co.norviria.common.log.Log

/**
 * Supplies the bearer tokens of the clients HMRCService builds. A user client refreshes through
 * the service registered for its account name; the app-only client reads and renews the
 * client-credentials token of the service registered for it.
 */
object OAuthManager {
    private val userServices = ConcurrentHashMap<String, HMRCService>()

    @Volatile
    private var appOnlyService: HMRCService? = null

    fun register(accountName: String, service: HMRCService) {
        userServices[accountName] = service
    }

    fun registerAppOnly(service: HMRCService) {
        appOnlyService = service
    }

    /**
     * New (access, refresh) tokens for accountName, or null when they can't be refreshed.
     */
    suspend fun refreshTokenFor(accountName: String): Pair<String, String>? =
        userServices[accountName]?.refreshUserTokens(accountName)

    /**
     * The app-only token, null until setupAppOnlyClient has fetched one.
     */
    suspend fun getAppOnlyToken(): String? =
        appOnlyService?.let { AppOnlyTokenLoader(it).loadTokens()?.accessToken }

    /**
     * Requests a new client-credentials token and stores it on the service; null when there is
     * no app-only service or HMRC refuses the request.
     */
    suspend fun refreshAppOnlyToken(): String? {
        val service = appOnlyService ?: return null
        return try {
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
            service.appOnlyAccessToken = tokenRes.accessToken
            tokenRes.accessToken
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            Log.e("Error refreshing app-only token: ${e.message}")
            null
        }
    }
}

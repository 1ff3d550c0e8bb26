package uk.co.norviria.pcitsabridge.network

import java.util.concurrent.ConcurrentHashMap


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
    suspend fun refreshAppOnlyToken(): String? =
        appOnlyService?.let { AppOnlyTokenRefresher(it).refresh()?.accessToken }
}

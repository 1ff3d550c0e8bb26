/*
 * Builds a user profile from a validated Keycloak login by fetching or registering the account
 * over an HTTP client, then loading service status and config. createFromLogin checks the token,
 * opens a client through createHttpClient, looks the user up by e-mail, logs in or registers, and
 * closes the client on every path. Any failure ends up in the returned Result instead of being
 * thrown. Licence fields compare Unix-second expiries with the current clock.
 */
package uk.co.norviria.pcitsabridge.model

import io.ktor.client.HttpClient
import io.ktor.client.plugins.auth.Auth
import io.ktor.client.plugins.auth.providers.BearerTokens
import io.ktor.client.plugins.auth.providers.bearer
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import uk.co.norviria.LoginData
import uk.co.norviria.User
import uk.co.norviria.auth.KeycloakLogin
import uk.co.norviria.pcitsabridge.data.UserApi

class UserModel private constructor(val user: User, userLogin: KeycloakLogin) {
    val email = user.email
    val name = userLogin.name
    val multiFactorAuthTime = user.multiFactorAuthTime
    // E-mail with every character outside [a-zA-Z0-9._-] replaced by '_'
    val userAccountName = Regex("[^a-zA-Z0-9._-]").replace(user.email, "_")
    val releaseTrack = user.releaseTrack
    /**
     * The later of the two expiries, fixed at construction: free 100 and paid 200 give 200.
     */
    val licenceExpirySecs = maxOf(user.freeLicenceExpiry, user.paidLicenceExpiry)
    val licenceType: String
        get() {
            // Recomputed on each read, with milliseconds divided down to seconds; an active paid
            // licence wins, and an expiry equal to now already counts as expired.
            return if (user.paidLicenceExpiry > System.currentTimeMillis() / 1000) user.paidLicenceType
            else if (user.freeLicenceExpiry > System.currentTimeMillis() / 1000) user.freeLicenceType
            else "Expired"
        }

    companion object {
        suspend fun createFromLogin(
            keycloakLogin: KeycloakLogin,
            onRefreshToken: (suspend (String) -> BearerTokens)? = null
        ): Result<Pair<UserModel, LoginData>> = kotlin.runCatching {
            if (!keycloakLogin.tokenValidationResult.isValid())
                throw IllegalArgumentException("UserLogin token not validated for ${keycloakLogin.email}")
            // With no access token, the client sends requests without authentication.
            val client = createHttpClient(keycloakLogin.token?.accessToken, keycloakLogin.token?.refreshToken, onRefreshToken)
            try {
                val userApi = UserApi(client)
                var user = userApi.getUserByEmail(keycloakLogin.email)
                if (user != null) userApi.login(user)
                else {
                    // Unknown user: register it, then read it back
                    val newUser = User(keycloakLogin.email, emptyList())
                    userApi.login(newUser)
                    // The second lookup returns the server's stored record; null here means
                    // registration did not take effect.
                    user = userApi.getUserByEmail(keycloakLogin.email) ?: throw Exception("Failed to create user ${keycloakLogin.email}")
                }
                // getOrThrow turns a failed Result into an exception that runCatching captures.
                val loginConfig = userApi.getConfig().getOrThrow()
                val userModel = UserModel(user, keycloakLogin)
                userModel to LoginData(userApi.getServiceStatus().getOrThrow(), loginConfig)
            } finally {
                // Runs even when a call throws; the returned objects no longer need the client.
                client.close()
            }
        }

        fun createHttpClient(
            accessToken: String? = null, refreshToken: String? = null,
            onRefreshToken: (suspend (String) -> BearerTokens)? = null
        ) = HttpClient {
            install(ContentNegotiation) {
                // Unknown keys are ignored and invalid values fall back to defaults, so extra
                // fields from the server do not fail decoding.
                json(Json {
                    encodeDefaults = true
                    isLenient = true
                    coerceInputValues = true
                    ignoreUnknownKeys = true
                })
            }
            if (!accessToken.isNullOrEmpty()) install(Auth) {
                bearer {
                    loadTokens {
                        BearerTokens(accessToken, refreshToken)
                    }
                    refreshTokens {
                        // Without onRefreshToken this yields null, so no new tokens are loaded; a
                        // missing refresh token is passed as an empty string.
                        onRefreshToken?.invoke(oldTokens?.refreshToken.orEmpty())
                    }
                }
            }
            defaultRequest {
                // The setting userapi.url points the client at another server (e.g. the local stand-in).
                url(System.getProperty("userapi.url") ?: "https://app.service.example:8124/")
            }
        }
    }
}

/*
 * Builds a user profile from a Keycloak login by querying a user API over an HTTP client with
 * optional bearer auth. createFromLogin creates the client, fetches the user by email (logging in
 * an existing user, or logging in a new one and fetching again), then fetches the app config, and
 * returns both only when the config is present. The client is closed before returning.
 */
package uk.co.norviria.pcitsabridge.model

import io.ktor.client.HttpClient
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.auth.Auth
import io.ktor.client.plugins.auth.providers.BearerTokens
import io.ktor.client.plugins.auth.providers.bearer
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.http.URLProtocol
import io.ktor.serialization.kotlinx.json.json

import kotlin.math.max

import kotlinx.serialization.json.Json

import uk.co.norviria.AppLoginConfig
import uk.co.norviria.User
import uk.co.norviria.auth.KeycloakLogin
import uk.co.norviria.pcitsabridge.data.UserApi

class UserModel private constructor(
	val user: User,
	userLogin: KeycloakLogin
) {
	val email = user.email

	val name = userLogin.name

	val multiFactorAuthTime = user.multiFactorAuthTime

	val userAccountName = user.email.replace(Regex("[^a-zA-Z0-9._-]"), "_")

	val releaseTrack = user.releaseTrack

	val licenceExpirySecs: Long = max(user.freeLicenceExpiry, user.paidLicenceExpiry)
	/**
	 * This is recomputed on each read and compared in seconds. The paid type takes precedence over
	 * the free one, and "Expired" results when neither expiry is later than now.
	 */
	val licenceType: String get() = when {
		user.paidLicenceExpiry > System.currentTimeMillis() / 1000 -> user.paidLicenceType
		user.freeLicenceExpiry > System.currentTimeMillis() / 1000 -> user.freeLicenceType
		else -> "Expired"
	}

	companion object {
		suspend fun createFromLogin (
			keycloakLogin : KeycloakLogin,
			onRefreshToken: (suspend (String) -> BearerTokens?)? = null) : Pair<UserModel, AppLoginConfig>? {

			// create a new HttpClient with the bearer auth which can take initial tokens and
			// refresh them as needed
			val httpClient: HttpClient = createHttpClient(
					keycloakLogin.token?.accessToken,
					keycloakLogin.token?.refreshToken,
					onRefreshToken)

			try {
			val userApi = UserApi(httpClient)
			// A missing user gets an empty User passed to login and is then fetched again; the
			// method throws if it is still absent.
			val user = userApi.getUserByEmail(keycloakLogin.email) ?.also {
						userApi.login(it)
					} ?:
					User(keycloakLogin.email, emptyList())
				.let {
					userApi.login(it)
					userApi.getUserByEmail(keycloakLogin.email) ?: throw Exception("Failed to create user ${keycloakLogin.email}")
				}

			val appLoginConfig : AppLoginConfig? = userApi.getConfig()

			return if (appLoginConfig != null) {
				Pair(UserModel(
					user,
					keycloakLogin
				), appLoginConfig)
			} else {
				null
			}
			} finally {
				// Closing in finally releases the client on a null result or an exception too, and
				// the UserModel keeps no reference to it.
				httpClient.close()
			}
		}

		fun createHttpClient(
			accessToken: String? = null,
			refreshToken: String? = null,
			onRefreshToken: (suspend (String) -> BearerTokens?)? = null
		): HttpClient = HttpClient {
			install(ContentNegotiation) {
				json(Json {
					encodeDefaults = true
					isLenient = true
					coerceInputValues = true
					ignoreUnknownKeys = true
				})
			}
			// Without an access token, requests go out with no bearer header.
			if (!accessToken.isNullOrEmpty()) {
				install(Auth) {
					bearer {
						loadTokens {
							BearerTokens(accessToken, refreshToken ?: "")
						}
						refreshTokens {
							// The refresh yields null when there is no old refresh token or no
							// callback.
							oldTokens?.refreshToken?.let { currentRefreshToken ->
								onRefreshToken?.invoke(currentRefreshToken)
							}
						}
					}
				}
			}
			defaultRequest {
				url {
					protocol = URLProtocol.HTTPS // Default to HTTPS
					host = "app.service.example" // Default host
					port = 8124 // Default port
				}
			}

		}
	}
}

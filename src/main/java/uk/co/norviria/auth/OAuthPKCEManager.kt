package uk.co.norviria.auth

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.forms.submitForm
import io.ktor.client.statement.bodyAsText
import io.ktor.http.Parameters
import io.ktor.http.formUrlEncode
import io.ktor.http.isSuccess
import java.awt.Desktop
import java.net.URI
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import uk.co.norviria.common.log.Log

/**
 * The app's side of an OpenID Connect sign-in (authorization code with PKCE) against the sign-in
 * server at [serverUrl], realm [realm], as the public client [clientId]. The browser is sent to
 * the server's authorize page, which redirects back to a localhost listener on [REDIRECT_PORT];
 * the code is exchanged for tokens, and a refresh token signs the user in again later.
 */
class OAuthPKCEManager(
    private val serverUrl: String,
    private val realm: String,
    private val clientId: String
) {
    companion object {
        /** The localhost port the sign-in server redirects the browser to. */
        const val REDIRECT_PORT = 55102
        const val REDIRECT_URI = "http://127.0.0.1:$REDIRECT_PORT/sign-in-redirect"
        private const val SCOPE = "openid profile email offline_access"
    }

    private val issuer: String get() = "${serverUrl.removeSuffix("/")}/realms/$realm"
    private val authorizeUrl: String get() = "$issuer/protocol/openid-connect/auth"
    private val tokenUrl: String get() = "$issuer/protocol/openid-connect/token"

    private val json = Json { ignoreUnknownKeys = true }
    private val random = SecureRandom()
    private val redirectServer = OAuthRedirectServer()

    @Serializable
    private data class TokenResponse(
        @SerialName("access_token") val accessToken: String,
        @SerialName("refresh_token") val refreshToken: String? = null,
        @SerialName("id_token") val idToken: String? = null,
        @SerialName("expires_in") val expiresIn: Long = 0,
    )

    /**
     * Signs a user in through the browser: opens the authorize page (the URL is also handed to
     * [onAuthorizationUrl], so it can be copied when no browser opens), waits up to 10 minutes for
     * the redirect and exchanges its code for tokens.
     */
    suspend fun login(onAuthorizationUrl: (String) -> Unit = {}): Result<KeycloakLogin> = runCatching {
        val codeVerifier = randomUrlSafe(64)
        val state = randomUrlSafe(16)
        val url = authorizeUrl + "?" + Parameters.build {
            append("client_id", clientId)
            append("response_type", "code")
            append("scope", SCOPE)
            append("redirect_uri", REDIRECT_URI)
            append("state", state)
            append("code_challenge", codeChallenge(codeVerifier))
            append("code_challenge_method", "S256")
        }.formUrlEncode()
        onAuthorizationUrl(url)
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                withContext(Dispatchers.IO) { Desktop.getDesktop().browse(URI(url)) }
            } else {
                Log.w("No desktop browser available. Please open this URL to sign in: $url")
            }
            val code = withTimeout(10.minutes) {
                redirectServer.startServer(
                    REDIRECT_PORT,
                    listOf("Signed in", "Please close this window and return to the application."),
                    expectedState = state
                )
            }
            requestTokens(Parameters.build {
                append("grant_type", "authorization_code")
                append("code", code)
                append("redirect_uri", REDIRECT_URI)
                append("client_id", clientId)
                append("code_verifier", codeVerifier)
            })
        } finally {
            redirectServer.stopServer()
        }
    }

    /**
     * Signs the user in again with a refresh token from an earlier sign-in.
     */
    suspend fun refresh(refreshToken: String): Result<KeycloakLogin> = runCatching {
        requestTokens(Parameters.build {
            append("grant_type", "refresh_token")
            append("refresh_token", refreshToken)
            append("client_id", clientId)
        })
    }

    private suspend fun requestTokens(form: Parameters): KeycloakLogin {
        val body = HttpClient(CIO) {
            install(HttpTimeout) {
                requestTimeoutMillis = 30000
                connectTimeoutMillis = 15000
            }
        }.use { client ->
            val response = client.submitForm(tokenUrl, form)
            val text = response.bodyAsText()
            if (!response.status.isSuccess()) {
                throw IllegalStateException("Sign-in server refused the token request: ${response.status} $text")
            }
            text
        }
        val tokens = json.decodeFromString(TokenResponse.serializer(), body)
        val accessClaims = jwtClaims(tokens.accessToken)
        // The ID token names the user; the access token is used where none came back.
        val idClaims = tokens.idToken?.let { jwtClaims(it) } ?: accessClaims
        val email = idClaims.text("email") ?: accessClaims.text("email") ?: ""
        val name = idClaims.text("name")
            ?: listOfNotNull(idClaims.text("given_name"), idClaims.text("family_name")).joinToString(" ").ifBlank { null }
            ?: idClaims.text("preferred_username") ?: email
        return KeycloakLogin(
            email = email,
            name = name,
            token = KeycloakLogin.Token(tokens.accessToken, tokens.refreshToken),
            tokenValidationResult = validate(accessClaims, email)
        )
    }

    /**
     * The tokens come straight from the token endpoint, so they are checked for their issuer,
     * expiry and an e-mail address rather than for their signature.
     */
    private fun validate(claims: JsonObject, email: String): KeycloakLogin.TokenValidationResult {
        val exp = claims["exp"]?.jsonPrimitive?.longOrNull ?: 0L
        val iss = claims.text("iss")
        return when {
            iss != issuer -> KeycloakLogin.TokenValidationResult(false, "Token issued by $iss, expected $issuer")
            exp * 1000 <= System.currentTimeMillis() -> KeycloakLogin.TokenValidationResult(false, "Token has expired")
            email.isBlank() -> KeycloakLogin.TokenValidationResult(false, "Token carries no e-mail address")
            else -> KeycloakLogin.TokenValidationResult(true)
        }
    }

    private fun jwtClaims(jwt: String): JsonObject {
        val payload = jwt.split(".").getOrNull(1) ?: throw IllegalArgumentException("Token is not a JWT")
        val text = String(Base64.getUrlDecoder().decode(payload.trimEnd('=')), Charsets.UTF_8)
        return json.parseToJsonElement(text).jsonObject
    }

    private fun JsonObject.text(key: String): String? = this[key]?.jsonPrimitive?.contentOrNull

    private fun randomUrlSafe(bytes: Int): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also { random.nextBytes(it) })

    private fun codeChallenge(verifier: String): String =
        Base64.getUrlEncoder().withoutPadding()
            .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))
}

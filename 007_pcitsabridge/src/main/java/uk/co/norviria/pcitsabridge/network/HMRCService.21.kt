package uk.co.norviria.pcitsabridge.network

import io.ktor.client.request.forms.FormDataContent
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.Parameters
import io.ktor.http.formUrlEncode
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.serialization.json.Json
import uk.co.norviria.auth.Encryptor
import uk.co.norviria.common.log.Log
import uk.co.norviria.pcitsabridge.model.ActiveAccount

class HMRCService(
    private val encryptor: Encryptor,
    private val onNewTokens: (topLevelAccount: String, encRefreshToken: String, encAccessToken: String) -> Unit,
    private val json: Json,
) {


    private var accessToken: String? = null
    private var refreshToken: String? = null

    lateinit var encAccessToken: String
    lateinit var encRefreshToken: String

    /**
     * Build the OAuth 2.0 authorization URL for the user to visit
     * This is what you send the user to their browser to authenticate
     */
    fun buildAuthorizationUrl(activeAccount: ActiveAccount): String {
        // HMRC OAuth2 scopes
        val scopes = requiredScopes(activeAccount).joinToString(" ") { it.toString() }

        val params = Parameters.build {
            append("client_id", appClientId)
            append("response_type", "code")
            append("scope", scopes)
            append("redirect_uri", "http://localhost:55101/auth-redirect")
            append("access_type", "offline")
        }
        // baseUrl must end with "/" for this concatenation.
        return baseUrl + "oauth/authorize?" + params.formUrlEncode()
    }

    /***
     * After the user has been sent to the HMRC Auth page in the browser and the uri callback triggers,
     * exchange the authorization code for tokens
     */
    private suspend fun exchangeCodeForToken(activeAccount: ActiveAccount, authCode: String): Result<Unit> {
        val httpClient = this.httpClient
            ?: return Result.failure(Exception("No HTTP client available"))

        // The value returned here is passed to rateLimitResponded once the response arrives.
        val rlt = rateLimitInit()
        return httpClient.post(baseUrl + "oauth/token") {
            setBody(
                FormDataContent(
                    Parameters.build {
                        append("grant_type", "authorization_code")
                        append("code", authCode)
                        // Must match the redirect_uri sent in the authorization URL exactly, or
                        // the token exchange is rejected.
                        append("redirect_uri", "http://localhost:55101/auth-redirect")
                        append("client_id", appClientId)
                        append("client_secret", appClientSecret)
                    }
                )
            )
        }.run {
            rateLimitResponded(rlt)
            try {
                // Only decoding and storing are caught here, for example an error body that is not
                // a token response. Exceptions thrown by post propagate to the caller.
                with(json.decodeFromString<HmrcTokenResponse>(this@run.bodyAsText())) {
                    // Qualified with this@HMRCService because inside with() the bare names resolve
                    // to the response's fields, not this class's.
                    this@HMRCService.accessToken = this.accessToken
                    this@HMRCService.refreshToken = this.refreshToken

                    val encAccessToken = encryptor.encrypt(this.accessToken)
                    val encRefreshToken = encryptor.encrypt(this.refreshToken)

                    // The refresh token comes before the access token, matching the callback's
                    // parameter order.
                    onNewTokens(activeAccount.topLevelAccount.name, encRefreshToken, encAccessToken)

                    // inWholeHours truncates, so 14400 seconds logs 4 and 5399 logs 1.
                    Log.i("Received token response which expires in ${this.expiresIn.toDuration(DurationUnit.SECONDS).inWholeHours} hours")

                    Result.success(Unit)

                }
            } catch (e: Exception) {
                Log.e("Error parsing token response ${this.status}: ${e.message}")
                Result.failure(e)
            }

        }
    }

    companion object
}

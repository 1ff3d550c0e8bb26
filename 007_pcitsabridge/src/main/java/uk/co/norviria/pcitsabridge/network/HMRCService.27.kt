package uk.co.norviria.pcitsabridge.network

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.auth.Auth
import io.ktor.client.plugins.auth.providers.BearerTokens
import io.ktor.client.plugins.auth.providers.bearer
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess
import io.ktor.http.content.TextContent
import kotlinx.serialization.json.Json
import kotlin.jvm.internal.Ref

class HMRCService {

    /**
     * Extra response fields are ignored, and nulls or unknown values fall back to property
     * defaults.
     */
    val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
    }

    companion object {
        private fun configureHttpClient(
            hmrcService: HMRCService,
            accessTokenRef: Ref.ObjectRef<String?>,
            refreshTokenRef: Ref.ObjectRef<String?>,
            accountName: String,
            config: HttpClientConfig<*>
        ) {
            config.install(HttpTimeout) {
                // 30 s for the whole request, 15 s to connect.
                requestTimeoutMillis = 30000
                connectTimeoutMillis = 15000
            }
            config.install(Auth) {
                bearer {
                    sendWithoutRequest { request ->
                        // Only send the Bearer token to the configured HMRC host
                        val targetHost = hmrcService.getBaseUrl()
                            .removePrefix("https://")
                            .removePrefix("http://")
                            .removeSuffix("/")
                        request.url.host == targetHost
                    }

                    // Load the tokens captured when the client was created
                    loadTokens {
                        BearerTokens(
                            accessToken = accessTokenRef.element ?: "",
                            refreshToken = refreshTokenRef.element ?: ""
                        )
                    }

                    // Automatically refresh tokens if we get a 401
                    refreshTokens {
                        // A null result makes the refresh give up, so the 401 response is what the
                        // caller gets.
                        val tokens = OAuthManager.refreshTokenFor(accountName)
                        if (tokens != null) {
                            // The new pair is written back so later token loads use it, not the
                            // stale one.
                            accessTokenRef.element = tokens.first
                            refreshTokenRef.element = tokens.second
                            BearerTokens(tokens.first, tokens.second)
                        } else {
                            null
                        }
                    }
                }
            }
        }

        private fun configureAppOnlyHttpClient(
            hmrcService: HMRCService,
            config: HttpClientConfig<*>
        ) {
            config.install(HttpTimeout) {
                requestTimeoutMillis = 30000
                connectTimeoutMillis = 15000
            }
            config.install(Auth) {
                bearer {
                    sendWithoutRequest { request ->
                        val targetHost = hmrcService.getBaseUrl()
                            .removePrefix("https://")
                            .removePrefix("http://")
                            .removeSuffix("/")
                        request.url.host == targetHost
                    }
                    loadTokens {
                        val token = OAuthManager.getAppOnlyToken()
                        // App-only tokens have no refresh token; a missing token is sent as an
                        // empty string.
                        BearerTokens(accessToken = token ?: "", refreshToken = "")
                    }
                    refreshTokens {
                        val token = OAuthManager.refreshAppOnlyToken()
                        BearerTokens(accessToken = token ?: "", refreshToken = "")
                    }
                }
            }
            config.install(Logging) {
                level = LogLevel.BODY
                // Keep bearer tokens out of the log
                sanitizeHeader { header -> header == HttpHeaders.Authorization }
            }
        }
    }

    private suspend fun postJson(
        path: String,
        asJsonTxt: String,
        contentType: String,
        scenario: String?,
        cl: HttpClient? = null
    ): Result<PostResult> {
        // An explicitly passed client wins; otherwise the shared one is used, and if neither
        // exists the call fails with the path in the message instead of throwing.
        val client = cl ?: getHttpClient() ?: return Result.failure(Exception("$path: No HTTP client available"))
        val rlt = rateLimitInit()
        val resp = try {
            client.post(path) {
                // The version string goes into the vendor media type, e.g. "1.0" gives
                // "application/vnd.hmrc.1.0+json".
                header("Accept", "application/vnd.hmrc.$contentType+json")

                // Test-scenario headers go out only when a scenario is given and test mode is on,
                // so they never reach a live request.
                if (scenario != null && isTestMode()) {
                    header("Gov-Test-Scenario", scenario)
                    header("suspend-temporal-validations", true)
                }
                addFraudPreventionHeaders(this)
                // A blank payload sends no body at all, not an empty JSON document.
                if (asJsonTxt.isNotBlank()) {
                    setBody(TextContent(asJsonTxt, ContentType.Application.Json))
                }
            }
        } catch (e: Exception) {
            // Transport errors and timeouts come back as a failed Result rather than propagating.
            return Result.failure(e)
        }
        rateLimitResponded(rlt)

        return if (resp.status.isSuccess()) {
            val headers = resp.headers
            val text = resp.bodyAsText()
            Result.success(PostResult(headers, text, path))
        } else {
            // The failure message carries path, status and response body for diagnosis.
            Result.failure(Exception("$path:\n${resp.status}\n${resp.bodyAsText()}"))
        }
    }
}

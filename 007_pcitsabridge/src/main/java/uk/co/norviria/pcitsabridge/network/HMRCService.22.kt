package uk.co.norviria.pcitsabridge.network

import co.touchlab.kermit.Severity
import io.ktor.client.HttpClient
import io.ktor.client.call.NoTransformationFoundException
import io.ktor.client.engine.cio.CIO
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.request.forms.FormDataContent
import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess
import io.ktor.http.parameters
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.serialization.json.Json
import uk.co.norviria.common.log.Log

class HMRCService(private val json: Json) {
    companion object

    /**
     * Never throws for ordinary failures: a non-2xx status and any caught exception both come back
     * as Result.failure.
     */
    private suspend fun refreshHMRCToken(refreshToken: String): Result<HmrcTokenResponse> {
        return try {
            val rlt = rateLimitInit()

            // A fresh client is created for this one request, and use closes it on exit, including
            // when the request throws.
            HttpClient(CIO).use { tempClient ->
                val response = tempClient.post("${baseUrl}oauth/token") {

                    // The token request is sent as a form-encoded body rather than JSON.
                    setBody(FormDataContent(parameters {
                        append("grant_type", "refresh_token")
                        append("refresh_token", refreshToken)
                        append("client_id", appClientId)
                        append("client_secret", appClientSecret)
                    }))
                    headers {
                        append(HttpHeaders.Accept, "application/json")
                    }
                }

                // The handle from rateLimitInit is passed back as soon as the response arrives,
                // before any body is read.
                rateLimitResponded(rlt)

                if (response.status.isSuccess()) {
                    // The body is read here only when debug logging is on, and only its length is
                    // logged, never the token text.
                    if (Log.config.minSeverity <= Severity.Debug) {
                        val rawResponse = response.bodyAsText()
                        Log.d { "Raw token response received (${rawResponse.length} characters)" }
                    }
                    
                    // Decode the body with the service's own Json instance
                    val responseText = response.bodyAsText()
                    val tokenData = json.decodeFromString(HmrcTokenResponse.serializer(), responseText)
                    // Only lengths and presence are logged. The refresh token is nullable, so a
                    // response may leave it out.
                    Log.i("Successfully refreshed token: access token length=${tokenData.accessToken.length}, refresh token ${if (tokenData.refreshToken != null) "received" else "not received"}")
                    Result.success(tokenData)
                } else {
                    // Reading the error body can fail too, so fallback text keeps the failure
                    // message intact.
                    val errorBody = try { response.bodyAsText() } catch (e: Exception) { "Unable to read error response body" }
                    Log.e("Token refresh failed with status ${response.status}: $errorBody")
                    Result.failure(Exception("Failed to refresh token: ${response.status} - $errorBody"))
                }
            }
        } catch (e: Exception) {
            // The exception type only chooses the log text. Every caught exception, decoding
            // errors included, is still returned as a failure.
            when (e) {
                is NoTransformationFoundException -> 
                    Log.e("Failed to deserialize token response: ${e.message}")
                is ConnectTimeoutException -> 
                    Log.e("Connection timeout when refreshing token")
                is SocketTimeoutException -> 
                    Log.e("Socket timeout when refreshing token")
                is UnknownHostException -> 
                    Log.e("Unknown host when refreshing token - check network connection")
                else -> Log.e("Token refresh failed with error: ${e.javaClass.simpleName} - ${e.message}")
            }
            Result.failure(e)
        }
    }

}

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
import kotlinx.serialization.json.Json

import uk.co.norviria.common.log.Log

class HMRCService(
    private val json: Json
) {
    private var appOnlyHttpClient: HttpClient? = null
    private var appOnlyIsTestMode: Boolean? = null

    internal var appOnlyAccessToken: String? = null

    /**
     * Set up HTTP client with OAuth Application-restricted (client credentials) token.
     *
     * @return Result<Unit> - success or failure
     */
    suspend fun setupAppOnlyClient(): Result<Unit> {
        return try {
            Log.i("Setting up App only HMRC client")

            // Close existing client if present
            appOnlyHttpClient?.close()
            // Cleared before fetching so a failed fetch never leaves a closed client in the field.
            appOnlyHttpClient = null

            // Create a temporary HTTP client with no auth plugin, just for fetching the token
            HttpClient(CIO).use { client ->

                // Make the request to get the access token using Ktor client
                val response = client.post("${baseUrl}oauth/token") {
                    // Form-encode the parameters
                    val formParameters = Parameters.build {
                        append("grant_type", "client_credentials")
                        append("client_id", appClientId)
                        append("client_secret", appClientSecret)
                    }
                    setBody(FormDataContent(formParameters))
                }

                if (!response.status.isSuccess()) {
                    // This return leaves the use block, which still closes the temporary client,
                    // and keeps any previous token.
                    return Result.failure(Exception("Failed to obtain app-restricted token: ${response.status}"))
                }

                // Parse the response
                val responseText = response.bodyAsText()
                // A malformed body throws here and is returned as a failure.
                val tokenResponse = json.decodeFromString<HmrcTokenResponse>(responseText)

                appOnlyAccessToken = tokenResponse.accessToken
                // Records the mode the token was issued for; getOrSetupAppOnlyClient compares
                // against it.
                appOnlyIsTestMode = isTestMode()

                Log.i("Setting up HMRC app-only client with client credentials token")

                // Initialize the app-only HTTP client
                initAppOnlyHttpClient()

                Result.success(Unit)
            }
        } catch (e: Exception) {
            // Cancellation becomes a failure Result and is not logged.
            if (e is CancellationException) {
                Result.failure(Exception("App-only HMRC client setup cancelled"))
            } else {
                Log.e("Error setting up app-restricted client", e)
                Result.failure(e)
            }
        }
    }

    /**
     * Get or set up the app-only client (for non-user-restricted endpoints)
     */
    private suspend fun getOrSetupAppOnlyClient(): Result<HttpClient> {
        val currentClient = appOnlyHttpClient
        val currentIsTestMode = appOnlyIsTestMode
        val isCurrentlyTestMode = isTestMode()

        // Check if we need to set up or re-setup the client
        return if (currentClient == null || currentIsTestMode != isCurrentlyTestMode) {
            // The !! relies on a successful setup always leaving appOnlyHttpClient non-null.
            setupAppOnlyClient().map { appOnlyHttpClient!! }
        } else {
            Result.success(currentClient)
        }
    }

    companion object
}

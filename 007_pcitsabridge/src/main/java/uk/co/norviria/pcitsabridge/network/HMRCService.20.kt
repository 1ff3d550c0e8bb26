package uk.co.norviria.pcitsabridge.network

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import java.awt.Desktop
import java.net.URI
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import uk.co.norviria.auth.Encryptor
import uk.co.norviria.auth.OAuthRedirectServer
import uk.co.norviria.common.log.Log
import uk.co.norviria.pcitsabridge.model.ActiveAccount

class HMRCService {

    /**
     * The key comes from the OS user name, so stored encrypted tokens decrypt only under the same
     * user name. If the property is unset, "anyone" is used.
     */
    private val encryptor = Encryptor(System.getProperty("user.name", "anyone").asEncryptionKey())
    private val oauthServer = OAuthRedirectServer(encryptor)
    private var connectedAccountName: String = ""
    private var connectedClientName: String = ""
    private var accessToken: String? = null
    private var refreshToken: String? = null
    internal var encAccessToken = ""
    internal var encRefreshToken = ""
    private var httpClient: HttpClient? = null
    private var appOnlyHttpClient: HttpClient? = null

    companion object

    fun setupUserClient(newName: String, newEncRefreshToken: String, newEncAccessToken: String, newClientName: String = "") : Result<Unit> {
        // The names are updated even when the tokens match below, so a rename never rebuilds the
        // client.
        connectedAccountName = newName
        connectedClientName = newClientName

        // Same client?
        if (httpClient != null && newEncAccessToken == encAccessToken && newEncRefreshToken == encRefreshToken && encAccessToken.isNotEmpty()) {
            Log.i("No change to HMRC client since tokens are unchanged")
            return Result.success(Unit)
        }

        // Close existing client
        httpClient?.close()

        val newRefreshToken = encryptor.decrypt(newEncRefreshToken)
        val newAccessToken = encryptor.decrypt(newEncAccessToken)
        Log.i("Setting up HMRC client with new tokens")

        // Update to new tokens
        refreshToken = newRefreshToken
        // The token properties must be set before initHttpClient, because it reads them when
        // building the client.
        accessToken = newAccessToken
        encRefreshToken = newEncRefreshToken
        encAccessToken = newEncAccessToken

        // Create a new client with new session
        initHttpClient(newName)

        return Result.success(Unit)
    }

    private fun initHttpClient(accountName: String = connectedAccountName) {
        // Make local copies for closure capture (properties can't be smart cast)
        var clientAccessToken = accessToken
        var clientRefreshToken = refreshToken
        val capturedAccountName = accountName

        // Use CIO engine (pure Kotlin, no native dependencies)
        httpClient = HttpClient(CIO) {
            installContentNegotiation()
            installLogging()
            installAuth(this@HMRCService, clientAccessToken, clientRefreshToken, capturedAccountName)
            // The client name is read once, when the client is built.
            installDefaultRequest(connectedClientName)
            installTimeouts()
            installExpectSuccess()
        }
    }

    private fun initAppOnlyHttpClient() {
        // Use CIO engine (pure Kotlin, no native dependencies)
        appOnlyHttpClient = HttpClient(CIO) {
            installContentNegotiation()
            installLogging()
            installAppOnlyHeaders(this@HMRCService)
            installDefaultRequest(connectedClientName)
            installTimeouts()
            installExpectSuccess()
        }
    }

    suspend fun getNewAuthorisation(activeAccount: ActiveAccount, authUrl: String): Result<Unit> {

        return try {
            Log.i("Opening authorization URL: $authUrl")

            // Open browser
            if (!Desktop.isDesktopSupported()) {
                // Flow still waits for the redirect, so the logged URL can be opened by hand.
                Log.w("Desktop not supported. Please open this URL manually: $authUrl")
            } else {
                // Open in browser
                withContext(Dispatchers.IO) {
                    // browse() can block, so it runs on the IO dispatcher.
                    Desktop.getDesktop().browse(URI(authUrl))
                }
            }

            // Wait for redirect with authorization code (timeout 30 mins)
            val authCode = withTimeout(30.minutes) {
                val successMessages = listOf(
                    "Valid Grant",
                    "Permission Granted. The Application will now check that it has access",
                    "Please close this window and return to the application."
                )
                // This suspends until a redirect reaches port 55101. When the 30-minute limit
                // passes, withTimeout throws a CancellationException, so the timeout is rethrown
                // below rather than returned as a failure.
                oauthServer.startServer(55101, successMessages)
            }

            Log.i("Received authorization code")

            // Exchange code for token
            val asyncResult = exchangeCodeForToken(activeAccount, authCode)

            asyncResult

        } catch (cancelled: CancellationException) {
            Log.i("HMRC getAuthorization was cancelled, maybe restarted?")
            // The exception is rethrown so coroutine cancellation keeps propagating.
            throw cancelled

        } catch (e: Exception) {
            Log.e("HMRC Authorization failed: ${e.message}")
            Result.failure(e)
        } finally {
            // This runs on every exit, including cancellation and timeout, so the port is
            // released.
            oauthServer.stopServer()
        }
    }
}

package uk.co.norviria.pcitsabridge.network

import SelbeVan.AgentSettings
import SelbeVan.SignupDetail
import io.ktor.client.HttpClient
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import uk.co.norviria.AppLoginConfig
import uk.co.norviria.auth.Encryptor
import uk.co.norviria.auth.OAuthRedirectServer
import uk.co.norviria.pcitsabridge.data.AgentInvitationPayload
import uk.co.norviria.pcitsabridge.model.SystemInfoModel
import uk.co.norviria.pcitsabridge.settings.SettingsManager

class HMRCService(
    val settingsManager: SettingsManager,
    val systemInfoModel: SystemInfoModel,
    val encryptor: Encryptor,
    val onNewTokens: (accessToken: String, refreshToken: String, clientId: String) -> Unit
) {

    companion object {
        private const val testUrl = "https://test-api.service.hmrc.gov.uk/"
        private const val prodUrl = "https://api.service.hmrc.gov.uk/"
        private const val testClientId = "YOUR_TEST_CLIENT_ID"
        private const val clientId = "YOUR_CLIENT_ID"
        private const val redirectUri = "http://localhost:55101/auth-redirect"
    }

    private val requestTimes = CopyOnWriteArrayList<Long>()
    private val oauthServer = OAuthRedirectServer()
    /**
     * ignoreUnknownKeys lets responses with extra fields still decode.
     */
    private val json = Json {
        ignoreUnknownKeys = true
    }

    /**
     * Held in a StateFlow so that setting httpClient wakes any caller waiting in awaitHttpClient.
     */
    private val httpClientFlow = MutableStateFlow<HttpClient?>(null)
    private var httpClient: HttpClient?
        get() = httpClientFlow.value
        set(value) { httpClientFlow.value = value }

    /**
     * Suspends until some other call sets httpClient, for at most 10 seconds. A timeout comes back
     * as a failed Result instead of an exception, but cancellation of the calling coroutine still
     * propagates.
     */
    private suspend fun awaitHttpClient(): Result<Unit> {
        return try {
            withTimeout(10.seconds) {
                // Wait until the flow emits a non-null value
                httpClientFlow.filterNotNull().first()
            }
            Result.success(Unit)
        } catch (e: TimeoutCancellationException) {
            // Timed out waiting for client
            Result.failure(IllegalStateException("No HTTP client available after 10 seconds"))
        }
    }

    private var connectedAccountName: String = ""
    fun getConnectedAccountName(): String { return connectedAccountName }
    fun setConnectedAccountName(value: String) { connectedAccountName = value }

    private var connectedClientName: String = ""
    fun getConnectedClientName(): String { return connectedClientName }
    fun setConnectedClientName(value: String) { connectedClientName = value }

    private var accessToken: String? = null
    private var refreshToken: String? = null

    private var encAccessToken: String = ""
    private var encRefreshToken: String = ""

    private var clientSecret: String = ""
    private var testClientSecret: String = ""

    // App-only access token, client and the mode they were made for
    private var appOnlyAccessToken: String? = null
    private var appOnlyHttpClient: HttpClient? = null
    private var appOnlyIsTestMode: Boolean? = null

    /**
     * Read from settings on every access, so baseUrl, appClientId and appClientSecret follow a
     * mode change at the time of each call.
     */
    private val isTestMode: Boolean get() = settingsManager.isTestMode()

    fun getJson(): Json {
        return json
    }

    private val baseUrl: String get() {
        return if (isTestMode) {
            testUrl;
        } else {
            prodUrl;
        }
    }

    private val appClientId: String get() {
        return if (isTestMode) {
            testClientId
        } else {
            clientId
        }
    }

    private val appClientSecret: String get() {
        return if (isTestMode) {
            testClientSecret
        } else {
            clientSecret
        }
    }

    fun setLoginConfig(loginConfig: AppLoginConfig) {
        // A secret that fails to decrypt becomes an empty string rather than null.
        testClientSecret = encryptor.decrypt(loginConfig.encTestClientSecret) ?: ""
        clientSecret = encryptor.decrypt(loginConfig.encClientSecret) ?: ""
    }

    //region "API Calls"

    suspend fun postAgentItsaInvitationRequest(agent: AgentSettings, nino: String, signupDetail: SignupDetail, apiVersion: String = "2.0", testScenario: String? = null): Result<String> {
        val url = "${baseUrl}agents/${agent.asn}/invitations"
        val requestPayload = AgentInvitationPayload(
            services = listOf("MTD-IT"),
            clientType = signupDetail.client_type,
            clientIdType = signupDetail.client_id_type,
            clientId = nino,
            knownFact = signupDetail.known_fact,
            agentType = signupDetail.agent_type
        )
        val bodyString = Json.encodeToString(requestPayload)
        val postResult = postJson(url, bodyString, apiVersion, testScenario)
        return if (postResult.isSuccess) {
            val invitationLocation = postResult.getOrThrow().location
            // The id is the last path segment of the returned location, e.g.
            // ".../invitations/ABC123" gives "ABC123". A location with no '/' is returned whole.
            val invitationId = invitationLocation.substringAfterLast('/')
            Result.success(invitationId)
        } else {
        // Non-null here because postResult is not a success.
        Result.failure(postResult.exceptionOrNull()!!)
        }
    }

    suspend fun postAgentVatInvitationRequest(agent: AgentSettings, vrn: String, signupDetail: SignupDetail, apiVersion: String = "2.0", testScenario: String? = null): Result<String> {
        val url = "${baseUrl}agents/${agent.asn}/invitations"
        // Unlike the ITSA request, agentType is not passed for VAT.
        val requestPayload = AgentInvitationPayload(
            services = listOf("MTD-VAT"),
            clientType = signupDetail.client_type,
            clientIdType = signupDetail.client_id_type,
            clientId = vrn,
            knownFact = signupDetail.known_fact
        )
        val bodyString = Json.encodeToString(requestPayload)
        val postResult = postJson(url, bodyString, apiVersion, testScenario)
        return if (postResult.isSuccess) {
            val invitationLocation = postResult.getOrThrow().location
            val invitationId = invitationLocation.substringAfterLast('/')
            Result.success(invitationId)
        } else {
        Result.failure(postResult.exceptionOrNull()!!)
        }
    }

}

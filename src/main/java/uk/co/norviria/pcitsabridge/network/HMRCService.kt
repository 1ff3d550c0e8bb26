/*
 * Wraps HMRC's REST APIs for self assessment, business details, VAT, agent authorisation and test
 * support, plus the OAuth flows that feed them. Each endpoint method builds a URL from baseUrl and
 * sends it through one of four helpers: getJson, putJson, postJson or deleteData. These helpers
 * take a slot from a small rate limiter and add the versioned Accept header, the Gov-Test-Scenario
 * headers in test mode and the fraud-prevention headers. User-restricted calls go through
 * httpClient, which setupUserClient builds from decrypted tokens, with bearer refresh routed
 * through OAuthManager. Test-user and feedback calls go through an app-only client that
 * getOrSetupAppOnlyClient builds from a client-credentials token. setLoginConfig must run before
 * any token request, and a user client must exist before user calls or the code exchange, because
 * each of them otherwise fails with "No HTTP client available".
 */
package uk.co.norviria.pcitsabridge.network

import SelbeVan.AgentSettings
import SelbeVan.ClientSettings
import SelbeVan.SignupDetail
import androidx.compose.runtime.internal.StabilityInferred
import co.touchlab.kermit.Severity
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.call.NoTransformationFoundException
import io.ktor.client.engine.cio.CIO
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.auth.Auth
import io.ktor.client.plugins.auth.providers.BearerTokens
import io.ktor.client.plugins.auth.providers.bearer
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.forms.FormDataContent
import io.ktor.client.request.header
import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.Url
import io.ktor.http.ContentType
import io.ktor.http.HeadersBuilder
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.Parameters
import io.ktor.http.ParametersBuilder
import io.ktor.http.content.TextContent
import io.ktor.http.formUrlEncode
import io.ktor.http.isSuccess
import io.ktor.http.parameters
import io.ktor.serialization.kotlinx.json.json
import java.awt.Desktop
import java.net.SocketTimeoutException
import java.net.URI
import java.net.UnknownHostException
import java.time.Instant
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import uk.co.norviria.AppLoginConfig
import uk.co.norviria.auth.Encryptor
import uk.co.norviria.auth.OAuthRedirectServer
import uk.co.norviria.common.log.Log
import uk.co.norviria.pcitsabridge.data.AAAProcessData
import uk.co.norviria.pcitsabridge.data.AgentInvitationPayload
import uk.co.norviria.pcitsabridge.data.BusinessDetail
import uk.co.norviria.pcitsabridge.data.FPAnnualAllowAndAdjust
import uk.co.norviria.pcitsabridge.data.FPBSAdjustableSummary
import uk.co.norviria.pcitsabridge.data.FPBSAdjustments
import uk.co.norviria.pcitsabridge.data.FPPeriodSubmission
import uk.co.norviria.pcitsabridge.data.FinalDeclarationObligations
import uk.co.norviria.pcitsabridge.data.ForeignPropertyDetail
import uk.co.norviria.pcitsabridge.data.HMRCAssist
import uk.co.norviria.pcitsabridge.data.IncomeAndExpenditureObligations
import uk.co.norviria.pcitsabridge.data.IndividualCalculation
import uk.co.norviria.pcitsabridge.data.IndividualItsaStatus
import uk.co.norviria.pcitsabridge.data.LateAccountingDateRule
import uk.co.norviria.pcitsabridge.data.LossesAndClaims
import uk.co.norviria.pcitsabridge.data.PeriodsOfAccount
import uk.co.norviria.pcitsabridge.data.SEAnnualAllowAndAdjust
import uk.co.norviria.pcitsabridge.data.SEBSAdjustableSummary
import uk.co.norviria.pcitsabridge.data.SEBSAdjustments
import uk.co.norviria.pcitsabridge.data.SEPeriodSubmission
import uk.co.norviria.pcitsabridge.data.TaxCalculations
import uk.co.norviria.pcitsabridge.data.TaxLiabilityDataModel
import uk.co.norviria.pcitsabridge.data.TestBusiness
import uk.co.norviria.pcitsabridge.data.TestUserRequest
import uk.co.norviria.pcitsabridge.data.TriggerBusinessSourceAdjustableSummaryPayload
import uk.co.norviria.pcitsabridge.data.UKPAnnualAllowAndAdjust
import uk.co.norviria.pcitsabridge.data.UKPBSAdjustableSummary
import uk.co.norviria.pcitsabridge.data.UKPBSAdjustments
import uk.co.norviria.pcitsabridge.data.UKPPeriodSubmission
import uk.co.norviria.pcitsabridge.data.VatFinancialDetails
import uk.co.norviria.pcitsabridge.data.VatLiabilities
import uk.co.norviria.pcitsabridge.data.VatObligations
import uk.co.norviria.pcitsabridge.data.VatPayments
import uk.co.norviria.pcitsabridge.data.VatPenalties
import uk.co.norviria.pcitsabridge.data.VatReturn
import uk.co.norviria.pcitsabridge.model.ActiveAccount
import uk.co.norviria.pcitsabridge.model.DataStruct
import uk.co.norviria.pcitsabridge.model.DataStructSerializer
import uk.co.norviria.pcitsabridge.model.SystemInfoModel
import uk.co.norviria.pcitsabridge.model.withCellReference
import uk.co.norviria.pcitsabridge.settings.SettingsManager
import uk.co.norviria.util.PeriodUtil

// HMRCService class
// Makes API calls to HMRC endpoints.
class HMRCService(
    val settingsManager: SettingsManager,
    val systemInfoModel: SystemInfoModel,
    val encryptor: Encryptor,
    val onNewTokens: (topLevelAccount: String, encRefreshToken: String, encAccessToken: String) -> Unit
) {

    /**
     * Constants and client configuration shared by all instances. The configure functions take the
     * service as a parameter because the companion has no instance of its own.
     */
    companion object {
        /**
         * Both base URLs end in a slash because every endpoint path is appended with no leading
         * slash, for example baseUrl + "oauth/token".
         */
        private const val testUrl = "https://test-api.service.hmrc.gov.uk/"
        private const val prodUrl = "https://api.service.hmrc.gov.uk/"
        /**
         * appClientId chooses between these two by isTestMode, and the result is sent as client_id
         * in the authorize URL and in every token request.
         */
        private const val testClientId = "YOUR_TEST_CLIENT_ID"
        private const val clientId = "YOUR_CLIENT_ID"
        /**
         * The authorize URL and the code exchange must both send this same value.
         * getNewAuthorisation listens on the port named in it, so the two must be changed
         * together.
         */
        private const val redirectUri = "http://localhost:55101/auth-redirect"

        /**
         * Configures bearer auth for a user client. The access and refresh tokens live in two Ref
         * cells that both the loadTokens and refreshTokens lambdas capture, so a refresh writes
         * into the same cells the load lambda reads.
         */
        private fun configureHttpClient(
            hmrcService: HMRCService,
            accessTokenRef: Ref.ObjectRef<String?>,
            refreshTokenRef: Ref.ObjectRef<String?>,
            accountName: String,
            config: HttpClientConfig<*>
        ) {
            // Allows a whole request 30 s and the connection 15 s.
            config.install(HttpTimeout) {
                requestTimeoutMillis = 30000
                connectTimeoutMillis = 15000
            }
            config.install(Auth) {
                bearer {
                    // The current base URL is read on every request, so after a switch between
                    // test and live the bearer header still goes only to the active host. Requests
                    // to any other host get no header up front.
                    sendWithoutRequest { request ->
                        // Only send the Bearer token to the configured HMRC host
                        val targetHost = Url(hmrcService.getBaseUrl()).host
                        request.url.host == targetHost
                    }

                    // Load the tokens captured when the client was created
                    loadTokens {
                        // Either ref may hold null when decryption gave nothing, and a null then
                        // becomes an empty token string.
                        BearerTokens(
                            accessToken = accessTokenRef.element ?: "",
                            refreshToken = refreshTokenRef.element ?: ""
                        )
                    }

                    // Automatically refresh tokens if we get a 401
                    refreshTokens {
                        // Ktor calls this after a 401 response. A pair comes back as (access,
                        // refresh), and a null result tells the Auth plugin that the refresh
                        // failed, so the caller gets the 401 response.
                        val tokens = OAuthManager.refreshTokenFor(accountName)
                        if (tokens != null) {
                            // The refs are kept in step with the tokens the plugin now holds.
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

        /**
         * Configures the app-only client. It uses the same timeouts and host check as the user
         * client, but the token comes from OAuthManager and there is never a refresh token. It
         * also installs BODY-level logging with the Authorization header masked.
         */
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
                        val targetHost = Url(hmrcService.getBaseUrl()).host
                        request.url.host == targetHost
                    }
                    loadTokens {
                        // installAppOnlyHeaders registers this service with OAuthManager before
                        // this lambda can run, and a null token becomes an empty string.
                        val token = OAuthManager.getAppOnlyToken()
                        BearerTokens(accessToken = token ?: "", refreshToken = "")
                    }
                    refreshTokens {
                        // Runs on a 401 response. Even when the refresh gives null, this lambda
                        // still returns a token pair, whose access token is then empty.
                        val token = OAuthManager.refreshAppOnlyToken()
                        BearerTokens(accessToken = token ?: "", refreshToken = "")
                    }
                }
            }
            config.install(Logging) {
                // BODY logs the headers and bodies of each request and response, and the sanitizer
                // masks only the Authorization header.
                level = LogLevel.BODY
                // Keep bearer tokens out of the log
                sanitizeHeader { header -> header == HttpHeaders.Authorization }
            }
        }
    }

    /**
     * Holds the expiry times, in epoch milliseconds, of requests that rateLimitInit let through.
     * At most three unexpired entries allow a new request. A copy-on-write list lets concurrent
     * coroutines iterate over it and change it without a ConcurrentModificationException.
     */
    private val requestTimes = CopyOnWriteArrayList<Long>()
    /**
     * One redirect server is reused for every authorisation attempt, and getNewAuthorisation stops
     * it in its finally block whatever the outcome.
     */
    private val oauthServer = OAuthRedirectServer()
    // Shared JSON configuration
    /**
     * ignoreUnknownKeys lets responses with extra fields still decode.
     * coerceInputValues makes a null for a non-null property, or an unknown enum value, take the
     * property's default instead of failing.
     */
    private val json = Json {
        ignoreUnknownKeys = true           // Prevents crash on new fields
        isLenient = true                   // Allows some syntax flexibility
        coerceInputValues = true           // Handles nulls for primitives
    }

    /**
     * The user client is kept in a state flow so that awaitHttpClient can suspend until
     * setupUserClient publishes one. The httpClient property below reads and writes through this
     * flow, and each assignment wakes any waiters.
     */
    private val httpClientFlow = MutableStateFlow<HttpClient?>(null)
    private var httpClient: HttpClient?
        get() = httpClientFlow.value
        set(value) { httpClientFlow.value = value }

    /**
     * Gives success as soon as the flow holds a non-null client, or a failure after 10 s. Only
     * getIndividualItsaStatus, getVatCustomerInfo and hasAgentAuthority wait like this. Every
     * other call fails at once when there is no client.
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

    /**
     * setupUserClient sets this name. refreshUserTokens refuses a refresh request whose account
     * name differs from it, so a client built for an earlier account cannot rotate the tokens of
     * the current one.
     */
    private var connectedAccountName: String = ""
    fun getConnectedAccountName(): String { return connectedAccountName }
    fun setConnectedAccountName(value: String) { connectedAccountName = value }

    /**
     * installDefaultRequest only logs this name when a client is built, and it is sent on no
     * request.
     */
    private var connectedClientName: String = ""
    fun getConnectedClientName(): String { return connectedClientName }
    fun setConnectedClientName(value: String) { connectedClientName = value }

    /**
     * Plain tokens: initHttpClient copies them into the new client's refs, and refreshUserTokens
     * reads and replaces the refresh token.
     */
    private var accessToken: String? = null
    private var refreshToken: String? = null

    /**
     * Encrypted copies of the same tokens, which setupUserClient compares with its arguments to
     * detect an unchanged session. Both start empty, and the same-session test requires a
     * non-empty access token, so the first call always builds a client.
     */
    private var encAccessToken: String = ""
    private var encRefreshToken: String = ""

    /**
     * Both secrets stay empty until setLoginConfig runs, and every token request sends whichever
     * one appClientSecret picks.
     */
    private var clientSecret: String = ""
    private var testClientSecret: String = ""

    // App-only access token, client and the mode they were made for
    internal var appOnlyAccessToken: String? = null
    private var appOnlyHttpClient: HttpClient? = null
    /**
     * Records the mode the app-only token was fetched in, and is null before the first setup.
     * getOrSetupAppOnlyClient rebuilds the client whenever this differs from the current
     * isTestMode.
     */
    private var appOnlyIsTestMode: Boolean? = null

    /**
     * Read from settings on every access, so a change of mode affects the next URL, header or
     * credential that is built.
     */
    private val isTestMode: Boolean get() = settingsManager.isTestMode

    /**
     * Returns the shared lenient Json instance. It shares its name with the getJson request helper
     * further down, and the two are told apart only by their parameters.
     */
    fun getJson(): Json {
        return json
    }

    // The setting hmrc.baseUrl points both modes at another host (e.g. the local stand-in).
    internal val baseUrl: String get() {
        // The system property is read on every access and wins in both modes. Any value given must
        // end in a slash, like the constants, because paths are appended straight after it.
        return System.getProperty("hmrc.baseUrl") ?: if (isTestMode) {
            testUrl;
        } else {
            prodUrl;
        }
    }

    /**
     * A private alias of baseUrl, and endpoint methods use the two forms interchangeably.
     */
    private fun getBaseUrl(): String = baseUrl

    internal val appClientId: String get() {
        return if (isTestMode) {
            testClientId
        } else {
            clientId
        }
    }

    /**
     * Gives the decrypted secret for the current mode, or an empty string if setLoginConfig has
     * not run or decryption returned null.
     */
    internal val appClientSecret: String get() {
        return if (isTestMode) {
            testClientSecret
        } else {
            clientSecret
        }
    }

    /**
     * Decrypts both secrets at once, so that switching modes later needs no new config. A null
     * from decrypt is stored as an empty string rather than failing.
     */
    fun setLoginConfig(loginConfig: AppLoginConfig) {
        testClientSecret = encryptor.decrypt(loginConfig.encTestClientSecret) ?: ""
        clientSecret = encryptor.decrypt(loginConfig.encClientSecret) ?: ""
    }

    //region "API Calls"

    suspend fun postAgentItsaInvitationRequest(agent: AgentSettings, nino: String, signupDetail: SignupDetail, apiVersion: String = "2.0", testScenario: String? = null): Result<String> {
        // The Agent Service Number identifies the agent in the path, and the invitation is POSTed
        // to that agent's invitations collection.
        val url = "${baseUrl}agents/${agent.asn}/invitations"
        // The ITSA invitation carries agentType from the signup detail, while the VAT variant
        // below leaves it out.
        val requestPayload = AgentInvitationPayload(
            service = listOf("MTD-IT"),
            clientType = signupDetail.client_type,
            clientIdType = signupDetail.client_id_type,
            clientId = nino,
            knownFact = signupDetail.known_fact,
            agentType = signupDetail.agent_type
        )
        val bodyString = Json.encodeToString(requestPayload)
        val postResult = postJson(url, bodyString, apiVersion, testScenario)
        return if (postResult.isSuccess) {
            // The invitation id is the last path segment of location, so a location ending in
            // /invitations/ABC123 gives ABC123. If location has no slash, substringAfterLast
            // returns the whole string.
            val invitationLocation = postResult.getOrThrow().location
            val invitationId = invitationLocation.substringAfterLast('/')
            Result.success(invitationId)
        } else {
        // On a failed Result, exceptionOrNull is non-null, so the !! holds here.
        Result.failure(postResult.exceptionOrNull()!!)
        }
    }

    /**
     * Same flow as the ITSA invitation, but the service is MTD-VAT, the client is identified by
     * VRN and no agentType is sent.
     */
    suspend fun postAgentVatInvitationRequest(agent: AgentSettings, vrn: String, signupDetail: SignupDetail, apiVersion: String = "2.0", testScenario: String? = null): Result<String> {
        val url = "${baseUrl}agents/${agent.asn}/invitations"
        val requestPayload = AgentInvitationPayload(
            service = listOf("MTD-VAT"),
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


    /**
     * Returns the raw response whatever its status, because expectSuccess is off, so the caller
     * must check the status itself.
     */
    suspend fun getAgentInvitations(agent: AgentSettings, apiVersion: String = "2.0", testScenario: String? = null): Result<HttpResponse> {
        val url = getBaseUrl() + "agents/" + agent.asn + "/invitations"
        return getJson(url, apiVersion, testScenario)
    }

    /**
     * Same as getAgentInvitations but for one invitation id, and the raw response likewise needs a
     * status check.
     */
    suspend fun getAgentInvitationById(agent: AgentSettings, inviteId: String, apiVersion: String = "2.0", testScenario: String? = null): Result<HttpResponse> {
        val url = getBaseUrl() + "agents/" + agent.asn + "/invitations/" + inviteId
        return getJson(url, apiVersion, testScenario)
    }

    /**
     * A successful delete gives the X-CorrelationId header, or a fixed text when HMRC sends none.
     */
    suspend fun deleteAgentInvitationById(agent: AgentSettings, inviteId: String, apiVersion: String = "2.0", testScenario: String? = null): Result<String> {
        val url = getBaseUrl() + "agents/" + agent.asn + "/invitations/" + inviteId
        return deleteData(url, apiVersion, testScenario)
    }

    /**
     * The signup detail is looked up by the service key, for example MTD-IT. With no entry for
     * that key the method fails before any request is made.
     */
    suspend fun checkAgentRelationship(agent: AgentSettings, client: ClientSettings, service: String, apiVersion: String = "2.0", testScenario: String? = null): Result<PostResult> {
        val promptDetail = client.signup_detail_map[service] ?: return Result.failure(Exception("No signup detail found for service: $service"))

        // MTD-IT clients are identified by NINO, all other services by VRN
        val clientID = if (service == "MTD-IT") client.nino else client.vrn

        // A blank agentType is sent as null rather than as an empty string, while the other fields
        // come straight from the signup detail.
        val clientDetails = AgentInvitationPayload( service = listOf(service), clientType = promptDetail.client_type, clientIdType = promptDetail.client_id_type, clientId = clientID, knownFact = promptDetail.known_fact, agentType = promptDetail.agent_type.ifBlank { null })

        // The relationship check is a POST whose body is the invitation-shaped payload, and the
        // result gives the full PostResult to the caller.
        val url = getBaseUrl() + "agents/" + agent.asn + "/relationships"
        val json = Json.encodeToString(clientDetails)
        return postJson(url, json, apiVersion, testScenario)
    }

    /**
     * Deauthorisation is a PUT of the caller's payload, and it gives the correlation id on
     * success.
     */
    suspend fun deauthoriseAgentRelationship(agent: AgentSettings, clientInvitationDetails: AgentInvitationPayload, apiVersion: String = "2.0", testScenario: String? = null): Result<String> {
        val url = getBaseUrl() + "agents/" + agent.asn + "/deauthorise-client"
        val json = Json.encodeToString(clientInvitationDetails)
        return putJson(url, json, apiVersion, testScenario)
    }

    /**
     * PUT (accept) or DELETE (reject) /agent-authorisation-test-support/invitations/{inviteId}
     */
    suspend fun actionTestModeInviteResponse(
        inviteId: String,
        accept: Boolean,
        apiVersion: String = "1.0",
        testScenario: String? = null
    ): Result<Unit> {
        // Test-support endpoint, so this only succeeds against the sandbox host.
        val url = "${getBaseUrl()}agent-authorisation-test-support/invitations/$inviteId"

        // Accept is a PUT with an empty string, which putJson sends without a body. Reject is a
        // DELETE.
        val response = if (accept) {
            putJson(url, "", apiVersion, testScenario)
        } else {
            deleteData(url, apiVersion, testScenario)
        }
        // map keeps the success or failure but drops the correlation id.
        return response.map { }
    }

    /**
     * GET /test/fraud-prevention-headers/{api}/validation-feedback
     * App-level only
     */
    suspend fun getFraudPreventionHeaderResults(
        api: String,
        apiVersion: String = "1.0"
    ): Result<HttpResponse> {
        // This endpoint needs the app-only client, so a failure to set one up is returned before
        // any URL is built.
        val client = getOrSetupAppOnlyClient().getOrElse { return Result.failure(it) }
        val url = "${getBaseUrl()}test/fraud-prevention-headers/$api/validation-feedback"

        // The app-only client is passed in, so no user client has to exist for this call.
        return getJson(url, apiVersion, client = client)
    }

    /**
     * GET /individuals/person/itsa-status/{nino}/{taxYear}
     */
    suspend fun getIndividualItsaStatus(
        nino: String,
        taxYear: String,
        futureYears: Boolean = true,
        history: Boolean = true,
        apiVersion: String = "2.0",
        testScenario: String? = null
    ): Result<HttpResponse> {
        // The booleans become "true" or "false", so the defaults give
        // futureYears=true&history=true.
        val queryParams = Parameters.build {
            append("futureYears", futureYears.toString())
            append("history", history.toString())
        }
        // Waits up to 10 s for a user client instead of failing at once.
        awaitHttpClient().getOrElse { return Result.failure(it) }

        val url = "${getBaseUrl()}individuals/person/itsa-status/$nino/$taxYear?${queryParams.formUrlEncode()}"
        return getJson(url, apiVersion, testScenario)
    }

    /**
     * PUT /individuals/business/self-employment/{nino}/{businessId}/cumulative/{taxYear}
     */
    suspend fun putSEPeriodSubmission(
        nino: String,
        businessId: String,
        seps: SEPeriodSubmission,
        apiVersion: String = "5.0",
        testScenario: String? = null
    ): Result<String> {
        // The tax year comes from the submission object, not from a parameter, so it must be
        // filled in before this call.
        val taxYear = seps.taxYear
        val url = "${getBaseUrl()}individuals/business/self-employment/$nino/$businessId/cumulative/$taxYear"

        // The put gives the X-CorrelationId header on success.
        return putDataStructure(url, seps.dataStruct, apiVersion, testScenario)
    }


    // ===== Endpoint Functions =====

    // Retrieve self-employment period submission
    // GET /individuals/business/self-employment/{nino}/{businessId}/cumulative/{taxYear}
    suspend fun getSEPeriodSubmission(
        nino: String,
        businessId: String,
        taxYear: String,
        apiVersion: String = "5.0",
        testScenario: String? = null
    ): HmrcDataStructResult {
        // The struct name passed below tells DataStructSerializer which structure to decode the
        // body into.
        val url = "${baseUrl}individuals/business/self-employment/$nino/$businessId/cumulative/$taxYear"
        return getDataStructure(url, "SelfEmploymentPeriod", apiVersion, testScenario)
    }

    // Retrieve UKP period submission
    // GET /individuals/business/property/uk/{nino}/{businessId}/cumulative/{taxYear}
    suspend fun getUKPPeriodSubmission(
        nino: String,
        businessId: String,
        taxYear: String,
        apiVersion: String = "6.0",
        testScenario: String? = null
    ): HmrcDataStructResult {
        // Same cumulative pattern as self-employment, with a different struct name and a different
        // default version.
        val url = "${baseUrl}individuals/business/property/uk/$nino/$businessId/cumulative/$taxYear"
        return getDataStructure(url, "UkPropertyPeriod", apiVersion, testScenario)
    }

    suspend fun putUkpPeriodSubmission(
        nino: String,
        businessId: String,
        ukpPeriodSubmission: UKPPeriodSubmission,
        apiVersion: String = "6.0",
        testScenario: String? = null
    ): Result<String> {
        // As with self-employment, the tax year is read from the submission itself.
        val taxYear = ukpPeriodSubmission.taxYear
        val url = "${baseUrl}individuals/business/property/uk/$nino/$businessId/cumulative/$taxYear"
        return putDataStructure(url, ukpPeriodSubmission.dataStruct, apiVersion, testScenario)
    }

    // Retrieve UK property annual allowances and adjustments
    // GET /individuals/business/property/uk/{nino}/{businessId}/annual/{taxYear}
    suspend fun getUKPAnnualAllowAndAdjust(
        nino: String,
        businessId: String,
        taxYear: String,
        apiVersion: String = "6.0",
        testScenario: String? = null
    ): HmrcDataStructResult {
        // Annual rather than cumulative endpoint for the same business.
        val url = "${baseUrl}individuals/business/property/uk/$nino/$businessId/annual/$taxYear"
        return getDataStructure(url, "UkPropertyAllowAndAdjust", apiVersion, testScenario)
    }

    suspend fun upsertUKPAnnualAllowAndAdjust(
        nino: String,
        ukpAAAPD: AAAProcessData,
        ukpAnnualAllowAndAdjust: UKPAnnualAllowAndAdjust,
        apiVersion: String = "6.0",
        testScenario: String? = null
    ): Result<String> {
        // Tax year and business id both come from the process data's business summary, not from
        // parameters.
        val taxYear = ukpAAAPD.taxYear
        val businessId = ukpAAAPD.businessSummary.businessId
        val url = "${baseUrl}individuals/business/property/uk/$nino/$businessId/annual/$taxYear"
        return putDataStructure(url, ukpAnnualAllowAndAdjust.dataStruct, apiVersion, testScenario)
    }


    // Retrieve foreign property period submission
    // GET /individuals/business/property/foreign/{nino}/{businessId}/cumulative/{taxYear}
    // Same pattern as other property types.
    suspend fun getForeignPropPeriodSubmission(
        nino: String,
        businessId: String,
        taxYear: String,
        apiVersion: String = "6.0",
        testScenario: String? = null
    ): HmrcDataStructResult {
        // Foreign property cumulative period, decoded as ForeignPropertyPeriod.
        val url = "${baseUrl}individuals/business/property/foreign/$nino/$businessId/cumulative/$taxYear"
        return getDataStructure(url, "ForeignPropertyPeriod", apiVersion, testScenario)
    }

    suspend fun putForeignPropPeriodSubmission(
        nino: String,
        businessId: String,
        fpPeriodSubmission: FPPeriodSubmission,
        apiVersion: String = "6.0",
        testScenario: String? = null
    ): Result<String> {
        // The tax year comes from the submission, as in the UK property put.
        val taxYear = fpPeriodSubmission.taxYear
        val url = "${baseUrl}individuals/business/property/foreign/$nino/$businessId/cumulative/$taxYear"
        return putDataStructure(url, fpPeriodSubmission.dataStruct, apiVersion, testScenario)
    }

    // Retrieve foreign property annual allowances and adjustments
    // GET /individuals/business/property/foreign/{nino}/{businessId}/annual/{taxYear}
    // DS: FPropertyAllowAndAdjust
    suspend fun getFPAnnualAllowAndAdjust(
        nino: String,
        businessId: String,
        taxYear: String,
        apiVersion: String = "6.0",
        testScenario: String? = null
    ): HmrcDataStructResult {
        // Foreign property annual adjustments, decoded as FPropertyAllowAndAdjust.
        val url = "${baseUrl}individuals/business/property/foreign/$nino/$businessId/annual/$taxYear"
        return getDataStructure(url, "FPropertyAllowAndAdjust", apiVersion, testScenario)
    }

    suspend fun upsertFPAnnualAllowAndAdjust(
        nino: String,
        fpAAAPD: AAAProcessData,
        fpAnnualAllowAndAdjust: FPAnnualAllowAndAdjust,
        apiVersion: String = "6.0",
        testScenario: String? = null
    ): Result<String> {
        // Business id and tax year come from the process data.
        val businessId = fpAAAPD.businessSummary.businessId
        val taxYear = fpAAAPD.taxYear
        val url = "${baseUrl}individuals/business/property/foreign/$nino/$businessId/annual/$taxYear"
        return putDataStructure(url, fpAnnualAllowAndAdjust.dataStruct, apiVersion, testScenario)
    }

    class ErrorResult(errorCode: Int, errorMessage: String) {}

    /**************************************************************************************************************
    *                                                    POST
    ***************************************************************************************************************/

    /*
    *         Trigger Business Source Adjustable Summaries
    */

    suspend fun postTriggerAdjustableSummary(
        nino: String,
        triggerData: AAAProcessData,
        apiVersion: String = "7.0",
        testScenario: String? = null
    ): Result<PostResult> {

        // The trigger endpoint takes only the NINO in its path, and the accounting period and
        // business go in the body.
        val url = "${baseUrl}individuals/self-assessment/adjustable-summary/$nino/trigger"

        // The pair's first and second are used as the start and end dates of the accounting
        // period, each written with toString.
        val period = PeriodUtil.datesFromTaxYear(triggerData.taxYear)

        val accountingPeriod = TriggerBusinessSourceAdjustableSummaryPayload.AccountingPeriod(
            startDate = period.first.toString(),
            endDate = period.second.toString()
        )
        val triggerPayload = TriggerBusinessSourceAdjustableSummaryPayload(
            accountingPeriod = accountingPeriod,
            typeOfBusiness = triggerData.businessSummary.typeOfBusiness,
            businessId = triggerData.businessSummary.businessId
        )

        // Encoded with the service's Json instance, whose settings mostly matter for decoding.
        val jsonString = json.encodeToString<TriggerBusinessSourceAdjustableSummaryPayload>(triggerPayload)

        return postJson(
            url,
            jsonString,
            apiVersion,
            testScenario
        )
    }

    /**************************************************************************************************************
    *                                                    GET
    ***************************************************************************************************************/

    /*
    *         Business Source Adjustable Summaries
    */

    suspend fun getBSAdjustableSummaries(
        nino: String,
        taxYear: String,
        apiVersion: String = "7.0",
        testScenario: String? = null
    ): HmrcDataStructResult {

        // Lists the adjustable summaries for the tax year as one BSAdjustableSummaries structure.
        val url = "${baseUrl}individuals/self-assessment/adjustable-summary/$nino/$taxYear"

        return getDataStructure(
            url = url,
            structName = "BSAdjustableSummaries",
            apiVersion = apiVersion,
            testScenario = testScenario)
    }

    /*
    *        Self Employment Annual Allowances and Adjustments
    */

    suspend fun getSEAnnualAllowAndAdjust(
        nino: String,
        businessId: String,
        taxYear: String,
        apiVersion: String = "5.0",
        testScenario: String? = null
    ): HmrcDataStructResult {

        // Self-employment annual endpoint, decoded as SEAnnualAllowAndAdjust.
        val url = "${baseUrl}individuals/business/self-employment/$nino/$businessId/annual/$taxYear"

        return getDataStructure(
            url = url,
            structName = "SEAnnualAllowAndAdjust",
            apiVersion = apiVersion,
            testScenario = testScenario)
    }

    /*
    *         Losses And Claims
    */

    suspend fun getLossesAndClaims(
        nino: String,
        businessId: String,
        taxYear: String,
        apiVersion: String = "7.0",
        testScenario: String? = null
    ): HmrcDataStructResult {

        // Loss claims are addressed by NINO, business id and tax year, and this URL is also used
        // by the put and delete below.
        val url = "${baseUrl}individuals/losses/$nino/businesses/$businessId/loss-claims/$taxYear"

        return getDataStructure(
            url = url,
            structName = "LossesAndClaims",
            apiVersion = apiVersion,
            testScenario = testScenario)
    }


    /*
    *   Losses And Claims
    */
    suspend fun putLossesAndClaims(
        nino: String,
        businessId: String,
        taxYear: String,
        newLAC: LossesAndClaims,
        apiVersion: String = "7.0",
        testScenario: String? = null
    ): Result<String> {

        // The PUT replaces the claims at this URL with the encoded DataStruct.
        val url = "${baseUrl}individuals/losses/$nino/businesses/$businessId/loss-claims/$taxYear"

        return putDataStructure(
            url = url,
            ds = newLAC.dataStruct,
            apiVersion = apiVersion,
            testScenario = testScenario
        )
    }

    suspend fun deleteLossesAndClaims(
        nino: String,
        businessId: String,
        taxYear: String,
        apiVersion: String = "7.0",
        testScenario: String? = null
    ): Result<String> {

        // A DELETE on the same loss-claims URL gives the correlation id on success.
        val url = "${baseUrl}individuals/losses/$nino/businesses/$businessId/loss-claims/$taxYear"

        return deleteData(
            url = url,
            apiVersion = apiVersion,
            testScenario = testScenario
        )
    }

    /*
    *        Tax Liability Adjustments
    */

    suspend fun getTaxLiabilityAdjustments(
        nino: String,
        taxYear: String,
        apiVersion: String = "1.0",
        testScenario: String? = null
    ): HmrcDataStructResult {

        // Tax liability adjustments are keyed only by NINO and tax year.
        val url = "${baseUrl}individuals/tax-liability/adjustments/$nino/$taxYear"

        return getDataStructure(
            url = url,
            structName = "TaxLiabilityAdjustments",
            apiVersion = apiVersion,
            testScenario = testScenario)
    }

    suspend fun putTaxLiabilityAdjustments(
        nino: String,
        taxYear: String,
        newTla: TaxLiabilityDataModel.TaxLiabilityAdjustments,
        apiVersion: String = "1.0",
        testScenario: String? = null
    ): Result<String> {

        // Same URL as the get, written with a PUT of the model's DataStruct.
        val url = "${baseUrl}individuals/tax-liability/adjustments/$nino/$taxYear"

        return putDataStructure(
            url = url,
            ds = newTla.dataStruct,
            apiVersion = apiVersion,
            testScenario = testScenario
        )
    }

    // Delete a tax liability adjustment
    suspend fun deleteTaxLiabilityAdjustments(nino: String, taxYear: String, apiVersion: String = "1.0", testScenario: String? = null): Result<String> {
        // Same URL again, sent as a DELETE.
        val url= getBaseUrl()+"individuals/tax-liability/adjustments/$nino/$taxYear"
        return deleteData(url, apiVersion, testScenario)
    }

    // Submit self-employment business source adjustments
    suspend fun postSEBSAdjustments(nino: String, calculationId: String,taxYear: String, seBSAdjustments: SEBSAdjustments, apiVersion: String = "7.0", testScenario: String? = null): Result<PostResult> {
        // The calculation id sits in the path between the business type and "adjust", and the body
        // is the adjustments DataStruct.
        val url=getBaseUrl()+"individuals/self-assessment/adjustable-summary/$nino/self-employment/$calculationId/adjust/$taxYear"
        val ds=seBSAdjustments.dataStruct
        return postDataStructure( url, ds, apiVersion, testScenario)
    }

    // Fetch the self-employment adjustable summary
    suspend fun getSEBSAdjustableSummary(nino: String, calculationId: String, taxYear: String, apiVersion: String = "7.0", testScenario: String? = null): Result<SEBSAdjustableSummary> {
        val url=getBaseUrl()+"individuals/self-assessment/adjustable-summary/$nino/self-employment/$calculationId/$taxYear"
        // Maps the four HmrcDataStructResult cases onto Result. NotFound and NotAuthorized become
        // plain exceptions that carry only their text, while Failure passes on the original error.
        return when (val result = getDataStructure(url,"SEBSAdjustableSummary", apiVersion, testScenario)) {
            is HmrcDataStructResult.Success -> return Result.success(SEBSAdjustableSummary(result.dataStruct))
            is HmrcDataStructResult.NotFound -> { Result.failure(Exception("Not Found")) }
            is HmrcDataStructResult.NotAuthorized -> { Result.failure(Exception("Not Authorized"))}
            is HmrcDataStructResult.Failure -> Result.failure(result.error)
        }
    }

    // Submit UK property business source adjustments
    suspend fun postUKPBSAdjustments(nino: String, calculationId: String,taxYear: String, ukpBSAdjustments: UKPBSAdjustments, apiVersion: String = "7.0", testScenario: String? = null): Result<PostResult> {
        // UK property counterpart of the self-employment adjustment POST.
        val url=getBaseUrl()+"individuals/self-assessment/adjustable-summary/$nino/uk-property/$calculationId/adjust/$taxYear"
        val ds=ukpBSAdjustments.dataStruct
        return postDataStructure( url, ds, apiVersion, testScenario )
    }

    // Fetch the UK property adjustable summary
    suspend fun getUKPBSAdjustableSummary(nino: String, calculationId: String, taxYear: String, apiVersion: String = "7.0", testScenario: String? = null): Result<UKPBSAdjustableSummary> {
        val url=getBaseUrl()+"individuals/self-assessment/adjustable-summary/$nino/uk-property/$calculationId/$taxYear"
        // Same mapping as the self-employment summary, wrapping the decoded struct in
        // UKPBSAdjustableSummary.
        return when (val result = getDataStructure(url,"UKPBSAdjustableSummary", apiVersion, testScenario)) {
            is HmrcDataStructResult.Success -> return Result.success(UKPBSAdjustableSummary(result.dataStruct))
            is HmrcDataStructResult.NotFound -> { Result.failure(Exception("Not Found")) }
            is HmrcDataStructResult.NotAuthorized -> { Result.failure(Exception("Not Authorized"))}
            is HmrcDataStructResult.Failure -> Result.failure(result.error)
        }
    }

    /*
    ==========================
    FPBS ADJUSTABLE SUMMARY
    ==========================
    */

    suspend fun postFPBSAdjustments(nino: String, calculationId: String, taxYear: String, fpBSAdjustments: FPBSAdjustments,
                                    apiVersion: String = "7.0",
                                    testScenario: String? = null
    ): Result<PostResult> {
        // Foreign property counterpart, with foreign-property as the path segment.
        val url = "${getBaseUrl()}individuals/self-assessment/adjustable-summary/$nino/foreign-property/$calculationId/adjust/$taxYear"
        val ds: DataStruct = fpBSAdjustments.dataStruct
        return postDataStructure(url, ds, apiVersion, testScenario)
    }

    suspend fun getFPBSAdjustableSummary(nino: String, calculationId: String, taxYear: String,
                                         apiVersion: String = "7.0",
                                         testScenario: String? = null
    ): Result<FPBSAdjustableSummary> {
        val url = "${getBaseUrl()}individuals/self-assessment/adjustable-summary/$nino/foreign-property/$calculationId/$taxYear"
        // Success wraps the DataStruct, and the other cases fail as in the other summary getters.
        return when (val dsr = getDataStructure(url,"FPBSAdjustableSummary",apiVersion,testScenario)) {
            is HmrcDataStructResult.Success -> {
                val fPBSAdjustments = FPBSAdjustableSummary(dsr.dataStruct)
                Result.success(fPBSAdjustments)
            }
            is HmrcDataStructResult.NotFound -> Result.failure(Exception("Not Found"))
            is HmrcDataStructResult.NotAuthorized -> Result.failure(Exception("Not Authorized"))
            is HmrcDataStructResult.Failure -> Result.failure(dsr.error)
        }
    }

    suspend fun upsertSEAnnualAllowAndAdjust(nino: String, seAAAPD: AAAProcessData,
                                             sEAnnualAllowAndAdjust: SEAnnualAllowAndAdjust,
                                             apiVersion: String = "5.0",
                                             testScenario: String? = null
    ): Result<String> {
        val taxYear = seAAAPD.taxYear
        val businessId = seAAAPD.businessSummary.businessId
        // The URL is joined from two strings, and the second begins straight after the slash that
        // ends the first.
        val url = "${getBaseUrl()}individuals/business/self-employment/$nino/" +
                "$businessId/annual/$taxYear"
        val ds = sEAnnualAllowAndAdjust.dataStruct
        return putDataStructure(url,ds,apiVersion,testScenario)
    }

    /**
     * A DELETE on the same annual URL that the upsert above writes to.
     */
    suspend fun deleteSEAnnualAllowAndAdjust(nino: String, businessId: String, taxYear: String,
                                           apiVersion: String = "5.0",
                                           testScenario: String? = null
    ): Result<String> {
        val url = "${getBaseUrl()}individuals/business/self-employment/$nino/" +
                "$businessId/annual/$taxYear"
        return deleteData(url,apiVersion,testScenario)
    }

    suspend fun deletePropertyAnnualAllowAndAdjust(nino: String, businessId: String, taxYear: String,
                                                apiVersion: String = "5.0",
                                                testScenario: String? = null
    ): Result<String> {
        // The path has property with no uk or foreign segment, and the default version is 5.0.
        val url = "${getBaseUrl()}individuals/business/property/$nino/" +
                "$businessId/annual/$taxYear"
        return deleteData(url,apiVersion,testScenario)
    }

    /**
     * Decoded as listOfBusinesses, and NotFound or NotAuthorized come back as their own result
     * cases rather than as failures.
     */
    suspend fun getBusinessList(nino: String, apiVersion: String = "2.0", testScenario: String? = null): HmrcDataStructResult {
        val fullUrl = getBaseUrl() + "individuals/business/details/$nino/list"
        return getDataStructure(fullUrl, "listOfBusinesses", apiVersion, testScenario)
    }

    /**
     * Sets the quarterly period type of one business for one tax year with a PUT.
     */
    suspend fun putQuarterlyPeriodType(nino: String, businessId: String, taxYear: String, quarterType: String, apiVersion: String = "2.0", testScenario: String? = null): Result<String> {
        // Request body for the quarterly period type update
        @Serializable
        data class QuarterlyTypeChoice(val quarterlyPeriodType: String)

        // Serialises as {"quarterlyPeriodType": value}, where the value is the caller's string.
        val qtc = QuarterlyTypeChoice(quarterType)
        val fullUrl = getBaseUrl() + "individuals/business/details/$nino/$businessId/$taxYear"
        // The local class is serialised through its generated serializer, because the reified
        // overload cannot reach a local type.
        val dataStructToPut = json.encodeToString(QuarterlyTypeChoice.serializer(), qtc)
        return putJson(fullUrl, dataStructToPut, apiVersion, testScenario)
    }

    /**
     * Test-user creation uses the app-only client and never sends a test scenario.
     */
    suspend fun createTestUser(testUserDetail: TestUserRequest, apiVersion: String = "1.0"): Result<PostResult> {
        val client = getOrSetupAppOnlyClient().getOrElse { return Result.failure(it) }
        val fullUrl = getBaseUrl() + "create-test-user/individuals"
        // Uses the library's default Json, not the service instance.
        val dataStructToPost = Json.encodeToString(TestUserRequest.serializer(), testUserDetail)

        return postJson(fullUrl, dataStructToPost, apiVersion, null, client)
    }

    /**
     * Same as createTestUser, but at the agents path.
     */
    suspend fun createTestAgent(testAgentDetail: TestUserRequest, apiVersion: String = "1.0"): Result<PostResult> {
        val client = getOrSetupAppOnlyClient().getOrElse { return Result.failure(it) }
        val fullUrl = getBaseUrl() + "create-test-user/agents"
        val dataStructToPost = Json.encodeToString(TestUserRequest.serializer(), testAgentDetail)

        return postJson(fullUrl, dataStructToPost, apiVersion, null, client)
    }

    /**
     * Only the first status in the list is sent, and an empty list fails without a request.
     */
    suspend fun amendItsaTestStatus(nino: String, taxYear: String, itsaTestStatus: IndividualItsaStatus, apiVersion: String = "1.0"): Result<PostResult> {
        val firstStatus = itsaTestStatus.itsaStatuses.firstOrNull()
            ?: return Result.failure(Exception("No itsa test status to amend"))

        val fullUrl = getBaseUrl() + "individuals/self-assessment-test-support/itsa-status/$nino/$taxYear"
        // The body is a single status element, not the wrapper object.
        val dataStructToPost = json.encodeToString(IndividualItsaStatus.ItsaStatusElement.serializer(), firstStatus)

        return postJson(fullUrl, dataStructToPost, apiVersion, null)
    }

    /**
     * Creates a test business for a test user.
     *
     * @param nino The NINO of the test user.
     * @param testBusiness The business details to be created.
     * @return A Result containing the response from HMRC.
     */
    suspend fun createTestBusiness(
        nino: String,
        testBusiness: TestBusiness,
        apiVersion: String = "1.0"
    ): Result<PostResult> {
        // Test-support endpoint on the user client, with no test scenario.
        val url = getBaseUrl() + "individuals/self-assessment-test-support/business/$nino"
        // The reified encodeToString uses the service's Json configuration.
        val jsonPayload = json.encodeToString(testBusiness)
        return postJson(url, jsonPayload, apiVersion, null)
    }

    /**
     * Deletes the test-support vendor state held for a test user.
     *
     * @param nino The NINO of the test user.
     * @return A Result containing the response from HMRC.
     */
    suspend fun deleteTestData(
        nino: String,
        apiVersion: String = "1.0"
    ): Result<String> {
        // A blank NINO would otherwise delete vendor state with an empty query value, so it is
        // refused up front.
        if (nino.isBlank()) return Result.failure(Exception("NINO cannot be blank for deleteTestData"))

        // The NINO goes in the query string, form-URL-encoded, for example nino=AB123456C.
        val queryParams = Parameters.build {
            append("nino", nino)
        }

        val url = getBaseUrl() + "individuals/self-assessment-test-support/vendor-state?${queryParams.formUrlEncode()}"
        return deleteData(url, apiVersion)
    }

    /**
     * Retrieves the details of a specific business for a user.
     */
    suspend fun getBusinessDetail(
        nino: String,
        businessId: String,
        apiVersion: String = "2.0",
        testScenario: String? = null
    ): Result<BusinessDetail> {
        // Business details for one business, decoded as BusinessDetail.
        val url = getBaseUrl() + "individuals/business/details/$nino/${businessId}"
        val hmrcDataResult = getDataStructure(url, "BusinessDetail", apiVersion, testScenario)
        // Maps the result cases onto Result in the same way as the adjustable summary getters.
        return when(hmrcDataResult) {
            is HmrcDataStructResult.Success -> Result.success(BusinessDetail(hmrcDataResult.dataStruct))
            is HmrcDataStructResult.NotFound -> Result.failure(Exception("Not Found"))
            is HmrcDataStructResult.NotAuthorized -> Result.failure(Exception("Not Authorized"))
            is HmrcDataStructResult.Failure -> Result.failure(hmrcDataResult.error)
        }
    }

    /**
     * Retrieves the accounting type for a specific business for a user.
     */
    suspend fun getAccountingType(
        nino: String,
        businessId: String,
        taxYear: String,
        apiVersion: String = "2.0",
        testScenario: String? = null
    ): Result<String> {
        // The accounting type is read for one business and tax year.
        val url = getBaseUrl() + "individuals/business/details/$nino/$businessId/$taxYear/accounting-type"
        
        // mapCatching turns anything thrown inside into a failure: a non-2xx status, a body that
        // is not JSON, or a missing accountingType key through !!.
        return getJson(url, apiVersion, testScenario).mapCatching { response ->
            if (!response.status.isSuccess()) {
                throw Exception("$url:\n${response.status}\n${response.bodyAsText()}")
            }
            val jsonTxt = response.bodyAsText()

            // The value is read as primitive content, so {"accountingType":"X"} gives X without
            // quotes.
            json.decodeFromString(JsonObject.serializer(), jsonTxt)["accountingType"]!!.jsonPrimitive.content
        }
    }

    suspend fun setAccountingType(
        nino: String,
        businessId: String,
        taxYear: String,
        accountingType: String,
        apiVersion: String = "2.0",
        testScenario: String? = null
    ): Result<String> {
        // Same URL as the getter, written with a PUT.
        val url = "${getBaseUrl()}individuals/business/details/${nino}/${businessId}/${taxYear}/accounting-type"

        // The body is the single-field object {"accountingType": value}.
        val jsonTxt = json.encodeToString<JsonObject>(buildJsonObject {
            put("accountingType", accountingType)
        })

        return putJson(url, jsonTxt, apiVersion, testScenario)
    }

    // A 404 answer means no periods of account exist and yields a null value.
    suspend fun getPeriodsOfAccount(
        nino: String,
        businessId: String,
        taxYear: String,
        apiVersion: String = "2.0",
        testScenario: String? = null
    ): Result<PeriodsOfAccount?> {
        // Periods of account for one business and tax year.
        val url =
            "${getBaseUrl()}individuals/business/details/${nino}/${businessId}/${taxYear}/periods-of-account"

        // A 2xx response decodes into PeriodsOfAccount, a 404 gives a successful null, and any
        // other status becomes a failure through mapCatching.
        return getJson(url, apiVersion, testScenario).mapCatching { res ->
            if (res.status.isSuccess()) {
                val jsonTxt = res.bodyAsText()
                json.decodeFromString<PeriodsOfAccount>(jsonTxt)
            } else if (res.status == HttpStatusCode.NotFound) {
                // A 404 is logged at info level, not as an error, because it is an expected
                // outcome.
                Log.i { "getPeriodsOfAccount: not found for ${nino}, ${taxYear} and ${businessId}" }
                null
            } else {
                throw Exception("${url}:\n${res.status}\n${res.bodyAsText()}")
            }
        }
    }

    suspend fun setPeriodsOfAccount(
        nino: String,
        businessId: String,
        taxYear: String,
        periodsOfAccount: PeriodsOfAccount,
        apiVersion: String = "2.0",
        testScenario: String? = null
    ): Result<String> {
        val url =
            "${getBaseUrl()}individuals/business/details/${nino}/${businessId}/${taxYear}/periods-of-account"

        // The whole PeriodsOfAccount object is encoded as the PUT body.
        val jsonTxt = json.encodeToString(periodsOfAccount)

        return putJson(url, jsonTxt, apiVersion, testScenario)
    }

    // **********************************************************************
    // Late Accounting Date Rule
    // **********************************************************************

    suspend fun getLateAccountingDateRule(
        nino: String,
        businessId: String,
        taxYear: String,
        apiVersion: String = "2.0",
        testScenario: String? = null
    ): Result<LateAccountingDateRule> {
        // The late accounting date rule election for one business and tax year.
        val url = "${baseUrl}individuals/business/details/$nino/$businessId/$taxYear/late-accounting-date-rule-election"
        // runCatching also captures the failure that getOrThrow raises when no client is
        // available.
        return runCatching {
            val response = getJson(url, apiVersion, testScenario).getOrThrow()
            if (!response.status.isSuccess())
                throw Exception("$url:\n${response.status}\n${response.bodyAsText()}")
            val jsonTxt = response.bodyAsText()
            json.decodeFromString<LateAccountingDateRule>(jsonTxt)
        }
    }

    // Disapply posts an empty body; withdraw deletes the election.
    suspend fun setLateAccountingDateRuleAction(
        nino: String,
        businessId: String,
        taxYear: String,
        action: String,
        apiVersion: String = "2.0",
        testScenario: String? = null
    ): Result<String> {
        // Only the two actions below are accepted. Any other value throws IllegalArgumentException
        // straight to the caller instead of returning a failed Result.
        when (action) {
            "disapply" -> {
                val url = "${baseUrl}individuals/business/details/$nino/$businessId/$taxYear/late-accounting-date-rule-election/disapply"
                // The PostResult is discarded, and success gives an empty string.
                return postJson(url, "", apiVersion, testScenario).map { "" }

            }
            "withdraw" -> {
                val url = "${baseUrl}individuals/business/details/$nino/$businessId/$taxYear/late-accounting-date-rule-election/withdraw"
                // Withdraw gives the correlation id from deleteData.
                return deleteData(url, apiVersion, testScenario)

            }
            else -> throw IllegalArgumentException("action must be disapply or withdraw")
        }
    }

    /**
     * Decoded as ForeignPropertyDetails for the given business and tax year.
     */
    suspend fun getForeignPropertyDetails(nino: String, businessId: String, taxYear: String, apiVersion: String="6.0", testScenario: String? = null): HmrcDataStructResult {
        val url = "${baseUrl}individuals/business/property/foreign/$nino/$businessId/details/$taxYear"
        return getDataStructure(url, "ForeignPropertyDetails", apiVersion, testScenario)
    }

    /** Upserts the details of a foreign property in the IT system for a person
     *
     * An empty propertyId creates the details with a POST; otherwise the details of the
     * property with that propertyId are amended with a PUT.
     *
     * @param [nino] National Insurance Number
     * @param [businessId] The business ID
     * @param [taxYear] The tax year the details apply to
     * @param [newDetail] The new property details. Leave the propertyId attribute blank (empty) to create a new
     *                    address else this function will update the record that has the given propertyId.
     * @param [apiVersion] The HMRC API version to use
     * @param [testScenario] Optional test scenario passed on with the request
     * @return [Result] The correlation ID of a created record, or the result of the amend call.
     */
    suspend fun upsertForeignPropertyDetails(
        nino: String,
        businessId: String,
        taxYear: String,
        newDetail: ForeignPropertyDetail,
        apiVersion: String = "6.0",
        testScenario: String? = null
    ): Result<String> {
        // Only a truly empty id takes the create branch, so an id made of spaces is sent as an
        // amend.
        if (newDetail.propertyId.isEmpty()) {
            // No property ID yet, so create (POST) the foreign property details
            val url = "${getBaseUrl()}individuals/business/property/foreign/$nino/$businessId/details/$taxYear"
            // The same serializer is used on both branches, so the propertyId field goes in the
            // body either way.
            val jsonString = json.encodeToString(ForeignPropertyDetail.serializer(), newDetail)
            val postResult = postJson(url, jsonString, apiVersion, testScenario)
            // The correlation id is taken from the POST result, so both branches give a String.
            return postResult.fold(
                onSuccess = { raw -> Result.success(raw.correlationId) },
                onFailure = { Result.failure(it) })
        } else {
            // The property ID is provided, so amend (PUT) the foreign property details
            val url = "${getBaseUrl()}individuals/business/property/foreign/$nino/details/${newDetail.propertyId}/$taxYear"
            // The amend URL carries the propertyId but no business id.
            val jsonString = json.encodeToString(ForeignPropertyDetail.serializer(), newDetail)
            // The PUT gives the correlation id on success.
            return putJson(url, jsonString, apiVersion, testScenario)
        }
    }

    /** Retrieves the income and expenditure obligations of a person between two dates
     */
    suspend fun getItsaIncomeAndExpendObligations(
        nino: String,
        fromDate: String,
        toDate: String,
        apiVersion: String = "3.0",
        testScenario: String? = null
    ): Result<IncomeAndExpenditureObligations> {
        // The dates are appended as fromDate and toDate query parameters in the caller's own
        // format.
        val obligationUrl = "${getBaseUrl()}obligations/details/$nino/income-and-expenditure?" + Parameters.build {
            append("fromDate", fromDate)
            append("toDate", toDate)
        }.formUrlEncode()

        val responseHttp = getJson(obligationUrl, apiVersion, testScenario)

        // A missing client or other failure is passed on unchanged.
        if (responseHttp.isFailure) {
            val ex = responseHttp.exceptionOrNull() ?: Exception("Unknown error")
            return Result.failure(ex)
        }
        val response = responseHttp.getOrThrow()
        // Only 2xx responses are decoded. A decode error throws out of the method instead of
        // becoming a failure.
        if (response.status.isSuccess()) {
            val rawResponse = response.bodyAsText()
            val obligations = json
                .decodeFromString<IncomeAndExpenditureObligations>(rawResponse)
            return Result.success(obligations)
        } else {
            // Unlike the final declaration call below, a 404 here is a failure.
            return Result.failure(Exception("$obligationUrl:\n${response.status}\n${response.bodyAsText()}"))
        }
    }

    /**
     * Retrieve an individual's Final Declaration obligation details.
     *
     * A 404 response is treated as having no obligations.
     *
     * @param nino Individual's National Insurance Number.
     * @param apiVersion The API version to request from HMRC, 3.0 by default.
     * @param testScenario [SANDBOX] optional test scenario.
     * @return HMRC response.
     */
    suspend fun getFinalDeclarationObligations(
        nino: String,
        apiVersion: String = "3.0",
        testScenario: String? = null
    ): Result<FinalDeclarationObligations> {
        // Crystallisation obligations take no date range.
        val url = "${getBaseUrl()}obligations/details/$nino/crystallisation"

        val result = getJson(url, apiVersion, testScenario)
        // A failure from getJson means no response was received, so it is passed on.
        if (!result.isSuccess) {
            return Result.failure(result.exceptionOrNull() ?: Exception("Unknown error"))
        }
        val response = result.getOrThrow()

        if (!response.status.isSuccess()) {
            // A 404 becomes an empty obligations list, so callers see "none" as a success.
            if (response.status == HttpStatusCode.NotFound) {
                return Result.success(FinalDeclarationObligations(obligations = emptyList()))
            }
            val code = response.status
            return Result.failure(Exception("$url:\n$code\n${response.bodyAsText()}"))
        }

        // Decode errors here throw rather than become failures.
        val jsonTxt = response.bodyAsText()
        val obligations = json.decodeFromString<FinalDeclarationObligations>(jsonTxt)
        return Result.success(obligations)
    }

    /**
     * Retrieve the HMRC Assist report for a tax calculation.
     *
     * @param nino user's National Insurance Number.
     * @param taxYear user's Tax Year.
     * @param calculationId an Unique Identifier for a Tax Calculation.
     * @param apiVersion The API version to request from HMRC, 1.0 by default.
     * @param testScenario [SANDBOX] optional test scenario.
     * @return HMRC response.
     */
    suspend fun getHmrcAssistMessages(
        nino: String,
        taxYear: String,
        calculationId: String,
        apiVersion: String = "1.0",
        testScenario: String? = null
    ): Result<HMRCAssist> {

        // The calculation id is the last path segment of the report URL.
        val url =
            getBaseUrl() +
                    "individuals/self-assessment/assist/reports/$nino/$taxYear/${calculationId}"

        // The report is produced by a POST with no body, and the response text arrives already
        // read in PostResult.
        return postJson(url, "", apiVersion, testScenario).mapCatching { result ->

            val jsonTxt = result.bodyText

            // 'Unwrap' an empty response into an empty `HMRCAssist` object.
            if (jsonTxt.isBlank()) {
                // The empty report has a blank reportId, so acknowledgeHMRCAssistMessage sends
                // nothing for it. Its correlationId is filled with the calculation id.
                return@mapCatching HMRCAssist(
                    calculationId = calculationId,
                    nino = nino,
                    taxYear = taxYear,
                    messages = emptyList<HMRCAssist.Message>(),
                    correlationId = calculationId,
                    reportId = ""
                )
            }

            json.decodeFromString<HMRCAssist>(jsonTxt)
        }
    }


    /**
     * Acknowledge an HMRC Assist report.
     *
     * Nothing is sent when the report has no report id.
     *
     * @param nino user's National Insurance Number.
     * @param hmrcAssist HMRC Assist report object to indicate the specific report to acknowledge.
     * @param apiVersion The API version to request from HMRC, 1.0 by default.
     * @param testScenario [SANDBOX] optional test scenario.
     * @return HMRC response.
     */
    suspend fun acknowledgeHMRCAssistMessage(
        nino: String,
        hmrcAssist: HMRCAssist,
        apiVersion: String = "1.0",
        testScenario: String? = null
    ): Result<Unit> {

        // Only a report with a report id can be acknowledged.
        if (hmrcAssist.reportId.isNotBlank()) {

            // Both the report id and the correlation id of the report go in the path.
            val url =
                getBaseUrl() +
                        "individuals/self-assessment/assist/reports/acknowledge/$nino/${hmrcAssist.reportId}/${hmrcAssist.correlationId}"

            // The empty mapCatching block turns a successful PostResult into Unit.
            return postJson(url, "", apiVersion, testScenario).mapCatching {
                // The response body is not needed, failures are still passed on.
            }
        } else {
            // Does nothing, i.e. no HMRC report exists.
            return Result.success(Unit)
        }

    }

    /**
     * Trigger a Self Assessment tax calculation for a tax year.
     *
     * @param nino user's National Insurance Number.
     * @param taxYear user's Tax Year.
     * @param calculationType user's calculation type.
     * @param apiVersion The API version to request from HMRC.
     * @param testScenario [SANDBOX] optional test scenario.
     * @return the id of the triggered calculation.
     */
    suspend fun triggerTaxCalculation(
        nino: String,
        taxYear: String,
        calculationType: String,
        apiVersion: String,
        testScenario: String?
    ): Result<String> {

        // The calculation type is the last path segment of the trigger URL.
        val url =
            getBaseUrl() +
                    "individuals/calculations/$nino/self-assessment/$taxYear/trigger/$calculationType"

        // The trigger is a POST with no body, and the new id is read from the response JSON.
        val result = postJson(url, "", apiVersion, testScenario)
        if (result.isSuccess) {
            val response = result.getOrThrow()
            // A body that is not JSON, or one without calculationId, makes this code throw out of
            // the method rather than give a failed Result.
            val jsonObject = json.decodeFromString<JsonObject>(JsonObject.serializer(), response.bodyText)
            val calculationId = jsonObject["calculationId"]!!.jsonPrimitive.content
            return Result.success(calculationId)
        }
        // On this path the result is a failure, so exceptionOrNull already has a value.
        return Result.failure(result.exceptionOrNull() ?: Exception("Unknown error"))
    }

    /**
     * Gets existing tax calculations for a tax year using the list calculations endpoint
     */
    suspend fun getTaxCalculations(
        nino: String,
        taxYear: String,
        apiVersion: String = "8.0",
        testScenario: String? = null
    ): Result<TaxCalculations> {
        // Lists every calculation of the tax year.
        val url = "${getBaseUrl()}individuals/calculations/$nino/self-assessment/$taxYear"
        val result = getJson(url, apiVersion, testScenario)
        // A failed Result always holds an exception, so the first return is the one taken.
        if (result.isFailure) {
            result.exceptionOrNull()?.let { return Result.failure(it) }
            return Result.failure(Exception("Unknown error"))
        }
        val httpResponse = result.getOrThrow()
        // Only a 2xx response is decoded into TaxCalculations.
        if (httpResponse.status.isSuccess()) {
            val jsonTxt = httpResponse.bodyAsText()
            val response = json.decodeFromString<TaxCalculations>(jsonTxt)
            return Result.success(response)
        } else {
            // No calculations exist yet for this tax year
            if (httpResponse.status == HttpStatusCode.NotFound) {
                // No calculations yet is reported as a success with an empty list.
                return Result.success(TaxCalculations(emptyList()))
            } else {
                return Result.failure(Exception("$url:\n${httpResponse.status}\n${httpResponse.bodyAsText()}"))
            }
        }
    }

    /**
     * Gets calculation details using the retrieve calculation endpoint
     */
    suspend fun getTaxIndividualCalculation(
        nino: String,
        taxYear: String,
        calculationId: String,
        apiVersion: String = "8.0",
        testScenario: String? = null
    ): Result<IndividualCalculation> {
        // Retrieves one calculation by its id, with no 404 special case.
        val url = "${getBaseUrl()}individuals/calculations/$nino/self-assessment/$taxYear/$calculationId"
        val result = getJson(url, apiVersion, testScenario)
        if (result.isFailure) {
            result.exceptionOrNull()?.let { return Result.failure(it) }
            return Result.failure(Exception("Unknown error"))
        }
        val httpResponse = result.getOrThrow()
        // Any non-2xx status, 404 included, becomes a failure carrying the URL, status and body.
        if (httpResponse.status.isSuccess()) {
            val jsonTxt = httpResponse.bodyAsText()
            val calculation = json.decodeFromString<IndividualCalculation>(jsonTxt)
            return Result.success(calculation)
        } else {
            return Result.failure(Exception("$url:\n${httpResponse.status}\n${httpResponse.bodyAsText()}"))
        }
    }


    /**
     * Formal confirmation of a tax calculation
     */
    suspend fun confirmTaxDeclaration(
        nino: String,
        taxYear: String,
        calculationId: String,
        calculationType: String,
        apiVersion: String = "8.0",
        testScenario: String? = null
    ): Result<PostResult> {
        // The calculation type is the final path segment, and the POST is sent with no body.
        val url = "${getBaseUrl()}individuals/calculations/$nino/self-assessment/$taxYear/$calculationId/$calculationType"
        return postJson(
            url,
            "",
            apiVersion,
            testScenario
        )
    }

    suspend fun getVatCustomerInfo(vrn: String, apiVersion: String = "1.0", testScenario: String? = null): Result<HttpResponse> {
        // Waits up to 10 s for a user client, as getIndividualItsaStatus does.
        awaitHttpClient().onFailure {  return Result.failure(it) }

        // Returns the raw response, so the caller must check the status.
        val url = "${getBaseUrl()}organisations/vat/${vrn}/information"
        return getJson(url, apiVersion, testScenario)
    }
    suspend fun getVatObligations(vrn: String, fromDate: String, toDate: String, apiVersion: String = "1.0", testScenario: String? = null): Result<VatObligations> {
        // The dates become from and to query parameters in the caller's format.
        val params = ParametersBuilder().apply {
            append("from", fromDate)
            append("to", toDate)
        }.build()

        val url = "${getBaseUrl()}organisations/vat/${vrn}/obligations?${params.formUrlEncode()}"
        // getOrElse gives back a failed getJson result before any status handling.
        val response = getJson(url, apiVersion, testScenario).getOrElse {return Result.failure(it)}

        // runCatching turns a decode error or the thrown non-2xx exception into a failure.
        return runCatching {
            when{
                response.status.isSuccess() -> {
                    val jsonTxt = response.bodyAsText()
                    val requests = json.decodeFromString<VatObligations>(jsonTxt)
                        // Ascending by due date. The sort is stable, so equal due dates keep the
                        // response order.
                        VatObligations(requests.obligations.sortedBy { it.due })
                }
                // No obligations in the requested period
                response.status == HttpStatusCode.NotFound -> { VatObligations(emptyList()) }
                else -> { throw Exception("$url:\n${response.status}\n${response.bodyAsText()}") }
            }
        }
    }
    /**
     * The VAT return is POSTed to the VRN's returns collection.
     */
    suspend fun postVatReturn(vrn: String, vatReturn: VatReturn, apiVersion: String = "1.0", testScenario: String? = null): Result<PostResult> {
        val url = "${getBaseUrl()}organisations/vat/$vrn/returns"
        // Encoded with the library's default Json rather than the service instance.
        val s = Json.encodeToString(vatReturn)

        return postJson(url, s, apiVersion, testScenario)
    }

    // Fetches VAT returns and VAT penalty financial details from HMRC and decodes the JSON they return.

    suspend fun getVatReturn(
        vrn: String,
        periodKey: String,
        apiVersion: String = "1.0",
        testScenario: String? = null
    ): Result<VatReturn> {
        // The period key is the last path segment.
        val url = "${getBaseUrl()}organisations/vat/$vrn/returns/$periodKey"

        val res = getJson(url, apiVersion, testScenario)
        // On the failure branch exceptionOrNull is non-null, and getOrNull is non-null after this
        // check.
        if (res.isFailure) return Result.failure(res.exceptionOrNull()!!)
        val resp = res.getOrNull()!!

        return runCatching {
            if (!resp.status.isSuccess()) {
                throw Exception("$url:\n${resp.status}\n${resp.bodyAsText()}")
            }
            val jsonTxt = resp.bodyAsText()
            val vr = json.decodeFromString<VatReturn>(jsonTxt)
            // Pairs "[" + url + "]" with the scenario, or an empty string, plus "!HMRC", because
            // infix "to" binds looser than "+". URL U with scenario S gives ("[U]", "S!HMRC").
            vr.setSourceMapping("[${url}]" to (testScenario?:"")+"!HMRC")
            vr
        }
    }

    suspend fun getVatPenaltyFinancialDetail(vrn: String, detail: VatPenalties.LatePaymentPenalty.VatPenaltyDetail, apiVersion: String = "1.0", testScenario: String? = null): Result<VatFinancialDetails> {
        // The penalty's charge reference picks the financial-details record.
        val url = "${getBaseUrl()}organisations/vat/$vrn/financial-details/${detail.penaltyChargeReference}"

        val res = getJson(url, apiVersion, testScenario)
        if (res.isFailure) return Result.failure(res.exceptionOrNull()!!)
        // getOrNull is safe here because the failure case has already returned.
        val resp = res.getOrNull()!!

        // Non-2xx statuses and decode errors both become failures.
        return runCatching {
            if (!resp.status.isSuccess()) {
                throw Exception("$url:\n${resp.status}\n${resp.bodyAsText()}")
            }
            val jsonTxt = resp.bodyAsText()
            json.decodeFromString<VatFinancialDetails>(jsonTxt)
        }
    }

    // Get the VAT Payments for a VAT-registered company
    suspend fun getVatPayments(vrn: String, fromDate: String, toDate: String, apiVersion: String = "1.0", testScenario: String? = null): Result<VatPayments> {
        // The date range goes in the query string as from and to.
        val url = getBaseUrl() + "organisations/vat/$vrn/payments?${ParametersBuilder().apply {
            append("from", fromDate); append("to", toDate)
        }.build().formUrlEncode()}"
        return getJson(url, apiVersion, testScenario).mapCatching { resp ->
            when {
                // Payments are decoded, re-ordered with PaymentReceivedComparator and wrapped in a
                // new VatPayments.
                resp.status.isSuccess() -> VatPayments(json.decodeFromString<VatPayments>(resp.bodyAsText()).payments.sortedWith(PaymentReceivedComparator<VatPayments.Payment>()))
                // No payments in the range is reported as an empty success.
                resp.status == HttpStatusCode.NotFound -> VatPayments(emptyList())
                else -> throw Exception("$url:\n${resp.status}\n${resp.bodyAsText()}")
            }
        }
    }

    // Get the VAT Liabilities for a VAT-registered company
    suspend fun getVatLiabilities(vrn: String, fromDate: String, toDate: String, apiVersion: String = "1.0", testScenario: String? = null): Result<VatLiabilities> {
        // Same query shape as payments, on the liabilities path.
        val url = getBaseUrl() + "organisations/vat/$vrn/liabilities?${ParametersBuilder().apply {
            append("from", fromDate); append("to", toDate)
        }.build().formUrlEncode()}"
        return getJson(url, apiVersion, testScenario).mapCatching { resp ->
            when {
                // Liabilities are sorted ascending by due date, and the sort is stable.
                resp.status.isSuccess() -> VatLiabilities(
                    json.decodeFromString<VatLiabilities>(resp.bodyAsText()).liabilities.sortedBy { it.due })
                // A 404 gives an empty liabilities list.
                resp.status == HttpStatusCode.NotFound -> VatLiabilities(emptyList())
                else -> throw Exception("$url:\n${resp.status}\n${resp.bodyAsText()}")
            }
        }
    }

    // Fetches VAT penalties records from the HMRC API and adds the fraud-prevention headers to requests.

    suspend fun getVatPenalties(vrn: String, apiVersion: String = "1.0", testScenario:String? = null): Result<VatPenalties> {
        // The returns inside the block leave the method directly. runCatching still captures
        // getOrThrow failures and the exception for other statuses.
        return runCatching {
            // Only the VRN is needed, with no date range.
            val url = "${getBaseUrl()}organisations/vat/$vrn/penalties" 
            val response = getJson(url, apiVersion, testScenario).getOrThrow()
            return when {
                // A 2xx body decodes into VatPenalties, while a 404 gives VatPenalties() built
                // with its defaults.
                response.status.isSuccess() -> {
                    val jsonTxt = response.bodyAsText()
                    val penalties = json.decodeFromString<VatPenalties>(jsonTxt)
                    return Result.success(penalties)
                }
                // No penalties recorded for this VRN
                response.status == HttpStatusCode.NotFound -> Result.success(VatPenalties())
                else -> {
                    // Any other status is thrown and then captured by runCatching.
                    throw Exception("$url:\n${response.status}\n${response.bodyAsText()}")
                }
            }
        }
    }

    /**
     * Adds the Gov-Client and Gov-Vendor headers to every request the four helpers send. Each
     * value is read at request time from SystemInfoModel or SettingsManager.
     */
    private fun addFraudPreventionHeaders(builder: HttpRequestBuilder){
        // The connection method is fixed, since every call comes straight from this desktop
        // process.
        builder.header("Gov-Client-Connection-Method", "DESKTOP_APP_DIRECT")
        // The offset is taken at the current instant, so daylight saving is included. For example,
        // 19800000 ms gives 330 minutes, which is sent as "UTC+05:30".
        val timeZoneOffset = TimeZone.getDefault().getOffset(Instant.now().toEpochMilli()) / 60000
        // e.g. UTC+01:00, UTC-05:00, UTC+05:30
        val timeZone = "UTC%s%02d:%02d".format(if (timeZoneOffset < 0) "-" else "+", abs(timeZoneOffset) / 60, abs(timeZoneOffset) % 60)
        // abs is needed because a negative offset such as -330 would otherwise give -5 hours and
        // -30 minutes, whereas with abs it is sent as "UTC-05:30".
        builder.header("Gov-Client-Timezone", timeZone)
        builder.header("Gov-Client-User-Agent", systemInfoModel.userAgent)
        // The device id comes from settings, so it stays the same across runs as long as the
        // settings are kept.
        builder.header("Gov-Client-Device-ID", settingsManager.deviceUuid)
        builder.header("Gov-Client-Local-IPs-Timestamp", systemInfoModel.localIPsTimestamp)
        builder.header("Gov-Client-Local-IPs", systemInfoModel.localIPs)
        builder.header("Gov-Client-MAC-Addresses", systemInfoModel.macAddresses)
        builder.header("Gov-Client-Screens", systemInfoModel.clientScreens)
        // Window size is read from settings at request time.
        builder.header("Gov-Client-Window-Size", settingsManager.windowSize)
        builder.header("Gov-Client-User-IDs", systemInfoModel.userId)
        builder.header("Gov-Vendor-Version", systemInfoModel.vendorVersion)
        builder.header("Gov-Vendor-Product-Name", systemInfoModel.appName)
        builder.header("Gov-Vendor-License-IDs", settingsManager.licenceId)
        // The multi-factor header is only sent when SystemInfoModel has a non-blank value for it.
        if (systemInfoModel.multiFactorAuthHeader.isNotBlank())
            builder.header("Gov-Client-Multi-Factor", systemInfoModel.multiFactorAuthHeader)
    }

    //endregion

    /**
     * Set up HTTP client with OAuth Application-restricted (client credentials) token.
     *
     * @return Result<Unit> - success or failure
     */
    suspend fun setupAppOnlyClient(): Result<Unit> {
        // Any exception except cancellation becomes a failure, and the old client is closed even
        // when the new setup fails.
        return try {
            Log.i("Setting up App only HMRC client")

            // Close existing client if present
            appOnlyHttpClient?.close()
            // The field is cleared first, so after a failed setup getOrSetupAppOnlyClient sees no
            // client and tries again next time.
            appOnlyHttpClient = null

            // Create a temporary HTTP client with no auth plugin, just for fetching the token
            HttpClient(CIO).use { client ->

                // Make the request to get the access token using Ktor client
                val response = client.post("${baseUrl}oauth/token") {
                    // Form-encode the parameters
                    val formParameters = Parameters.build {
                        // Client-credentials grant, so no user is involved: the app's id and the
                        // secret for the current mode are sent.
                        append("grant_type", "client_credentials")
                        append("client_id", appClientId)
                        append("client_secret", appClientSecret)
                    }
                    // Sent as an application/x-www-form-urlencoded body.
                    setBody(FormDataContent(formParameters))
                }

                // The temporary client leaves expectSuccess off, so the status is checked here.
                // The early return still closes the client, because use closes it on every exit.
                if (!response.status.isSuccess()) {
                    return Result.failure(Exception("Failed to obtain app-restricted token: ${response.status}"))
                }

                // Parse the response
                val responseText = response.bodyAsText()
                // Decoded with the lenient service Json, so extra fields in the token response are
                // ignored.
                val tokenResponse = json.decodeFromString<HmrcTokenResponse>(responseText)

                // The token and the mode are stored before the client is built, so its loadTokens
                // lambda and the mode check see matching values.
                appOnlyAccessToken = tokenResponse.accessToken
                appOnlyIsTestMode = isTestMode

                Log.i("Setting up HMRC app-only client with client credentials token")

                // Initialize the app-only HTTP client
                initAppOnlyHttpClient()

                // Success is reported only after the app-only client exists.
                Result.success(Unit)
            }
        } catch (e: Exception) {
            // Cancellation is rethrown and is not logged.
            if (e is CancellationException) {
                // On the JVM, coroutine cancellation is a
                // java.util.concurrent.CancellationException, so the catch here matches it and
                // rethrows it.
                throw e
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
        // The fields are copied to locals so that the null check and the mode check see one
        // consistent snapshot.
        val currentClient = appOnlyHttpClient
        val currentIsTestMode = appOnlyIsTestMode
        val isCurrentlyTestMode = isTestMode

        // Check if we need to set up or re-setup the client
        return if (currentClient == null || currentIsTestMode != isCurrentlyTestMode) {
            // A successful setup has always assigned appOnlyHttpClient through
            // initAppOnlyHttpClient, so the !! holds on that path.
            setupAppOnlyClient().map { appOnlyHttpClient!! }
        } else {
            // Reused while the mode is unchanged, however old the token is; a 401 is left to the
            // bearer refresh.
            Result.success(currentClient)
        }
    }

    /**
     * The names are recorded even when the client is kept. The method never fails: a token that
     * does not decrypt becomes null and later an empty bearer token.
     */
    fun setupUserClient(newName: String, newEncRefreshToken: String, newEncAccessToken: String, newClientName: String = "") : Result<Unit> {
        connectedAccountName = newName
        connectedClientName = newClientName

        // Same client?
        if (httpClient != null && newEncAccessToken == encAccessToken && newEncRefreshToken == encRefreshToken && encAccessToken.isNotEmpty()) {
            // Matching encrypted tokens mean the client is kept as it is, which is how a refresh
            // saved through onNewTokens avoids a rebuild.
            Log.i("No change to HMRC client since tokens are unchanged")
            return Result.success(Unit)
        }

        // Close existing client
        httpClient?.close()

        // Decrypted before any field is changed. The encrypted values are stored as given, so the
        // next comparison matches them.
        val newRefreshToken = encryptor.decrypt(newEncRefreshToken)
        val newAccessToken = encryptor.decrypt(newEncAccessToken)
        Log.i("Setting up HMRC client with new tokens")

        // Update to new tokens
        refreshToken = newRefreshToken
        accessToken = newAccessToken
        encRefreshToken = newEncRefreshToken
        // Both the plain and encrypted fields must be set before initHttpClient, which reads the
        // plain ones.
        encAccessToken = newEncAccessToken

        // Create a new client with new session
        initHttpClient(newName)

        // Always succeeds, and the new client is published through httpClientFlow.
        return Result.success(Unit)
    }

    /**
     * Builds the user client. Assigning httpClient publishes it to httpClientFlow, which releases
     * any awaitHttpClient waiters.
     */
    private fun initHttpClient(accountName: String = connectedAccountName) {
        // Make local copies for closure capture (properties can't be smart cast)
        var clientAccessToken = accessToken
        var clientRefreshToken = refreshToken
        val capturedAccountName = accountName

        // Use CIO engine (pure Kotlin, no native dependencies)
        httpClient = HttpClient(CIO) {
            // Content negotiation uses the service Json so that response bodies decode with the
            // same lenient rules.
            installContentNegotiation()
            installLogging()
            // installAuth registers this service with OAuthManager under the account name before
            // configuring bearer auth.
            installAuth(this@HMRCService, clientAccessToken, clientRefreshToken, capturedAccountName)
            installDefaultRequest(connectedClientName)
            installTimeouts()
            // With expectSuccess off, non-2xx responses return normally for the helpers to
            // inspect.
            installExpectSuccess()
        }
    }

    /**
     * Builds the app-only client with the same plugins, except that app-only bearer auth replaces
     * user auth.
     */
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

    /**
     * Opens the browser at authUrl, waits up to 30 minutes for the redirect and then exchanges the
     * code. The exchange needs an existing user client.
     */
    suspend fun getNewAuthorisation(activeAccount: ActiveAccount, authUrl: String): Result<Unit> {

        // Ordinary errors become failures, cancellation is rethrown and the server is stopped in
        // every case.
        return try {
            Log.i("Opening authorization URL: $authUrl")

            // Open browser
            if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                // Without browser support the URL is only logged, and the wait below still starts,
                // so the user can open it by hand.
                Log.w("Desktop not supported. Please open this URL manually: $authUrl")
            } else {
                // Open in browser
                withContext(Dispatchers.IO) {
                    // browse can block, so it runs on the IO dispatcher.
                    Desktop.getDesktop().browse(URI(authUrl))
                }
            }

            // Wait for redirect with authorization code (timeout 30 mins)
            val authCode = withTimeout(30.minutes) {
                // These texts are handed to the redirect server along with the port and the
                // expected state.
                val successMessages = listOf(
                    "Valid Grant",
                    "Permission Granted. The Application will now check that it has access",
                    "Please close this window and return to the application."
                )
                // This suspends until a redirect reaches port 55101; one that does not carry back
                // the state sent in the authorization URL fails. When the 30-minute limit
                // passes, withTimeout throws a CancellationException, so the timeout is rethrown
                // below rather than returned as a failure.
                oauthServer.startServer(55101, successMessages, Url(authUrl).parameters["state"])
            }

            // The code itself is not logged.
            Log.i("Received authorization code")

            // Exchange code for token
            val asyncResult = exchangeCodeForToken(activeAccount, authCode)

            // The exchange result is returned as the method's result.
            asyncResult

        } catch (cancelled: CancellationException) {
            // A TimeoutCancellationException from the 30-minute limit also lands here, because it
            // is a CancellationException.
            Log.i("HMRC getAuthorization was cancelled, maybe restarted?")
            throw cancelled

        } catch (e: Exception) {
            // Any other error, including a state mismatch from the server, becomes a failure.
            Log.e("HMRC Authorization failed: ${e.message}")
            Result.failure(e)
        } finally {
            // Runs after success, failure and cancellation alike, so the port is always released.
            oauthServer.stopServer()
        }
    }

    /**
     * Build the OAuth 2.0 authorization URL for the user to visit
     * This is what you send the user to their browser to authenticate
     */
    fun buildAuthorizationUrl(activeAccount: ActiveAccount): String {
        // HMRC OAuth2 scopes
        val scopes = requiredScopes(activeAccount).joinToString(" ") { it.toString() }

        // State is a fresh random UUID each time, and getNewAuthorisation reads it back out of
        // this URL to check the redirect.
        val params = Parameters.build {
            append("client_id", appClientId)
            append("response_type", "code")
            append("scope", scopes)
            append("redirect_uri", redirectUri)
            // offline access asks for a refresh token in addition to the access token.
            append("access_type", "offline")
            append("state", UUID.randomUUID().toString())
        }
        // The parameters are form-URL-encoded, so the spaces between scopes are encoded as well.
        return baseUrl + "oauth/authorize?" + params.formUrlEncode()
    }

    /***
     * After the user has been sent to the HMRC Auth page in the browser and the uri callback triggers,
     * exchange the authorization code for tokens
     */
    private suspend fun exchangeCodeForToken(activeAccount: ActiveAccount, authCode: String): Result<Unit> {
        // The exchange uses the user client, so setupUserClient must have run first or this call
        // fails.
        val httpClient = this.httpClient
            ?: return Result.failure(Exception("No HTTP client available"))

        // Takes a rate-limit slot like any API call, and the slot is aged once the response
        // arrives.
        val rlt = rateLimitInit()
        // The status is not checked. A non-2xx body that does not decode as a token response is
        // caught below and becomes a failure.
        return httpClient.post(baseUrl + "oauth/token") {
            setBody(
                FormDataContent(
                    Parameters.build {
                        append("grant_type", "authorization_code")
                        append("code", authCode)
                        append("redirect_uri", redirectUri)
                        append("client_id", appClientId)
                        append("client_secret", appClientSecret)
                    }
                )
            )
        }.run {
            rateLimitResponded(rlt)
            try {
                // Inside with, unqualified accessToken and refreshToken refer to the response, and
                // the service fields need this@HMRCService.
                with(json.decodeFromString<HmrcTokenResponse>(this@run.bodyAsText())) {
                    // Only the plain tokens are stored here. The encrypted fields keep their old
                    // values, so a later setupUserClient given the new pair sees a change and
                    // rebuilds the client.
                    this@HMRCService.accessToken = this.accessToken
                    this@HMRCService.refreshToken = this.refreshToken

                    val encAccessToken = encryptor.encrypt(this.accessToken)
                    // A missing refresh token is encrypted as an empty string.
                    val encRefreshToken = encryptor.encrypt(this.refreshToken.orEmpty())

                    // The tokens are saved under the name of the top-level account.
                    onNewTokens(activeAccount.topLevelAccount.name, encRefreshToken, encAccessToken)

                    // expiresIn is in seconds, so 14400 is logged as 4 hours.
                    Log.i("Received token response which expires in ${this.expiresIn.toDuration(DurationUnit.SECONDS).inWholeHours} hours")

                    Result.success(Unit)

                }
            } catch (e: Exception) {
                Log.e("Error parsing token response ${this.status}: ${e.message}")
                Result.failure(e)
            }

        }
    }

    /**
     * Uses a temporary plain client, so the refresh request carries no bearer header and does not
     * trigger the Auth plugin's own refresh.
     */
    private suspend fun refreshHMRCToken(refreshToken: String): Result<HmrcTokenResponse> {
        return try {
            // The slot is taken inside try, and an exception before rateLimitResponded leaves it
            // to expire after its 10 s.
            val rlt = rateLimitInit()

            HttpClient(CIO).use { tempClient ->
                val response = tempClient.post("${baseUrl}oauth/token") {

                    // refresh_token grant with the app's id and the secret for the current mode.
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

                // Aged as soon as any response has arrived, before its status is read.
                rateLimitResponded(rlt)

                if (response.status.isSuccess()) {
                    // The raw body is read only at debug level, and only its length is logged.
                    if (Log.config.minSeverity <= Severity.Debug) {
                        val rawResponse = response.bodyAsText()
                        Log.d { "Raw token response received (${rawResponse.length} characters)" }
                    }
                    
                    // Decode the body with the service's own Json instance
                    val responseText = response.bodyAsText()
                    // Decoded with the service's lenient Json. A missing refresh token is allowed,
                    // because the field is nullable.
                    val tokenData = json.decodeFromString(HmrcTokenResponse.serializer(), responseText)
                    Log.i("Successfully refreshed token: access token length=${tokenData.accessToken.length}, refresh token ${if (tokenData.refreshToken != null) "received" else "not received"}")
                    Result.success(tokenData)
                } else {
                    // Reading the error body may itself fail, and then a fixed text takes its
                    // place.
                    val errorBody = try { response.bodyAsText() } catch (e: Exception) { "Unable to read error response body" }
                    Log.e("Token refresh failed with status ${response.status}: $errorBody")
                    Result.failure(Exception("Failed to refresh token: ${response.status} - $errorBody"))
                }
            }
        } catch (e: Exception) {
            // The type of the error only chooses the log message, and every case returns the same
            // failure.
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

    /**
     * Refreshes the user tokens of the client built for accountName (OAuthManager.refreshTokenFor
     * calls this from the bearer refresh of that client). The new tokens are kept, and handed
     * encrypted to onNewTokens like a new grant. Gives (access, refresh), or null when the client
     * now serves another account, there is no refresh token or HMRC refuses it.
     */
    internal suspend fun refreshUserTokens(accountName: String): Pair<String, String>? {
        // A request for any account other than the connected one gets null and touches no fields.
        if (accountName != connectedAccountName) return null
        // With no refresh token there is nothing to send, so null is returned without a request.
        val currentRefreshToken = refreshToken ?: return null
        // Any refresh failure gives null, which tells the bearer plugin that the refresh failed.
        val tokenData = refreshHMRCToken(currentRefreshToken).getOrElse { return null }
        // HMRC may leave the refresh token out; the one just used then stays valid.
        val newRefreshToken = tokenData.refreshToken ?: currentRefreshToken
        accessToken = tokenData.accessToken
        // Plain fields are updated, so a client rebuilt later starts with the new tokens.
        refreshToken = newRefreshToken
        // The stored encrypted pair is what onNewTokens saves, so setupUserClient sees the saved
        // tokens as unchanged and keeps this client.
        encAccessToken = encryptor.encrypt(tokenData.accessToken)
        // Encrypted once here, and the same strings are stored and handed on, so the two always
        // match.
        encRefreshToken = encryptor.encrypt(newRefreshToken)
        onNewTokens(accountName, encRefreshToken, encAccessToken)
        // (access, refresh) is the shape the bearer refresh lambda in configureHttpClient expects.
        return tokenData.accessToken to newRefreshToken
    }

    //region Agents lifecycle

    /**
     * Returns true if the agent has authority, false if its authority is not found,
     * unauthorised or forbidden.
     * Returns failure for any other response status.
     */
    suspend fun hasAgentAuthority(agent: AgentSettings): Result<Boolean> {
        // Waits up to 10 s for a user client before asking.
        awaitHttpClient().onFailure { return Result.failure(it) }
        // STATEFUL is only sent in test mode, because getJson drops the scenario otherwise.
        val invitationsResponse = getAgentInvitations(agent, apiVersion = "2.0", testScenario = "STATEFUL")
        invitationsResponse.onFailure { return Result.failure(it) }

        // Now determine our authorisation status
        return kotlin.runCatching {
            val response: HttpResponse = invitationsResponse.getOrThrow()
            if (response.status.isSuccess()) {
                Log.i { "Agent ${agent.asn} has authority" }
                return Result.success(true)
            }
            if (response.status == HttpStatusCode.NotFound) {
                Log.i { "Agent ${agent.asn} authority not found" }
                return Result.success(false)
            }
            if (response.status == HttpStatusCode.Unauthorized) {
                Log.i { "Agent ${agent.asn} authority unauthorised" }
                return Result.success(false)
            }
            if (response.status == HttpStatusCode.Forbidden) {
                Log.i { "Agent ${agent.asn} authority forbidden" }
                return Result.success(false)
            }
            Log.i { "Agent ${agent.asn} authority: ${response.status}" }
            // Statuses other than 2xx, 401, 403 and 404 become a failure with the status and body.
            throw Exception("hasAgentAuthority:\n${response.status}\n${response.bodyAsText()}")
        }
    }

    //endregion

    //region Rate Limiting

    private suspend fun rateLimitInit(): Long {
        // Entries are expiry times, so any time before now is a finished slot that can be dropped.
        requestTimes.removeIf { it < System.currentTimeMillis() } // Remove any expired
        while (true) {
            // Fewer than three live entries lets the request go ahead at once, and its slot
            // expires 10 s later. Three requests made at t gather entries of t+10000, and a fourth
            // waits.
            if (requestTimes.size < 3) { // 3 = Up to 3 concurrent requests!
                val expiryTime = System.currentTimeMillis() + 10000 // 10 seconds in future
                requestTimes.add(expiryTime)
                return expiryTime
            }

            // Wait until the oldest entry expires, at most 200ms at a time
            val now = System.currentTimeMillis()
            // The earliest expiry is the first slot that will free up.
            val oldestExpiry = requestTimes.min()
            // The wait is capped at 200 ms so that slots aged by rateLimitResponded in the
            // meantime are seen quickly.
            val waitTime = (oldestExpiry - now).coerceAtMost(200) // Every 1/5th of a second check ages
            // A zero or negative wait skips the delay, and the purge below runs straight away.
            if (waitTime > 0) delay(waitTime.toDuration(DurationUnit.MILLISECONDS))

            // OK, now clean-up
            requestTimes.removeIf { it < now }
        }
    }

    /**
     * Shortens the slot of a request once its response has arrived. A request that throws before
     * this call keeps its slot for the full 10 s.
     */
    private fun rateLimitResponded(expiryTime: Long) {
        // Two requests that started in the same millisecond hold equal values. Each call ages the
        // first match, so the second call finds the one not yet aged.
        val index = requestTimes.indexOfFirst { it == expiryTime }
        // A slot set to t+10000 becomes t+1500, so it frees 1.5 s after it was taken, or at the
        // next purge if that time has already passed.
        if (index >= 0) requestTimes[index] -= 8500 // Age the entry by 8.5 seconds so it'll be purged soon
    }

    //endregion

    private suspend fun deleteData(
        url: String,
        apiVersion: String,
        testScenario: String? = null,
        client: HttpClient? = null
    ): Result<String> {
        // An explicit client wins; otherwise the user client is used, and a failure is returned if
        // there is none.
        val httpClient = client ?: this.httpClient
            ?: return Result.failure(Exception("$url: No HTTP client available"))
        // Rate limit token, handed back once the response has arrived
        val rlt = rateLimitInit()
        val builder = HttpRequestBuilder().apply {
            method = HttpMethod.Delete
            url(url)
            // The version goes in the Accept header: apiVersion 7.0 gives
            // application/vnd.hmrc.7.0+json.
            header("Accept", "application/vnd.hmrc.$apiVersion+json")
            // Scenario headers are only sent in test mode, so a scenario passed while live is
            // ignored.
            if (testScenario != null && isTestMode) {
                header("Gov-Test-Scenario", testScenario)
                // The Boolean is sent as its text, "true".
                header("suspend-temporal-validations", true)
            }
            addFraudPreventionHeaders(this)
            method = HttpMethod.Delete
        }

        // Exceptions from execute are not caught, so they propagate to the caller and the slot
        // stays full.
        val response = HttpStatement(builder, httpClient).execute()
        rateLimitResponded(rlt)
        return if (response.status.isSuccess()) {
            // A successful delete gives the correlation id header, or a fixed text when it is
            // missing.
            Result.success(response.headers["X-CorrelationId"]?:"No correlation id returned")
        } else {
            Result.failure(Exception("$url:\n${response.status}\n${response.bodyAsText()}"))
        }
    }

    /**
     * Fetches JSON and decodes it into the named DataStruct. It maps 404 to NotFound, 401 to
     * NotAuthorized and other statuses or transport failures to Failure.
     */
    private suspend fun getDataStructure(
        url: String,
        structName: String,
        apiVersion: String,
        testScenario: String? = null
    ): HmrcDataStructResult {
        val response = getJson(url, apiVersion, testScenario)
        // The cell reference prefix is the scenario only in test mode, so the tag becomes "S!HMRC"
        // with scenario S, otherwise "!HMRC".
        val cellRefPrefix = if (testScenario != null && isTestMode) testScenario else ""

        return response.fold(
            onSuccess = { success ->
                if (success.status.isSuccess()) {
                    val txt = success.bodyAsText()
                    // The tag, URL and raw text are attached to the decoded structure, and a
                    // decode error throws out of the method.
                    val ds = DataStructSerializer.deserialize(txt, structName).withCellReference(cellRefPrefix+"!HMRC", url, txt)
                    HmrcDataStructResult.Success(ds)
                } else if (success.status == HttpStatusCode.NotFound) {
                    HmrcDataStructResult.NotFound
                } else if (success.status == HttpStatusCode.Unauthorized) {
                    HmrcDataStructResult.NotAuthorized
                } else if (success.status == HttpStatusCode.Forbidden) {
                    // A 403 is a Failure with its own message, not NotAuthorized.
                    val errMsg = "No permission to access $url"
                    HmrcDataStructResult.Failure(Exception(errMsg))
                } else {
                    // Other statuses carry the struct name, status, body and URL.
                    HmrcDataStructResult.Failure(Exception("$structName:\n${success.status}\n${success.bodyAsText()}\n$url"))
                }
            },
            onFailure = { error ->
                HmrcDataStructResult.Failure(error)
            }
        )
    }

    private suspend fun putDataStructure(
        url: String,
        ds: DataStruct,
        apiVersion: String,
        testScenario: String?
    ): Result<String> {
        // The DataStruct is encoded with the service Json and sent through putJson.
        val s = json.encodeToString(ds)
        return putJson(url, s, apiVersion, testScenario)
    }

    private suspend fun postDataStructure(url: String, ds: DataStruct, apiVersion: String, testScenario: String? = null): Result<PostResult> {
        // Same encoding as the put, sent through postJson.
        val jsonBody = json.encodeToString(ds)
        return postJson(url, jsonBody, apiVersion, testScenario)
    }

    /**
     * GET JSON from the HMRC API
     */
    suspend fun getJson(
        url: String,
        apiVersion: String, 
        testScenario: String? = null,
        client: HttpClient? = null
    ): Result<HttpResponse> {
        // An explicit client wins; otherwise the user client is used. The only failure this method
        // returns itself is a missing client.
        val httpClient = client ?: this.httpClient
            ?: return Result.failure(Exception("$url: No HTTP client available"))

        // The slot is taken before the request is built, and it is aged only if execute returns.
        val rlt = rateLimitInit()
        val builder = HttpRequestBuilder().apply {
            url(url)
            header("Accept", "application/vnd.hmrc.$apiVersion+json")
            // GET only adds Gov-Test-Scenario, never suspend-temporal-validations.
            if (testScenario != null && isTestMode)
                header("Gov-Test-Scenario", testScenario)
            addFraudPreventionHeaders(this)
            // The method is set after the headers, and the HttpStatement runs it on the chosen
            // client.
            method = HttpMethod.Get
        }

        val stmt = HttpStatement(builder, httpClient)
        val response = stmt.execute()
        rateLimitResponded(rlt)
        // Every status comes back as success, and exceptions from execute propagate.
        return Result.success(response)
    }

    /**
     * Send the given JSON string as a PUT request to the given URL. On success the
     * X-CorrelationId header is returned in the Result, otherwise a failure with the URL,
     * the status and the response body is returned.
     */
    private suspend fun putJson(
        url: String,
        txt: String,
        apiVersion: String,
        testScenario: String? = null,
        client: HttpClient? = null,
    ): Result<String> {
        // An explicit client wins; otherwise the user client is used, and a failure is returned if
        // there is none.
        val httpClient = client ?: this.httpClient ?: return Result.failure(Exception("$url: No HTTP client available"))

        val rlt = rateLimitInit()
        val response =
            HttpStatement(
                builder = HttpRequestBuilder().apply {
                    method = HttpMethod.Put
                    url(url)
                    header("Accept", "application/vnd.hmrc.$apiVersion+json")
                    // In test mode with a scenario, temporal validations are also suspended.
                    if (testScenario != null && isTestMode) {
                        header("Gov-Test-Scenario", testScenario)
                        header("suspend-temporal-validations", true)
                    }
                    addFraudPreventionHeaders(this)
                    // A blank text sends no body at all, which is how the accept-invite PUT sends
                    // nothing.
                    if (txt.isNotBlank()) {
                        setBody(TextContent(txt, ContentType.Application.Json))
                    }
                    method = HttpMethod.Put
                },
                client = httpClient,
            ).execute()
        rateLimitResponded(rlt)

        // Success gives the correlation id header. Failure carries the URL, status and body in its
        // message.
        return if (response.status.isSuccess()) {
            Result.success(
                response.headers["X-CorrelationId"] ?: "No correlation id returned",
            )
        } else {
            Result.failure(Exception("$url:\n${response.status}\n${response.bodyAsText()}"))
        }
    }

    /**
     * Despite its name, contentType is placed in the Accept header as the API version. path is the
     * full URL.
     */
    private suspend fun postJson(
        path: String,
        asJsonTxt: String,
        contentType: String,
        scenario: String?,
        cl: HttpClient? = null
    ): Result<PostResult> {
        // An explicit client wins; otherwise the user client is used, and a failure is returned if
        // there is none.
        val client = cl ?: this.httpClient ?: return Result.failure(Exception("$path: No HTTP client available"))
        val rlt = rateLimitInit()
        // Exceptions from post become failures, and in that case the slot is not aged and expires
        // after 10 s.
        val resp = try {
            client.post(path) {
                header("Accept", "application/vnd.hmrc.$contentType+json")

                if (scenario != null && isTestMode) {
                    header("Gov-Test-Scenario", scenario)
                    header("suspend-temporal-validations", true)
                }
                addFraudPreventionHeaders(this)
                // A blank text sends no body, as in the trigger and acknowledge calls.
                if (asJsonTxt.isNotBlank()) {
                    setBody(TextContent(asJsonTxt, ContentType.Application.Json))
                }
            }
        } catch (e: Exception) {
            return Result.failure(e)
        }
        rateLimitResponded(rlt)

        return if (resp.status.isSuccess()) {
            val headers = resp.headers
            // The body is read here, so PostResult holds text that callers can use after the
            // response is gone.
            val text = resp.bodyAsText()
            Result.success(PostResult(headers, text, path))
        } else {
            // Non-2xx statuses fail with the URL, status and body.
            Result.failure(Exception("$path:\n${resp.status}\n${resp.bodyAsText()}"))
        }
    }

    private fun HmrcScope.oauthScopeText(): CharSequence = this.oauthScopes

    /**
     * Used by installDefaultRequest so that requests without their own Accept header ask for plain
     * JSON.
     */
    private fun HeadersBuilder.setJsonAccept() {
        append(HttpHeaders.Accept, "application/json")
    }

    // True when the recorded request time lies before the current time.
    private fun Long.isBeforeNow(): Boolean = this < System.currentTimeMillis()

    /**
     * Compares with a given time instead of reading the clock, so several checks can share one
     * now.
     */
    private fun Long.isBefore(now: Long): Boolean = this < now

    //region HTTP client set-up (initHttpClient, initAppOnlyHttpClient)

    private fun HttpClientConfig<*>.installContentNegotiation() {
        // Response bodies decode with the same Json that the service uses for text.
        install(ContentNegotiation) {
            json(this@HMRCService.json)
        }
    }

    private fun HttpClientConfig<*>.installLogging() {
        install(Logging) {
            // Ktor's request and response lines go to the app log at debug level
            logger = object : Logger {
                // The message goes through a lambda, so it is only built when debug logging is on.
                override fun log(message: String) {
                    Log.d { message }
                }
            }
            // INFO logs request and response lines without headers or bodies.
            level = LogLevel.INFO
            // Keep bearer tokens out of the log
            sanitizeHeader { header -> header == HttpHeaders.Authorization }
        }
    }

    /**
     * Bearer auth of a user client: the tokens it starts with are kept in refs, and a 401 makes
     * OAuthManager refresh them through hmrcService, the service connected to accountName.
     */
    private fun HttpClientConfig<*>.installAuth(hmrcService: HMRCService, accessToken: String?, refreshToken: String?, accountName: String) {
        // Registers this service under the account name before configuring, so the bearer refresh
        // can find it.
        OAuthManager.register(accountName, hmrcService)
        // Each client gets its own refs, seeded with the tokens current when it was built.
        val accessTokenRef = Ref.ObjectRef<String?>().apply { element = accessToken }
        val refreshTokenRef = Ref.ObjectRef<String?>().apply { element = refreshToken }
        configureHttpClient(hmrcService, accessTokenRef, refreshTokenRef, accountName, this)
    }

    /**
     * Bearer auth of the app-only client: the client-credentials token that setupAppOnlyClient
     * stored on hmrcService, renewed through OAuthManager on a 401.
     */
    private fun HttpClientConfig<*>.installAppOnlyHeaders(hmrcService: HMRCService) {
        // Registers the service for app-only tokens before the bearer lambdas that read them are
        // installed.
        OAuthManager.registerAppOnly(hmrcService)
        configureAppOnlyHttpClient(hmrcService, this)
    }

    /**
     * Requests that set no Accept type of their own (such as the token exchange) ask for JSON.
     * The client name is logged once, when the client is built.
     */
    private fun HttpClientConfig<*>.installDefaultRequest(clientName: String) {
        // The name is logged only when non-blank and appears on no request.
        if (clientName.isNotBlank()) Log.i { "HMRC client set up for client $clientName" }
        // Applied to every request of the client, before each helper sets its own versioned
        // Accept.
        defaultRequest {
            headers.setJsonAccept()
        }
    }

    private fun HttpClientConfig<*>.installTimeouts() {
        // Same limits as the companion configurations: 30 s per request, 15 s to connect.
        install(HttpTimeout) {
            requestTimeoutMillis = 30000
            connectTimeoutMillis = 15000
        }
    }

    /**
     * Every caller reads the status itself (a 404 often means "none"), so a non-2xx answer comes
     * back as a response rather than as an exception.
     */
    private fun HttpClientConfig<*>.installExpectSuccess() {
        // Non-2xx responses return normally instead of throwing ClientRequestException or
        // ServerResponseException.
        expectSuccess = false
    }

    //endregion
}

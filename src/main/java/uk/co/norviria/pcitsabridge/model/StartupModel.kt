package uk.co.norviria.pcitsabridge.model

import SelbeVan.AccountSettings
import SelbeVan.AgentSettings
import SelbeVan.AppSettings

import androidx.compose.runtime.mutableStateSetOf
import androidx.compose.runtime.snapshots.SnapshotStateSet
import androidx.compose.ui.text.AnnotatedString

import io.ktor.client.plugins.auth.providers.BearerTokens
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess

import java.net.URLEncoder
import java.security.MessageDigest
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Clock

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

import uk.co.norviria.AppLoginConfig
import uk.co.norviria.LoginData
import uk.co.norviria.auth.Encryptor
import uk.co.norviria.auth.KeycloakLogin
import uk.co.norviria.auth.OAuthPKCEManager
import uk.co.norviria.common.app.ApplicationSettings
import uk.co.norviria.common.log.Log
import uk.co.norviria.pcitsabridge.data.IndividualItsaStatus
import uk.co.norviria.pcitsabridge.data.SourceDataModel
import uk.co.norviria.pcitsabridge.data.TestAgent
import uk.co.norviria.pcitsabridge.data.TestUser
import uk.co.norviria.pcitsabridge.data.TestUserRequest
import uk.co.norviria.pcitsabridge.data.VatCustomerInfo
import uk.co.norviria.pcitsabridge.network.HMRCService
import uk.co.norviria.pcitsabridge.network.HmrcAccessScope
import uk.co.norviria.pcitsabridge.settings.SettingsManager
import uk.co.norviria.util.PeriodUtil

/**
 * The start-up side of the app: sign-in, accounts, HMRC authority and the app-wide messages.
 * It owns the one HMRCService; the HMRC tokens it is granted are kept, encrypted, in the
 * account's settings, and the user's sign-in refresh token, encrypted, in the user's AppSettings
 * so that the next start signs in again.
 */
class StartupModel(
    val settingsManager: SettingsManager,
    private val oauthPKCEManager: OAuthPKCEManager,
    private val encryptor: Encryptor,
    private val sourceDataModel: SourceDataModel
) {

    companion object {
        /** The version the app reports (About, fraud-prevention headers, start-up log). */
        const val APP_VERSION = "1.0.0"
    }

    /**
     * UNKNOWN before an account is handled, PENDING while the account has no grant (or one is
     * being given), CHECKING while the saved grant is tested, then GRANTED or DENIED.
     */
    enum class HMRCAccessCheck {
        UNKNOWN,
        PENDING,
        CHECKING,
        GRANTED,
        DENIED
    }

    enum class LoginState {
        SIGNED_OUT,
        SIGNING_IN,
        SIGNED_IN,
        FAILED
    }

    /**
     * SupervisorJob keeps one failed job (a sign-in, a grant) from cancelling the others.
     */
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main.immediate + SupervisorJob())

    private val systemInfoModel = SystemInfoModel()

    val hmrcService: HMRCService = HMRCService(settingsManager, systemInfoModel, encryptor, ::storeHmrcTokens)

    // App-wide messages: everything posted here is logged, and shown as alert, toast or log line
    internal val _appMessageFlow: MutableSharedFlow<AppMessage> = MutableSharedFlow()
    val alertMessages: SnapshotStateSet<AppMessage> = mutableStateSetOf()
    internal val _logFlow: MutableStateFlow<List<AnnotatedString>> = MutableStateFlow(emptyList())
    val logFlow: StateFlow<List<AnnotatedString>> = _logFlow.asStateFlow()
    internal val _toastMessageFlow: MutableSharedFlow<AppMessage> = MutableSharedFlow()
    val toastMessageFlow: SharedFlow<AppMessage> = _toastMessageFlow.asSharedFlow()

    // The signed-in user
    private val _activeUserFlow: MutableStateFlow<UserModel?> = MutableStateFlow(null)
    val activeUserFlow: StateFlow<UserModel?> = _activeUserFlow.asStateFlow()
    private val _loginStateFlow: MutableStateFlow<LoginState> = MutableStateFlow(LoginState.SIGNED_OUT)
    val loginStateFlow: StateFlow<LoginState> = _loginStateFlow.asStateFlow()
    private val _loginFailureFlow: MutableStateFlow<String?> = MutableStateFlow(null)
    val loginFailureFlow: StateFlow<String?> = _loginFailureFlow.asStateFlow()
    // The sign-in page the browser was sent to, while the sign-in waits for it
    private val _loginUrlFlow: MutableStateFlow<String?> = MutableStateFlow(null)
    val loginUrlFlow: StateFlow<String?> = _loginUrlFlow.asStateFlow()
    // Service status and info bulletins from the user server
    private val _loginDataFlow: MutableStateFlow<LoginData?> = MutableStateFlow(null)
    val loginDataFlow: StateFlow<LoginData?> = _loginDataFlow.asStateFlow()

    val appSettingsFlow: StateFlow<AppSettings> = settingsManager.appSettingsFlow
    val activeAccountFlow: StateFlow<ActiveAccount?> = settingsManager.activeAccountFlow

    // HMRC authority of the active account
    internal val _hmrcAccessFlow: MutableStateFlow<HmrcAccessScope?> = MutableStateFlow(null)
    val hmrcAccessFlow: StateFlow<HmrcAccessScope?> = _hmrcAccessFlow.asStateFlow()
    internal val _hmrcAccessCheckFlow: MutableStateFlow<HMRCAccessCheck> = MutableStateFlow(HMRCAccessCheck.UNKNOWN)
    val hmrcAccessCheckFlow: StateFlow<HMRCAccessCheck> = _hmrcAccessCheckFlow.asStateFlow()
    // The HMRC grant page the browser was sent to, while the grant waits for it
    private val _hmrcGrantUrlFlow: MutableStateFlow<String?> = MutableStateFlow(null)
    val hmrcGrantUrlFlow: StateFlow<String?> = _hmrcGrantUrlFlow.asStateFlow()
    private val _hmrcGrantFailureFlow: MutableStateFlow<String?> = MutableStateFlow(null)
    val hmrcGrantFailureFlow: StateFlow<String?> = _hmrcGrantFailureFlow.asStateFlow()

    // Read while the authority is tested
    internal val _individualItsaStatusFlow: MutableStateFlow<Result<IndividualItsaStatus>?> = MutableStateFlow(null)
    val individualItsaStatusFlow: StateFlow<Result<IndividualItsaStatus>?> = _individualItsaStatusFlow.asStateFlow()
    internal val _vatCustomerInfoFlow: MutableStateFlow<VatCustomerInfo?> = MutableStateFlow(null)
    val vatCustomerInfoFlow: StateFlow<VatCustomerInfo?> = _vatCustomerInfoFlow.asStateFlow()

    /**
     * The window title, naming the signed-in user.
     */
    val title: String
        get() = activeUserFlow.value?.let { "${ApplicationSettings.appName} $APP_VERSION - ${it.email}" } ?: "${ApplicationSettings.appName} $APP_VERSION"

    private var loginJob: Job? = null
    private var accountJob: Job? = null
    private var grantJob: Job? = null
    // The latest sign-in refresh token of the user
    private var userRefreshToken: String? = null

    init {
        scope.launch { _appMessageFlow.collect(LogFlowCollector(this@StartupModel)) }
        scope.launch {
            merge(settingsManager.appMessageFlow, sourceDataModel.appMessageFlow).collect { _appMessageFlow.emit(it) }
        }
    }

    //region Sign-in

    /**
     * Signs in through the browser. A sign-in already waiting is given up for the new one.
     */
    fun login() {
        loginJob?.cancel()
        loginJob = scope.launch {
            _loginStateFlow.value = LoginState.SIGNING_IN
            _loginFailureFlow.value = null
            val result = oauthPKCEManager.login { _loginUrlFlow.value = it }
            currentCoroutineContext().ensureActive()
            _loginUrlFlow.value = null
            result.fold(
                onSuccess = { signIn(it) },
                onFailure = { loginFailed("Sign-in failed: ${it.message}") }
            )
        }
    }

    /**
     * Gives up a sign-in that waits for the browser.
     */
    fun cancelLogin() {
        loginJob?.cancel()
        _loginUrlFlow.value = null
        if (activeUserFlow.value == null) _loginStateFlow.value = LoginState.SIGNED_OUT
    }

    /**
     * Signs the last user in again with the refresh token kept from their last sign-in. Without
     * one, or when it is no longer accepted, the user signs in through the start screen.
     */
    suspend fun loginAsLastUser() {
        val encToken = withContext(Dispatchers.IO) {
            runCatching { settingsManager.lastUsedRefreshToken }.getOrNull()
        }
        val refreshToken = encToken?.let { encryptor.decrypt(it) }
        if (refreshToken.isNullOrBlank()) {
            Log.i { "No saved sign-in, waiting for the user to sign in" }
            return
        }
        loginJob?.cancel()
        val job = scope.launch {
            _loginStateFlow.value = LoginState.SIGNING_IN
            _loginFailureFlow.value = null
            val result = oauthPKCEManager.refresh(refreshToken)
            currentCoroutineContext().ensureActive()
            result.fold(
                onSuccess = { signIn(it) },
                onFailure = {
                    Log.w { "Saved sign-in was refused: ${it.message}" }
                    loginFailed("Your last sign-in has expired, please sign in again")
                }
            )
        }
        loginJob = job
        job.join()
    }

    private suspend fun signIn(login: KeycloakLogin) {
        userRefreshToken = login.token?.refreshToken
        val (user, loginData) = UserModel.createFromLogin(login) { refreshUserApiTokens(it) }
            .getOrElse { return loginFailed("Sign-in failed: ${it.message}") }
        runCatching { settingsManager.loadAppSettingsForUser(user.userAccountName) }
            .onFailure { return loginFailed("Failed to load the settings of ${user.email}: ${it.message}") }
        keepRefreshToken()
        systemInfoModel.multiFactorAuthHeader = multiFactorHeader(user)
        _loginDataFlow.value = loginData
        startAccountHandling(loginData.loginConfig)
        _activeUserFlow.value = user
        _loginStateFlow.value = LoginState.SIGNED_IN
        AppMessage.info(_appMessageFlow, "Signed in as ${user.email} (${user.licenceType} licence)")
    }

    private suspend fun loginFailed(message: String) {
        _loginUrlFlow.value = null
        _loginFailureFlow.value = message
        _loginStateFlow.value = LoginState.FAILED
        AppMessage.warn(_appMessageFlow, message)
    }

    /**
     * New user-API tokens when its access token has run out; the new refresh token is kept.
     */
    private suspend fun refreshUserApiTokens(refreshToken: String): BearerTokens {
        val login = oauthPKCEManager.refresh(refreshToken.ifBlank { userRefreshToken.orEmpty() }).getOrThrow()
        val token = login.token ?: throw IllegalStateException("No tokens from the sign-in server")
        token.refreshToken?.let {
            userRefreshToken = it
            if (activeUserFlow.value != null) keepRefreshToken()
        }
        return BearerTokens(token.accessToken, token.refreshToken)
    }

    private fun keepRefreshToken() {
        val refreshToken = userRefreshToken ?: return
        settingsManager.saveAppSettings(appSettingsFlow.value.copy(enc_app_refresh_token = encryptor.encrypt(refreshToken)))
    }

    /**
     * The Gov-Client-Multi-Factor value for the user's last multi-factor sign-in, or "" if none.
     */
    private fun multiFactorHeader(user: UserModel): String {
        if (user.multiFactorAuthTime <= 0) return ""
        val timestamp = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm'Z'").withZone(ZoneOffset.UTC)
            .format(Instant.ofEpochSecond(user.multiFactorAuthTime))
        val reference = MessageDigest.getInstance("SHA-256").digest(user.email.toByteArray())
            .joinToString("") { "%02x".format(it) }
        return "type=OTHER&timestamp=${URLEncoder.encode(timestamp, Charsets.UTF_8)}&unique-reference=$reference"
    }

    /**
     * Signs the user out: the kept sign-in is forgotten and the start screen shows again.
     */
    fun logout() {
        loginJob?.cancel()
        accountJob?.cancel()
        grantJob?.cancel()
        if (activeUserFlow.value != null) {
            settingsManager.saveAppSettings(appSettingsFlow.value.copy(enc_app_refresh_token = ""))
        }
        userRefreshToken = null
        hmrcService.setupUserClient("", "", "")
        systemInfoModel.multiFactorAuthHeader = ""
        _activeUserFlow.value = null
        _loginDataFlow.value = null
        _loginUrlFlow.value = null
        _hmrcGrantUrlFlow.value = null
        _hmrcAccessFlow.value = null
        _hmrcAccessCheckFlow.value = HMRCAccessCheck.UNKNOWN
        _individualItsaStatusFlow.value = null
        _vatCustomerInfoFlow.value = null
        _loginStateFlow.value = LoginState.SIGNED_OUT
        postInfoMessage("Signed out")
    }

    fun shutdown() {
        Log.i { "Shutting down the start-up model" }
        scope.cancel()
    }

    //endregion

    //region Accounts and HMRC authority

    /**
     * Follows the active account once the HMRC service has its login config.
     */
    private fun startAccountHandling(loginConfig: AppLoginConfig) {
        accountJob?.cancel()
        accountJob = scope.launch {
            flow { this@StartupModel.collectLoginConfig(this, loginConfig) }.collectLatest { activeAccount ->
                grantJob?.cancel()
                _hmrcGrantUrlFlow.value = null
                _hmrcGrantFailureFlow.value = null
                try {
                    handleActiveAccount(activeAccount)
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                    AppMessage.error(_appMessageFlow, "Failed to connect ${activeAccount?.name ?: "the app"} to HMRC: ${e.message}")
                }
            }
        }
    }

    /**
     * Tests which HMRC authority the account's tokens carry (reading its ITSA status, VAT
     * information and agent invitations) and publishes it in hmrcAccessFlow. A refusal (401/403)
     * means no authority; with [tolerateFailure], a failure to get an answer (no network, HMRC
     * down) keeps the saved grant as valid.
     */
    suspend fun testHmrcAuthority(activeAccount: ActiveAccount, tolerateFailure: Boolean = false) {
        _hmrcAccessCheckFlow.value = HMRCAccessCheck.CHECKING
        val failures = mutableListOf<String>()
        val itsaAccess = activeAccount.nino.isNotBlank() && checkAccess("Income Tax", tolerateFailure, failures) {
            hmrcService.getIndividualItsaStatus(activeAccount.nino, taxYearOf(activeAccount)).getOrThrow().also {
                if (it.status.isSuccess()) _individualItsaStatusFlow.value = decodeItsaStatus(it)
            }
        }
        val vatAccess = activeAccount.vrn.isNotBlank() && checkAccess("VAT", tolerateFailure, failures) {
            hmrcService.getVatCustomerInfo(activeAccount.vrn).getOrThrow().also {
                if (it.status.isSuccess()) _vatCustomerInfoFlow.value = decodeVatInfo(it).getOrNull()
            }
        }
        val agentAccess = activeAccount.agent?.let { agent ->
            hmrcService.hasAgentAuthority(agent).getOrElse {
                if (it is CancellationException) throw it
                failures += "Agent: ${it.message}"
                tolerateFailure
            }
        } ?: false
        val access = HmrcAccessScope(agentAccess, itsaAccess, vatAccess, failures.joinToString("\n").ifBlank { null })
        _hmrcAccessFlow.value = access
        _hmrcAccessCheckFlow.value =
            if (activeAccount.requiresGrant(access)) HMRCAccessCheck.DENIED else HMRCAccessCheck.GRANTED
        if (failures.isNotEmpty()) AppMessage.warn(_appMessageFlow, "HMRC authority check for ${activeAccount.name}: ${access.failureMessage}")
        Log.i { "HMRC authority of ${activeAccount.name}: $access" }
    }

    private suspend fun checkAccess(
        what: String,
        tolerateFailure: Boolean,
        failures: MutableList<String>,
        request: suspend () -> HttpResponse
    ): Boolean {
        val response = try {
            request()
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            failures += "$what: ${e.message}"
            return tolerateFailure
        }
        // HMRC refuses a token without the authority (401/403) before it looks at the request, so
        // any other answer but a server failure means the authority is there.
        return when {
            response.status == HttpStatusCode.Unauthorized || response.status == HttpStatusCode.Forbidden -> false
            response.status.value >= 500 -> {
                failures += "$what: ${response.status}"
                tolerateFailure
            }
            else -> true
        }
    }

    /**
     * Sends the browser to HMRC to grant the active account's authority, and waits for it. The
     * new tokens are stored by onNewTokens; the service then uses them and the grant is tested.
     */
    fun grantHmrcAuthority() {
        val account = activeAccountFlow.value ?: return
        grantJob?.cancel()
        grantJob = scope.launch {
            _hmrcGrantFailureFlow.value = null
            _hmrcAccessCheckFlow.value = HMRCAccessCheck.PENDING
            val url = hmrcService.buildAuthorizationUrl(account)
            _hmrcGrantUrlFlow.value = url
            val result = hmrcService.getNewAuthorisation(account, url)
            _hmrcGrantUrlFlow.value = null
            result.onSuccess {
                val saved = settingsManager.availableAccountsFlow.value.firstOrNull { it.name == account.topLevelAccount.name }
                    ?: account.topLevelAccount
                hmrcService.setupUserClient(saved.name, saved.enc_refresh_token, saved.enc_access_token, account.client?.name ?: "")
                testHmrcAuthority(account.copy(topLevelAccount = saved))
                if (_hmrcAccessCheckFlow.value == HMRCAccessCheck.DENIED) {
                    _hmrcGrantFailureFlow.value = "HMRC did not grant all the authority this account needs"
                }
            }.onFailure {
                _hmrcAccessCheckFlow.value = HMRCAccessCheck.DENIED
                _hmrcGrantFailureFlow.value = "HMRC authorisation failed: ${it.message}"
                AppMessage.error(_appMessageFlow, "HMRC authorisation failed: ${it.message}")
            }
        }
    }

    /**
     * Gives up a grant that waits for the browser.
     */
    fun cancelHmrcGrant() {
        grantJob?.cancel()
        _hmrcGrantUrlFlow.value = null
    }

    /**
     * Stores new HMRC tokens (encrypted) in the settings of the account they were granted for.
     */
    private fun storeHmrcTokens(topLevelAccount: String, encRefreshToken: String, encAccessToken: String) {
        val account = settingsManager.availableAccountsFlow.value.firstOrNull { it.name == topLevelAccount }
        if (account == null) {
            Log.w { "New HMRC tokens for unknown account $topLevelAccount are not stored" }
            return
        }
        settingsManager.saveAccountSettings(account.copy(enc_refresh_token = encRefreshToken, enc_access_token = encAccessToken))
    }

    /**
     * Forgets the active account's HMRC tokens, so a new grant is needed.
     */
    fun resetHmrcTokens() {
        val account = activeAccountFlow.value ?: return
        grantJob?.cancel()
        settingsManager.saveAccountSettings(account.topLevelAccount.copy(enc_refresh_token = "", enc_access_token = ""))
        hmrcService.setupUserClient(account.topLevelAccount.name, "", "", account.client?.name ?: "")
        _hmrcAccessFlow.value = null
        _hmrcAccessCheckFlow.value = HMRCAccessCheck.PENDING
        postInfoMessage("HMRC authority reset for ${account.topLevelAccount.name}")
    }

    suspend fun getIndividualItsaStatus(nino: String): Result<IndividualItsaStatus> {
        val activeAccount = activeAccountFlow.value
        val taxYear = if (activeAccount != null) taxYearOf(activeAccount) else currentTaxYear()
        val result = try {
            val response = hmrcService.getIndividualItsaStatus(nino, taxYear).getOrThrow()
            if (!response.status.isSuccess()) throw Exception("ITSA status of $nino: ${response.status} ${response.bodyAsText()}")
            decodeItsaStatus(response)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            Result.failure(e)
        }
        _individualItsaStatusFlow.value = result
        result.onFailure { AppMessage.warn(_appMessageFlow, "Failed to get the ITSA status: ${it.message}") }
        return result
    }

    private suspend fun decodeItsaStatus(response: HttpResponse): Result<IndividualItsaStatus> = runCatching {
        hmrcService.getJson().decodeFromString(IndividualItsaStatus.serializer(), response.bodyAsText())
    }

    /**
     * Sets the ITSA status of a sandbox test user for [taxYear] (the first status of [itsaStatus]),
     * then reads the user's ITSA status again.
     */
    fun amendItsaTestStatus(nino: String, taxYear: String, itsaStatus: IndividualItsaStatus) {
        scope.launch {
            hmrcService.amendItsaTestStatus(nino, taxYear, itsaStatus).onSuccess {
                AppMessage.toast(_appMessageFlow, "ITSA status of $nino for $taxYear amended")
                getIndividualItsaStatus(nino)
            }.onFailure {
                AppMessage.warn(_appMessageFlow, "Failed to amend the ITSA status of $nino for $taxYear: ${it.message}")
            }
        }
    }

    /**
     * Reads the VAT customer information of [vrn] into vatCustomerInfoFlow.
     */
    suspend fun getVatInfo(vrn: String): Result<VatCustomerInfo> {
        val result = try {
            val response = hmrcService.getVatCustomerInfo(vrn).getOrThrow()
            if (!response.status.isSuccess()) throw Exception("VAT information of $vrn: ${response.status} ${response.bodyAsText()}")
            decodeVatInfo(response)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            Result.failure(e)
        }
        _vatCustomerInfoFlow.value = result.getOrNull()
        result.onFailure { AppMessage.warn(_appMessageFlow, "Failed to get the VAT information: ${it.message}") }
        return result
    }

    private suspend fun decodeVatInfo(response: HttpResponse): Result<VatCustomerInfo> = runCatching {
        hmrcService.getJson().decodeFromString(VatCustomerInfo.serializer(), response.bodyAsText())
    }

    private fun taxYearOf(activeAccount: ActiveAccount): String = activeAccount.taxYear.ifBlank { currentTaxYear() }

    private fun currentTaxYear(): String =
        PeriodUtil.taxYear(Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()))

    fun isTestMode(): Boolean = settingsManager.isTestMode

    fun configureTestMode(testMode: Boolean) {
        val user = activeUserFlow.value ?: return
        settingsManager.configureTestMode(testMode, user.userAccountName)
    }

    /** Saves a new account and gives back what was saved: without a tax year it gets the current one, as the loader gives a saved one. */
    fun addAccount(accountSettings: AccountSettings): AccountSettings =
        accountSettings.copy(active_tax_year = accountSettings.active_tax_year.ifBlank { currentTaxYear() })
            .also { settingsManager.saveAccountSettings(it) }

    fun deleteAccount(accountName: String) {
        settingsManager.deleteAccount(accountName)
    }

    /**
     * Creates an HMRC sandbox individual with the given services and adds it as an account.
     */
    suspend fun createTestUser(serviceNames: List<String>): AccountSettings? {
        val posted = hmrcService.createTestUser(TestUserRequest(serviceNames)).getOrElse {
            AppMessage.error(_appMessageFlow, "Failed to create a test user: ${it.message}")
            return null
        }
        val testUser = runCatching { hmrcService.getJson().decodeFromString(TestUser.serializer(), posted.bodyText) }.getOrElse {
            AppMessage.error(_appMessageFlow, "Unreadable test user: ${it.message}")
            return null
        }
        val account = addAccount(AccountSettings(
            name = "${testUser.userFullName} ${testUser.userId}",
            nino = testUser.nino ?: "",
            vrn = testUser.vrn ?: "",
            test_user_json = posted.bodyText
        ))
        AppMessage.info(_appMessageFlow, "Created test user ${testUser.userId} (password ${testUser.password}) as account ${account.name}")
        return account
    }

    /**
     * Creates an HMRC sandbox agent and adds it as an agent account.
     */
    fun createTestAgent() {
        scope.launch {
            val posted = hmrcService.createTestAgent(TestUserRequest(listOf("agent-services"))).getOrElse {
                AppMessage.error(_appMessageFlow, "Failed to create a test agent: ${it.message}")
                return@launch
            }
            val testAgent = runCatching { hmrcService.getJson().decodeFromString(TestAgent.serializer(), posted.bodyText) }.getOrElse {
                AppMessage.error(_appMessageFlow, "Unreadable test agent: ${it.message}")
                return@launch
            }
            val account = addAccount(AccountSettings(
                name = "${testAgent.userFullName} ${testAgent.userId}",
                agent = AgentSettings(asn = testAgent.agentServicesAccountNumber),
                test_user_json = posted.bodyText
            ))
            AppMessage.info(_appMessageFlow, "Created test agent ${testAgent.userId} (password ${testAgent.password}) as account ${account.name}")
        }
    }

    //endregion

    //region Settings

    /**
     * Saves the user's AppSettings; before a user has signed in there is nowhere to save them.
     */
    fun saveAppSettings(newAppSettings: AppSettings) {
        if (activeUserFlow.value == null) return
        settingsManager.saveAppSettings(newAppSettings)
    }

    /**
     * Remembers that the info bulletins up to [id] are not to be shown again.
     */
    fun dismissInfoMessage(id: Int) {
        val appSettings = appSettingsFlow.value
        if (id > appSettings.bulletin_version) saveAppSettings(appSettings.copy(bulletin_version = id))
    }

    //endregion

    //region Messages

    fun postInfoMessage(msg: String) {
        scope.launch { AppMessage.info(_appMessageFlow, msg) }
    }

    fun postErrorMessage(msg: String) {
        scope.launch { AppMessage.error(_appMessageFlow, msg) }
    }

    fun postAlertMessage(msg: String) {
        scope.launch { AppMessage.alert(_appMessageFlow, msg) }
    }

    fun postToastMessage(message: String) {
        scope.launch { AppMessage.toast(_appMessageFlow, message) }
    }

    fun postWarningMessage(msg: String) {
        scope.launch { AppMessage.warn(_appMessageFlow, msg) }
    }

    /**
     * Clears the alerts, warnings and errors once they have been read.
     */
    fun clearPersistWarning() {
        alertMessages.clear()
    }

    fun clearLog() {
        _logFlow.value = emptyList()
    }

    //endregion
}

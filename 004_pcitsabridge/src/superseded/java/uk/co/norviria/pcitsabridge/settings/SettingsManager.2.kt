/*
 * Keeps one user's app settings, account settings and agent client settings as JSON files under a
 * per-user folder, loads them into state flows and writes changes back. loadAppSettingsForUser
 * must run first, because it sets settingsFolder and licenceId, which every later save, delete and
 * folder lookup reads. The app settings, account list and client list flows are combined into an
 * active account, and the data source, nino, vrn and tax year flows are derived from it. Most
 * mutators update the in-memory flows first and then write files in coroutines on the
 * main-dispatcher scope through saveAndRotateSettings. In test mode account folders live under a
 * TestAccounts subfolder. Errors reach collectors as AppMessage values on a shared flow.
 */
package uk.co.norviria.pcitsabridge.settings

import SelbeVan.AccountSettings
import SelbeVan.AppSettings
import SelbeVan.ClientSettings
import SelbeVan.FilePair

import com.squareup.moshi.Moshi
import com.squareup.wire.WireJsonAdapterFactory

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.createParentDirectories
import kotlin.io.path.deleteRecursively
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.nameWithoutExtension
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

import uk.co.norviria.common.app.ApplicationSettings
import uk.co.norviria.common.app.appSettingsFolder
import uk.co.norviria.common.log.Log
import uk.co.norviria.pcitsabridge.model.ActiveAccount
import uk.co.norviria.pcitsabridge.model.AppMessage
import uk.co.norviria.util.PeriodUtil

/**
 * The opt-ins cover deleteRecursively on paths, Uuid.random for device ids and Clock.System for
 * the default tax year.
 */
@OptIn(ExperimentalPathApi::class, ExperimentalUuidApi::class, ExperimentalTime::class)
class SettingsManager() {
    /**
     * Assigned only by loadAppSettingsForUser; reading it earlier throws
     * UninitializedPropertyAccessException, so no save or delete may run before a user is loaded.
     */
    lateinit var settingsFolder: Path

    /**
     * Built as the application name, "=", then the user account name, so user "jo" gives
     * "<appName>=jo".
     */
    lateinit var licenceId: String

    /**
     * Main.immediate runs a launched block at once when the caller is already on the main thread,
     * so the file writes below run on that thread; SupervisorJob keeps one failed launch from
     * cancelling the other coroutines in this scope.
     */
    private val scope = CoroutineScope(Dispatchers.Main.immediate + SupervisorJob())

    /**
     * The Wire adapter factory lets Moshi read and write the message classes AppSettings,
     * AccountSettings and ClientSettings as JSON.
     */
    private val moshi =
        Moshi
            .Builder()
            .add(WireJsonAdapterFactory())
            .build()
    /**
     * indent makes every saved settings file pretty-printed with two spaces.
     */
    private val jsonAdapter = moshi.adapter(AppSettings::class.java).indent("  ")
    private val jsonAccountSettingsAdapter = moshi.adapter(AccountSettings::class.java).indent("  ")
    private val jsonClientSettingsAdapter = moshi.adapter(ClientSettings::class.java).indent("  ")

    private val _availableAccountsFlow = MutableStateFlow<List<AccountSettings>>(listOf())
    private val availableAccountsFlow: StateFlow<List<AccountSettings>> =
        _availableAccountsFlow.asStateFlow()

    /**
     * Null means the client list has not been loaded yet, and an empty list means it is loaded
     * with no clients; activeAccountFlow depends on telling these apart.
     */
    private val _availableClientsFlow = MutableStateFlow<List<ClientSettings>?>(null)
    private val availableClientsFlow: StateFlow<List<ClientSettings>?> =
        _availableClientsFlow.asStateFlow()

    private val _appSettingsFlow = MutableStateFlow<AppSettings>(AppSettings())
    private val appSettingsFlow: StateFlow<AppSettings> = _appSettingsFlow.asStateFlow()

    /**
     * combine emits only once all three sources have a value, and filterNotNull makes the active
     * account keep its last value while the client list is null. The account is matched by
     * active_account_name, and the client is the one whose name equals the account's agent.name.
     * For example, active "Agency" with agent.name "ClientX" gives ActiveAccount(Agency, ClientX);
     * with no client named "ClientX" the client is null, and with no matching account the result
     * is null.
     */
    private val activeAccountFlow =
        combine(
            appSettingsFlow,
            availableAccountsFlow,
            availableClientsFlow.filterNotNull(),
            { appSettings, accounts, clients ->
                accounts.firstOrNull { it.name == appSettings.active_account_name }?.let { account ->
                    val client = account.agent?.let { agent -> clients.firstOrNull { it.name == agent.name } }
                    ActiveAccount(account, client)
                }
            },
        ).stateIn(scope, SharingStarted.Eagerly, null)

    /**
     * filterNotNull means this keeps the previous account's data sources when no account is
     * active, and it stays empty until an account is first active.
     */
    private val dataSourcePathsFlow =
        activeAccountFlow.filterNotNull().map { it.dataSourcePairs }.stateIn(
            scope,
            SharingStarted.Eagerly,
            listOf(),
        )

    /**
     * Unlike the data source and tax year flows, nino and vrn map a null account to "", so they
     * clear when no account is active.
     */
    private val ninoFlow = activeAccountFlow.map { it?.nino ?: "" }.stateIn(scope, SharingStarted.Eagerly, "")

    private val vrnFlow = activeAccountFlow.map { it?.vrn ?: "" }.stateIn(scope, SharingStarted.Eagerly, "")

    /**
     * As with data sources, a null active account leaves the last tax year in place; the initial
     * value is "".
     */
    private val taxYearFlow =
        activeAccountFlow.filterNotNull().map { it.activeTaxYear }.stateIn(scope, SharingStarted.Eagerly, "")

    /**
     * The shared flow has no replay, so a message emitted while nothing is collecting is dropped.
     */
    private val _appMessageFlow = MutableSharedFlow<AppMessage>()
    private val appMessageFlow: SharedFlow<AppMessage> = _appMessageFlow.asSharedFlow()

    fun getAvailableAccountsFlow(): StateFlow<List<AccountSettings>> = availableAccountsFlow

    fun getAvailableClientsFlow(): StateFlow<List<ClientSettings>?> = availableClientsFlow

    fun getAppSettingsFlow(): StateFlow<AppSettings> = appSettingsFlow

    /**
     * Reads the current app settings, so folder choices follow whatever settings were most
     * recently put into the flow.
     */
    fun isTestMode(): Boolean = appSettingsFlow.value.is_test_mode

    fun getActiveAccountFlow(): StateFlow<ActiveAccount?> = activeAccountFlow

    fun getDataSourcePathsFlow(): StateFlow<List<FilePair>> = dataSourcePathsFlow

    fun getNinoFlow(): StateFlow<String> = ninoFlow

    fun getVrnFlow(): StateFlow<String> = vrnFlow

    fun getTaxYearFlow(): StateFlow<String> = taxYearFlow

    fun getAppMessageFlow(): SharedFlow<AppMessage> = appMessageFlow

    fun getDeviceUuid(): String = appSettingsFlow.value.device_UUID

    /**
     * A missing window_params gives "width=800&height=600"; a stored 1024 by 768 gives
     * "width=1024&height=768".
     */
    fun getWindowSize(): String {
        val windowParams = appSettingsFlow.value.window_params
        val width = windowParams?.width ?: 800
        val height = windowParams?.height ?: 600
        return "width=$width&height=$height"
    }

    /**
     * The steps run in a fixed order: folder and settings are loaded, the settings flow is
     * published, accounts are scanned, then the active account's clients are loaded.
     */
    fun loadAppSettingsForUser(userAccountName: String) {
        licenceId = ApplicationSettings.appName + "=" + userAccountName
        settingsFolder = appSettingsFolder(userAccountName)
        val appSettings = loadAppSettings(settingsFolder)
        // WAITING_FOR_HMRC is shared across all instances and is set to the opposite of the loaded
        // test-mode flag.
        WAITING_FOR_HMRC = !appSettings.is_test_mode
        // This has to come before isTestMode() on the next lines, which reads the flow rather than
        // the local value.
        _appSettingsFlow.value = appSettings

        val availableAccounts = mutableListOf<AccountSettings>()
        val testAccountsFolder = settingsFolder.resolve("TestAccounts")
        val accountContainerFolder = if (isTestMode()) testAccountsFolder else settingsFolder
        // Move any existing account setups into the TestAccounts folder if not already present
        if (!Files.exists(testAccountsFolder)) {
            // The subfolders are listed before TestAccounts is created, so TestAccounts never
            // moves into itself. On the first run without that folder, every existing account
            // folder therefore becomes a test account.
            val acFolders =
                settingsFolder
                    .listDirectoryEntries()
                    .filter { it -> Files.isDirectory(it) }
            Files.createDirectory(testAccountsFolder)
            acFolders.forEach { folder ->
                val targetFolder = testAccountsFolder.resolve(folder.name)
                Files.move(
                    folder,
                    targetFolder,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE,
                )
            }
        }

        // In live mode the TestAccounts folder itself also shows up here, but it holds no
        // AccountSettings.json directly, so it is skipped. Unreadable files are skipped because
        // the loader returns null.
        val accountFolders =
            accountContainerFolder
                .listDirectoryEntries()
                .filter { it -> Files.isDirectory(it) }
        accountFolders.forEach { folder ->
            val accountSettingsPath = folder.resolve("AccountSettings.json")
            if (Files.exists(accountSettingsPath)) {
                val settings = loadAccountSettings(accountSettingsPath)
                if (settings != null) {
                    availableAccounts.add(settings)
                }
            }
        }
        _availableAccountsFlow.value = availableAccounts

        // A blank name leaves the client list null, so the active account stays null. An unknown
        // name is cleared through selectAccount(""), which saves an empty active_account_name and
        // sets an empty client list.
        val name = appSettings.active_account_name
        if (name.isNotBlank()) {
            val activeAccount = availableAccounts.firstOrNull { it.name == name }
            if (activeAccount != null) {
                if (activeAccount.agent != null) {
                    loadClientsForAgent(activeAccount)
                } else {
                    _availableClientsFlow.value = emptyList()
                }
            } else {
                Log.w("No account settings found for $name")
                selectAccount("")
            }
        }
    }

    /**
     * Picks the subfolder of the settings root with the newest modification time and reads its
     * AppSettings. It returns null when there are no subfolders; a missing file yields the
     * defaults, and a blank UUID there is written back.
     */
    fun getLastUsedRefreshToken(): String? {
        val rootFolder = appSettingsFolder()
        val lastFolder =
            rootFolder
                .listDirectoryEntries()
                .filter { Files.isDirectory(it) }
                .maxByOrNull { Files.getLastModifiedTime(it) }
        return lastFolder?.let {
            val settings = loadAppSettings(it)
            settings.enc_app_refresh_token
        }
    }

    /**
     * The write runs asynchronously and the flow changes only after it succeeds; if the write
     * throws, the flow keeps the old settings. Callers that need the new value at once set the
     * flow themselves.
     */
    fun saveAppSettings(newAppSettings: AppSettings) {
        scope.launch {
            val settingsFileJson = settingsFolder.resolve("AppSettings.json")
            val jsonString = jsonAdapter.toJson(newAppSettings)
            saveAndRotateSettings(settingsFileJson, jsonString)
            _appSettingsFlow.value = newAppSettings
        }
    }

    /**
     * Spaces in the account name become underscores, so "My Agency" in test mode maps to
     * settingsFolder/TestAccounts/My_Agency. Test mode is read when this is called, which for
     * saves is inside the launched block.
     */
    private fun getAccountSettingsFolder(newAccountSettings: AccountSettings): Path {
        val dirName = newAccountSettings.name.replace(" ", "_")
        return if (isTestMode()) {
            settingsFolder
                .resolve(
                    "TestAccounts",
                ).resolve(dirName)
        } else {
            settingsFolder.resolve(dirName)
        }
    }

    /**
     * A blank name is rejected with an error message and nothing is saved. Otherwise any account
     * with the same name is replaced and the new one appended at the end of the list; the flow
     * updates at once, before the file is written.
     */
    fun saveAccountSettings(newAccountSettings: AccountSettings) {
        if (newAccountSettings.name.isBlank()) {
            scope.launch {
                AppMessage.error(_appMessageFlow, "Account name cannot be blank")
            }
            return
        }
        val newAcList =
            _availableAccountsFlow.value
                .filterNot { it.name == newAccountSettings.name }
                .plus(newAccountSettings)
        _availableAccountsFlow.value = newAcList

        scope.launch {
            val accountSettingsFolder = getAccountSettingsFolder(newAccountSettings)
            val accountSettingsJson = accountSettingsFolder.resolve("AccountSettings.json")
            val jsonString = jsonAccountSettingsAdapter.toJson(newAccountSettings)
            saveAndRotateSettings(accountSettingsJson, jsonString)
        }
    }

    /**
     * Does nothing when no account is active or the active account is not an agent; otherwise it
     * replaces any client with the same name, appends the new one, then saves it under the agent's
     * folder.
     */
    fun upsertAvailableClient(client: ClientSettings) {
        scope.launch {
            val activeAccount = activeAccountFlow.value ?: return@launch
            if (activeAccount.isAgent) {
                _availableClientsFlow.value =
                    (_availableClientsFlow.value ?: emptyList())
                        .filterNot { it.name == client.name }
                        .plus(client)
                saveClientSettings(activeAccount.topLevelAccount!!, client)
            }
        }
    }

    /**
     * The client folder uses the client name as given, without replacing spaces, and sits inside
     * the agent's folder, so test mode places it under TestAccounts as well.
     */
    fun saveClientSettings(agentAccountSettings: AccountSettings, newClientSettings: ClientSettings) {
        scope.launch {
            //We need to store the client settings in the TestAccounts sub-folder when in test mode
            val agentAccountSettingsFolder = getAccountSettingsFolder(agentAccountSettings)
            val nestedFolder = agentAccountSettingsFolder.resolve(newClientSettings.name)
            nestedFolder.createParentDirectories()
            // Only the saved copy is deduplicated: exact duplicates go first, then the last entry
            // for each fileName wins, keeping first-seen order. For example, [a.csv→X, b.csv,
            // a.csv→Y] is saved as [a.csv→Y, b.csv].
            val filePairs = newClientSettings.data_source_pairs.toSet().associateBy { it.fileName }.values.toList()
            val newSettings = newClientSettings.copy(data_source_pairs = filePairs)
            val settingsFile = nestedFolder.resolve("ClientSettings.json")
            val jsonString = jsonClientSettingsAdapter.toJson(newSettings)
            saveAndRotateSettings(settingsFile, jsonString)
        }
    }

    /**
     * The client is removed from the in-memory list only after its folder is deleted; a failure
     * leaves the list as it was and posts an error message.
     */
    private fun deleteClientSettings(agentAccountSettings: AccountSettings, delClientSettings: ClientSettings) {
        scope.launch {
            // The agent folder lies in the TestAccounts sub-folder when in test mode
            val agentAccountSettingsFolder = getAccountSettingsFolder(agentAccountSettings)
            val nestedFolder = agentAccountSettingsFolder.resolve(delClientSettings.name)
            val deleteResult = runCatching { nestedFolder.deleteRecursively() }
            deleteResult.onSuccess {
                _availableClientsFlow.value =
                    _availableClientsFlow.value?.filterNot { it.name == delClientSettings.name }
            }
            deleteResult.onFailure { e ->
                AppMessage.error(_appMessageFlow, "Error deleting client: $e")
            }
        }
    }

    /**
     * With a client active, the new list goes onto that client, replaces it by name in the client
     * list and is saved under the agent. Otherwise it goes onto the account through
     * saveAccountSettings. Either in-memory update makes activeAccountFlow recompute. Nothing
     * happens when no account is active.
     */
    fun setDataSource(newDSPList: List<FilePair>) {
        val ac = activeAccountFlow.value
        if (ac != null) {
            if (ac.client != null) {
                val newClientSettings = ac.client.copy(data_source_pairs = newDSPList)
                _availableClientsFlow.value =
                    (_availableClientsFlow.value ?: emptyList())
                        .filterNot { it.name == newClientSettings.name }
                        .plus(newClientSettings)
                saveClientSettings(ac.topLevelAccount!!, newClientSettings)
            } else {
                val updatedAccount = ac.topLevelAccount!!.copy(data_source_pairs = newDSPList)
                saveAccountSettings(updatedAccount)
            }
        }
    }

    /**
     * Follows the same client-or-account split as setDataSource, so the tax year is stored per
     * client when an agent has one selected.
     */
    fun setActiveTaxYear(taxYear: String) {
        val ac = activeAccountFlow.value
        if (ac != null) {
            if (ac.client != null) {
                val newClientSettings = ac.client.copy(active_tax_year = taxYear)
                _availableClientsFlow.value =
                    (_availableClientsFlow.value ?: emptyList())
                        .filterNot { it.name == newClientSettings.name }
                        .plus(newClientSettings)
                saveClientSettings(ac.topLevelAccount!!, newClientSettings)
            } else {
                val updatedAccount = ac.topLevelAccount!!.copy(active_tax_year = taxYear)
                saveAccountSettings(updatedAccount)
            }
            Log.i("Changed active tax year to $taxYear for ${ac.name}")
        }
    }

    /**
     * An entry with the same fileName is replaced and the new pair goes last, so [a.csv, b.csv]
     * plus a new a.csv becomes [b.csv, a.csv].
     */
    fun addDataSource(newFilePair: FilePair) {
        val aa = activeAccountFlow.value
        if (aa != null) {
            val newList = aa.dataSourcePairs.filterNot { it.fileName == newFilePair.fileName }.plus(newFilePair)
            setDataSource(newList)
        }
    }

    /**
     * An unknown name selects no account (""). Nothing is saved, reloaded or reset if the name is
     * unchanged.
     */
    fun selectAccount(accountName: String) {
        // An unknown name resolves to "", so it compares equal when no account is active and
        // nothing changes.
        val acc = availableAccountsFlow.value.firstOrNull { it.name == accountName }
        val accName = acc?.name ?: ""
        if (accName != appSettingsFlow.value.active_account_name) {
            //Reset the client list and data sources and allow new active account load to repopulate
            _availableClientsFlow.value = null
            val newSettings = appSettingsFlow.value.copy(active_account_name = accName)
            // saveAppSettings updates the flow only after its write, so the next line publishes
            // the new name at once. Clients are set to null first, so the active account is
            // recomputed only after the client list below is filled.
            saveAppSettings(newSettings)
            _appSettingsFlow.value = newSettings
            if (acc?.agent != null) {
                loadClientsForAgent(acc)
            } else {
                _availableClientsFlow.value = emptyList()
            }
        }
    }

    /**
     * Clears the active account along with the flag, then reloads from disk so accounts are
     * scanned from the other container folder. The reload reads the settings file back, so it sees
     * the new flag only once the write has run; on the main thread the immediate dispatcher runs
     * that write before it returns.
     */
    fun configureTestMode(
        newState: Boolean,
        userAccountName: String,
    ) {
        if (newState != appSettingsFlow.value.is_test_mode) {
            val appSettings = appSettingsFlow.value.copy(active_account_name = "", is_test_mode = newState)
            saveAppSettings(appSettings)
            loadAppSettingsForUser(userAccountName)
        }
    }

    /**
     * Does nothing when no account is active; the deletion is keyed on the top-level account's
     * folder.
     */
    fun removeClientFromAvailable(client: ClientSettings) {
        val ac = activeAccountFlow.value
        if (ac != null) {
            deleteClientSettings(ac.topLevelAccount!!, client)
        }
    }

    /**
     * The selected client is stored as agent.name on the agent's account, which is the field
     * activeAccountFlow matches clients against. Any missing piece (account, agent, loaded client
     * list or a client with that name) returns silently.
     */
    fun selectClientAccount(clientName: String) {
        val ac = activeAccountFlow.value
        if (ac != null) {
            val topLevelAccount = ac.topLevelAccount ?: return
            val agent = topLevelAccount.agent ?: return
            val clients = availableClientsFlow.value ?: return
            val client = clients.firstOrNull { it.name == clientName } ?: return
            val updatedAgent = agent.copy(name = client.name)
            val updatedAccount = topLevelAccount.copy(agent = updatedAgent)
            saveAccountSettings(updatedAccount)
        }
    }

    /**
     * A blank name, or one matching no account, returns without effect. The list is shortened
     * before the folder is deleted, and it stays shortened if deletion fails; the failure is only
     * posted as a message.
     */
    fun deleteAccount(accountName: String) {
        if (accountName.isBlank()) return
        val dirName = accountName.replace(" ", "_")
        val acList = availableAccountsFlow.value
        val newList = acList.filterNot { it.name == accountName }
        if (newList.size == acList.size) return
        _availableAccountsFlow.value = newList
        val result =
            runCatching {
                val accountSettingsFolder =
                    if (isTestMode()) {
                        settingsFolder.resolve("TestAccounts").resolve(dirName)
                    } else {
                        settingsFolder.resolve(dirName)
                    }
                accountSettingsFolder.deleteRecursively()
                // When the deleted account was active, the saved settings get an empty
                // active_account_name; the flow follows only after the asynchronous write.
                if (accountName == appSettingsFlow.value.active_account_name) {
                    val newSettings = appSettingsFlow.value.copy(active_account_name = "")
                    saveAppSettings(newSettings)
                }
            }
        result.onFailure { e ->
            scope.launch {
                AppMessage.error(_appMessageFlow, "Error deleting account: $e")
            }
        }
    }

    /**
     * Missing, unreadable or unparseable files all fall through to a default AppSettings with a
     * fresh random UUID, which is not saved here.
     */
    private fun loadAppSettings(folder: Path): AppSettings {
        val settingsFile = folder.resolve("AppSettings.json")
        try {
            if (Files.exists(settingsFile)) {
                val txt = settingsFile.readText()
                val settings = jsonAdapter.fromJson(txt)
                if (settings != null) {
                    var currentSettings = settings
                    Log.i("Loaded App settings file: $settingsFile")
                    // A parsed file with a blank UUID gets a new random one, written back
                    // asynchronously so later loads keep the same id.
                    if (currentSettings.device_UUID.isBlank()) {
                        Log.w(">>> App settings file UUID is blank, generating new UUID: ${currentSettings.device_UUID} <<<")
                        currentSettings =
                            currentSettings.copy(
                                device_UUID = Uuid.random().toString(),
                            )
                        scope.launch { saveAndRotateSettings(settingsFile, jsonAdapter.toJson(currentSettings)) }
                    }
                    return currentSettings
                }
            }
        } catch (e: Exception) {
            Log.e("Error loading App settings file: $e")
        }
        Log.w("Failed to load App settings file: $settingsFile")
        //Return a default settings object
        return AppSettings(device_UUID = Uuid.random().toString())
    }

    /**
     * An empty active_tax_year is filled from PeriodUtil.taxYear of the current local date-time,
     * only in memory; it is saved only if the account is later saved. Returns null when the file
     * is missing or cannot be parsed.
     */
    private fun loadAccountSettings(accountSettingsFile: Path): AccountSettings? {
        try {
            if (Files.exists(accountSettingsFile)) {
                val txt = accountSettingsFile.readText()
                val settings = jsonAccountSettingsAdapter.fromJson(txt)
                if (settings != null) {
                    Log.i("Loaded account settings file: ${accountSettingsFile.toAbsolutePath()}")
                    return settings.let {
                        if (it.active_tax_year.isEmpty()) {
                            it.copy(
                                active_tax_year =
                                    PeriodUtil.taxYear(
                                        Clock.System
                                            .now()
                                            .toLocalDateTime(
                                                TimeZone.currentSystemDefault(),
                                            ),
                                    ),
                            )
                        } else {
                            it
                        }
                    }
                }
            }
            // Reached when the file is absent or parsing gives null; exceptions go to the catch
            // instead.
            Log.e("Failed to load settings for $accountSettingsFile")
        } catch (e: Exception) {
            Log.e("Error loading account settings file: $e")
        }
        return null
    }

    /**
     * Runs synchronously and replaces the client list with every subfolder holding a readable
     * ClientSettings.json. The agent folder must exist, since listDirectoryEntries throws
     * otherwise.
     */
    private fun loadClientsForAgent(agentAcc: AccountSettings) {
        val agentFolder = getAccountSettingsFolder(agentAcc)
        val availableClients = mutableListOf<ClientSettings>()
        val folders = agentFolder.listDirectoryEntries().filter { it -> Files.isDirectory(it) }
        folders.forEach { folder ->
            val clientSettingsPath = folder.resolve("ClientSettings.json")
            if (Files.exists(clientSettingsPath)) {
                val settings = loadClientSettings(clientSettingsPath)
                if (settings != null) {
                    availableClients.add(settings)
                }
            }
        }
        _availableClientsFlow.value = availableClients
    }

    /**
     * Applies the same empty tax year default as account settings, without saving it.
     */
    private fun loadClientSettings(clientSettingsFile: Path): ClientSettings? {
        try {
            if (Files.exists(clientSettingsFile)) {
                val txt = clientSettingsFile.readText()
                val settings = jsonClientSettingsAdapter.fromJson(txt)
                if (settings != null) {
                    Log.i("Loaded client settings file: ${clientSettingsFile.toAbsolutePath()}")
                    return settings.let {
                        if (it.active_tax_year.isEmpty()) {
                            it.copy(
                                active_tax_year =
                                    PeriodUtil.taxYear(
                                        Clock.System
                                            .now()
                                            .toLocalDateTime(
                                                TimeZone.currentSystemDefault(),
                                            ),
                                    ),
                            )
                        } else {
                            it
                        }
                    }
                }
            }
            Log.e("Failed to load settings for $clientSettingsFile")
        } catch (e: Exception) {
            Log.e("Error loading client settings file: $e")
        }
        return null
    }

    /**
     * For AppSettings.json this writes AppSettings.new, moves the current file to AppSettings.bak,
     * then moves the .new file into place, so only one backup is kept. Between the two moves the
     * previous content sits only in .bak. It creates any missing folders, including a new client's
     * folder, and runs synchronously; callers wrap it in a launch.
     */
    private fun saveAndRotateSettings(
        currentFile: Path,
        jsonString: String,
    ) {
        val rootName = currentFile.nameWithoutExtension
        val settingsFileNew = currentFile.parent.resolve("$rootName.new")
        val settingsFileBak = currentFile.parent.resolve("$rootName.bak")
        settingsFileNew.createParentDirectories()
        settingsFileNew.writeText(jsonString)
        if (Files.exists(currentFile)) {
            Files.move(
                currentFile,
                settingsFileBak,
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE,
            )
        }
        Files.move(
            settingsFileNew,
            currentFile,
            StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.ATOMIC_MOVE,
        )
    }

    companion object {
        /**
         * Process-wide and reset by every loadAppSettingsForUser call: true when the loaded
         * settings are not in test mode.
         */
        var WAITING_FOR_HMRC = true

        var IGNORE_TEST_MODE = false
    }
}

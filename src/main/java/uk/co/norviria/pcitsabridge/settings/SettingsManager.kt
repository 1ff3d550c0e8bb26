/*
 * Loads, caches and saves JSON settings for one user: the app itself, the user's accounts and, for
 * agent accounts, their clients, each exposed as a StateFlow. loadAppSettingsForUser must run
 * first, because it sets settingsFolder and licenceId, reads AppSettings.json and scans account
 * folders (under TestAccounts in test mode) plus, for an agent, its client subfolders. The app
 * settings, accounts and clients flows combine into activeAccountFlow, and the per-account flows
 * (data sources, NINO, VRN, tax year) derive from it. Mutators update the in-memory flows at once
 * and write files in a launched coroutine through saveAndRotateSettings, and errors surface as
 * AppMessage values on appMessageFlow.
 */
package uk.co.norviria.pcitsabridge.settings

import SelbeVan.AccountSettings
import SelbeVan.AgentSettings
import SelbeVan.AppSettings
import SelbeVan.ClientSettings
import SelbeVan.FilePair

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.wire.WireJsonAdapterFactory

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.absolutePathString
import kotlin.io.path.createParentDirectories
import kotlin.io.path.deleteRecursively
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.nameWithoutExtension
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.time.Clock
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

import uk.co.norviria.common.app.ApplicationSettings
import uk.co.norviria.common.app.appSettingsFolder
import uk.co.norviria.common.log.Log
import uk.co.norviria.pcitsabridge.model.ActiveAccount
import uk.co.norviria.pcitsabridge.model.AppMessage
import uk.co.norviria.util.PeriodUtil

class SettingsManager {
    /**
     * All stateIn collectors and launched file writes run in this scope. The SupervisorJob means
     * one failing child does not cancel the others.
     */
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main.immediate + SupervisorJob())
    /**
     * Assigned by loadAppSettingsForUser, and reading it before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var settingsFolder: Path
    /**
     * Adding Wire's adapter factory lets Moshi serialise the settings message types used by the
     * adapters below.
     */
    private val moshi: Moshi = Moshi.Builder().add(WireJsonAdapterFactory()).build()
    /**
     * Two-space indentation keeps the saved JSON files readable.
     */
    private val jsonAdapter: JsonAdapter<AppSettings> = moshi.adapter(AppSettings::class.java).indent("  ")
    private val jsonAccountSettingsAdapter: JsonAdapter<AccountSettings> =
        moshi.adapter(AccountSettings::class.java).indent("  ")

    internal val jsonClientSettingsAdapter: JsonAdapter<ClientSettings> =
        moshi.adapter(ClientSettings::class.java).indent("  ")

    private val _availableAccountsFlow: MutableStateFlow<List<AccountSettings>> = MutableStateFlow(emptyList())
    val availableAccountsFlow: StateFlow<List<AccountSettings>> = _availableAccountsFlow.asStateFlow()

    /**
     * Null means no client list is resolved yet, for instance while selectAccount switches
     * accounts. An empty list means a non-agent account or an agent with no clients.
     * activeAccountFlow ignores null, so it waits for a list.
     */
    internal val _availableClientsFlow: MutableStateFlow<List<ClientSettings>?> = MutableStateFlow(null)
    val availableClientsFlow: StateFlow<List<ClientSettings>?> = _availableClientsFlow.asStateFlow()

    /**
     * Reads the current flow value, so the result follows each reload or test-mode change.
     */
    val isTestMode: Boolean get() = appSettingsFlow.value.is_test_mode
    private val _appSettingsFlow: MutableStateFlow<AppSettings> = MutableStateFlow(AppSettings())
    val appSettingsFlow: StateFlow<AppSettings> = _appSettingsFlow.asStateFlow()

    /**
     * While true, activeAccountFlow stops resolving the active account.
     */
    private val _inManageClientAccountsFlow: MutableStateFlow<Boolean> = MutableStateFlow(value = false)

    // No active account is emitted while the client accounts are being managed
    @OptIn(ExperimentalCoroutinesApi::class)
    val activeAccountFlow: StateFlow<ActiveAccount?> =
        _inManageClientAccountsFlow.flatMapLatest { inManageMode ->
            if (inManageMode) emptyFlow()
            else combine(appSettingsFlow, availableAccountsFlow, availableClientsFlow.filterNotNull()) { appSettings,
                                                                                                         acList,
                                                                                                         clList
                ->
                val tla = acList.firstOrNull { it.name == appSettings.active_account_name }
                // combine re-runs whenever the app settings, the accounts list or a non-null
                // clients list changes, and SharingStarted.Eagerly starts it at construction.
                // Switching manage mode on swaps in emptyFlow, which emits nothing, so the
                // StateFlow keeps its last value. Example: active_account_name "acc1" whose agent
                // selected_client_name is "cl1" yields ActiveAccount(acc1 settings, cl1 settings).
                if (tla != null) {
                    // For a non-agent account the selected name is null and matches no client, so
                    // the client is null. An agent whose selected client is missing from the list
                    // also gets a null client.
                    val settings = clList.firstOrNull { it.name == tla.agent?.selected_client_name }
                    ActiveAccount(
                        tla,
                        settings
                    )
                } else null
            }
        }.stateIn(scope, SharingStarted.Eagerly, null)


    /**
     * filterNotNull means the last account's pairs stay in place when the active account becomes
     * null. The value starts as an empty list.
     */
    val dataSourcePathsFlow: StateFlow<List<FilePair>> =
        activeAccountFlow.filterNotNull().map { it.dataSourcePairs }.stateIn(
            scope,
            SharingStarted.Eagerly,
            emptyList()
        )

    /**
     * Unlike the data-source and tax-year flows, a null active account maps to an empty string
     * here, so deselecting an account clears the value.
     */
    val ninoFlow: StateFlow<String> = activeAccountFlow.map { it?.nino ?: "" }
        .stateIn(
            scope,
            SharingStarted.Eagerly,
            ""
        )
    val vrnFlow: StateFlow<String> = activeAccountFlow.map { it?.vrn ?: "" }
        .stateIn(
            scope,
            SharingStarted.Eagerly,
            ""
        )


    /**
     * Keeps the previous tax year when the active account goes null, and starts as an empty
     * string.
     */
    val taxYearFlow: StateFlow<String> =
        activeAccountFlow.filterNotNull().map { it.taxYear }.stateIn(
            scope,
            SharingStarted.Eagerly,
            ""
        )


    /**
     * loadAppSettings never returns a blank device_UUID, so after loading this holds an existing
     * or freshly generated UUID.
     */
    val deviceUuid: String
        get() = appSettingsFlow.value.device_UUID

    val windowSize: String
        get() {
            val windowParams = appSettingsFlow.value.window_params
            // Missing window parameters fall back to 800 by 600, so a null window_params gives
            // "width=800&height=600".
            return "width=${windowParams?.width ?: 800}&height=${windowParams?.height ?: 600}"
        }

    /**
     * With no replay or buffer, a message emitted while nothing collects is dropped. That is why
     * errors are sent from launched coroutines rather than awaited.
     */
    internal val _appMessageFlow: MutableSharedFlow<AppMessage> = MutableSharedFlow()
    val appMessageFlow: SharedFlow<AppMessage> = _appMessageFlow.asSharedFlow()

    /**
     * Built as "<appName>=<userAccountName>" when settings are loaded.
     */
    lateinit var licenceId: String

    fun loadAppSettingsForUser(
        userAccountName: String,
    ) {
        // Both lateinit properties are set before any file access, so later helpers that resolve
        // paths against settingsFolder can rely on them.
        licenceId = "${ApplicationSettings.appName}=$userAccountName"
        settingsFolder = appSettingsFolder(userAccountName)

        val appSettings: AppSettings = loadAppSettings(settingsFolder)
        // The companion flag is set to the inverse of the test mode just loaded.
        WAITING_FOR_HMRC = !appSettings.is_test_mode
        // This must happen before the folder choice below, because isTestMode reads this flow.
        _appSettingsFlow.value = appSettings

        val availableAccounts: MutableList<AccountSettings> = mutableListOf()
        val testAccountsFolder: Path = settingsFolder.resolve("TestAccounts")
        val accountContainerFolder = if (isTestMode) testAccountsFolder else settingsFolder
        // One-time migration: when TestAccounts is absent, every directory already under the
        // settings folder moves into it. The listing is taken before TestAccounts is created, so
        // the new folder is not moved into itself. After this, a non-test container starts with no
        // account folders.
        if(!Files.exists(testAccountsFolder)) {
            // Move existing account folders to the TestAccounts folder if they exist
            val acFolders = settingsFolder.listDirectoryEntries().filter { Files.isDirectory(it) }
            Files.createDirectory(testAccountsFolder)
            for (folder in acFolders) {
                val targetFolder = testAccountsFolder.resolve(folder.name)
                Files.move(
                    folder, targetFolder,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE
                )
            }
        }

        // Only directories holding an AccountSettings.json that parses are added, in
        // directory-listing order, and other folders are skipped silently.
        val accountFolders = accountContainerFolder.listDirectoryEntries().filter { Files.isDirectory(it) }
        for (folder in accountFolders) {
            val accountSettingsPath = folder.resolve("AccountSettings.json")
            if (Files.exists(accountSettingsPath)) {
                // Load the AccountSettings.json file
                val settings = loadAccountSettings(accountSettingsPath)
                if (settings != null) availableAccounts.add(settings)
            }
        }
        _availableAccountsFlow.value = availableAccounts
        // With no active account the clients flow is left as it was, which is null on a first
        // load, so activeAccountFlow emits nothing yet.
        if (appSettings.active_account_name.isBlank()) return

        // Load current account settings if it exists
        val activeAccount = availableAccounts.firstOrNull { it.name == appSettings.active_account_name }
        if (activeAccount != null) {
            if (activeAccount.agent != null) {
                // If the active account is an agent account, load clients
                loadClientsForAgent(activeAccount)
            } else {
                // If not an agent account, set empty clients list
                _availableClientsFlow.value = emptyList()
            }
        } else {
            // If the active account settings do not exist, reset to blank
            Log.w { "No account settings found for ${appSettings.active_account_name}" }
            // The stored name differs from "", so selectAccount saves a blank active account and
            // sets an empty clients list.
            selectAccount(accountName = "")
        }
    }

    /**
     * Picks the subdirectory of the root settings folder with the latest modification time and
     * reads its AppSettings. It returns null only when no subdirectory exists. A missing or
     * unreadable file there yields default settings and so the default token.
     */
    val lastUsedRefreshToken: String?
        get() {
            val rootFolder: Path = appSettingsFolder()
            val lastFolder =
                rootFolder.listDirectoryEntries().filter { Files.isDirectory(it) }.maxByOrNull { Files
                    .getLastModifiedTime(
                        it
                    ) }
            return lastFolder?.let { loadAppSettings(it).enc_app_refresh_token }
        }

    /**
     * The write runs in a launched coroutine, and the flow is updated only after
     * saveAndRotateSettings returns. Callers that need the new value at once, such as
     * selectAccount, also set the flow themselves.
     */
    fun saveAppSettings(newAppSettings: AppSettings) {
        scope.launch {
            val settingsFileJson: Path = settingsFolder.resolve("AppSettings.json")
            val jsonString = jsonAdapter.toJson(newAppSettings)
            saveAndRotateSettings(settingsFileJson, jsonString)
            this@SettingsManager._appSettingsFlow.value = newAppSettings
        }
    }

    internal fun getAccountSettingsFolder(accountName: String): Path {
        // Every character outside letters, digits, dot, underscore and hyphen becomes an
        // underscore, so "My Shop/2" maps to folder "My_Shop_2".
        val dirName = accountName.replace(Regex("[^a-zA-Z0-9._-]"), "_")
        // The test-mode branch matches the TestAccounts container scanned in
        // loadAppSettingsForUser.
        return if (isTestMode) settingsFolder.resolve("TestAccounts").resolve(dirName)
        else settingsFolder.resolve(dirName)
    }

    /**
     * Client folders sit inside the owning agent's account folder, and the client name is
     * sanitised in the same way as account names.
     */
    internal fun getClientSettingsFolder(newAccountSettings: AccountSettings, clientName: String): Path {
        val accountSettingsFolder = getAccountSettingsFolder(newAccountSettings.name)
        val dirName = clientName.replace(Regex("[^a-zA-Z0-9._-]"), "_")
        return accountSettingsFolder.resolve(dirName)
    }

    /**
     * A blank name is rejected with an error message and nothing changes. Otherwise any account of
     * the same name is replaced and the new one is appended, so an edited account moves to the end
     * of the list. The flow changes immediately, which re-runs activeAccountFlow, while the file
     * is written later.
     */
    fun saveAccountSettings(newAccountSettings: AccountSettings) {
        if (newAccountSettings.name.isBlank()) {
            scope.launch {
                    AppMessage.error(_appMessageFlow, "Account name cannot be blank")
                }
            return
        }
        // Update the available accounts
        val newAcList = _availableAccountsFlow.value.filterNot { it.name == newAccountSettings.name } +
                newAccountSettings
        _availableAccountsFlow.value = newAcList
        scope.launch {
            val accountSettingsFolder: Path =
                getAccountSettingsFolder(newAccountSettings.name)
            val accountSettingsJson = accountSettingsFolder.resolve("AccountSettings.json")
            val jsonString = jsonAccountSettingsAdapter.toJson(newAccountSettings)
            saveAndRotateSettings(accountSettingsJson, jsonString)
        }
    }

    /**
     * Ignored for non-agent accounts, because clients are stored under the agent's folder.
     */
    fun upsertAvailableClient(client: ClientSettings, activeAccount: ActiveAccount) {
        if (!activeAccount.isAgent) return
        saveClientSettings(activeAccount.topLevelAccount, client)
    }


    /**
     * Follows the same pattern as saveAccountSettings, updating the list immediately and writing
     * to disk afterwards. A null list is treated as empty, so saving a client makes the list
     * non-null and lets activeAccountFlow resolve again.
     */
    fun saveClientSettings(agentAccountSettings: AccountSettings, newClientSettings: ClientSettings) {
        if (newClientSettings.name.isBlank()) {
            scope.launch {
                    AppMessage.error(_appMessageFlow, "Client name cannot be blank")
                }
            return
        }
        // Update the available clients
        _availableClientsFlow.update { prev ->
            (prev ?: emptyList()).filterNot { it.name == newClientSettings.name } +
                    newClientSettings
        }
        scope.launch {
            val clientSettingsFolder: Path =
                getClientSettingsFolder(agentAccountSettings, newClientSettings.name)
            val clientSettingsJson = clientSettingsFolder.resolve("ClientSettings.json")
            val jsonString = jsonClientSettingsAdapter.toJson(newClientSettings)
            saveAndRotateSettings(clientSettingsJson, jsonString)
        }
    }

    /**
     * The client is dropped from the in-memory list only after its folder is deleted without an
     * exception. A null list stays null. Any failure is reported as an error message instead.
     */
    private fun deleteClientSettings(agentAccountSettings: AccountSettings, delClientSettings: ClientSettings) {
        scope.launch {
            runCatching {
                val clientSettingsFolder: Path =
                    getClientSettingsFolder(agentAccountSettings, delClientSettings.name)
                @OptIn(ExperimentalPathApi::class)
                clientSettingsFolder.deleteRecursively()
                _availableClientsFlow.update { prev -> prev?.filterNot { it.name == delClientSettings.name } }
            }.exceptionOrNull()?.let {
                AppMessage.error(_appMessageFlow, "Error deleting client: $it")
            }
        }
    }

    /**
     * Stores the pairs on the selected client when there is one, otherwise on the top-level
     * account. It does nothing when no account is active.
     */
    fun setDataSource(newDSPList: List<FilePair>) {
        activeAccountFlow.value?.let { ac ->
            ac.client?.let {
                val newClientSettings = it.copy(data_source_pairs = newDSPList)
                saveClientSettings(ac.topLevelAccount, newClientSettings)
            } ?: run {
                val updatedAccount = ac.topLevelAccount.copy(data_source_pairs = newDSPList)
                saveAccountSettings(updatedAccount)
            }
        }
    }

    /**
     * Routes the tax year to the client or the top-level account in the same way as setDataSource.
     * It does nothing without an active account.
     */
    fun setActiveTaxYear(taxYear: String) {
        activeAccountFlow.value?.let { ac ->
            ac.client?.let {
                val newClientSettings = it.copy(active_tax_year = taxYear)
                saveClientSettings(ac.topLevelAccount, newClientSettings)
            } ?: run {
                val updatedAccount = ac.topLevelAccount.copy(active_tax_year = taxYear)
                saveAccountSettings(updatedAccount)
            }
            Log.i { "Changed active tax year to $taxYear for ${ac.name}" }
        }
    }

    /**
     * Replaces any pair with the same fileName and appends the new one. For example, [a.csv,
     * b.csv] plus a new a.csv becomes [b.csv, a.csv].
     */
    fun addDataSource(newFilePair: FilePair) {
        activeAccountFlow.value?.let { aa ->
            val newList = aa.dataSourcePairs.filterNot { it.fileName == newFilePair.fileName } + newFilePair
            setDataSource(newList)
        }
    }

    /**
     * An unknown name resolves to "", which deselects any account. If the resolved name equals the
     * current one, nothing happens.
     */
    fun selectAccount(accountName: String) {
        val acc = availableAccountsFlow.value.firstOrNull { it.name == accountName }
        val accName: String = acc?.name ?: ""
        if (accName != appSettingsFlow.value.active_account_name) {
            // Nulling the clients first pauses activeAccountFlow, so the new account is never
            // paired with the previous account's client list.
            this@SettingsManager._availableClientsFlow.value = null
            val newSettings = appSettingsFlow.value.copy(active_account_name = accName)
            saveAppSettings(newSettings)
            // Set directly because saveAppSettings updates the flow only after its write
            // completes.
            this@SettingsManager._appSettingsFlow.value = newSettings
            if (acc?.agent != null) {
            // If the new account is an agent account, load clients
                loadClientsForAgent(acc)
            } else {
                // If not an agent account, set empty clients list
                _availableClientsFlow.value = emptyList()
            }
        }
    }

    /**
     * Does nothing when the mode is unchanged. Otherwise it clears the active account, because
     * account folders differ between modes, and then reloads settings and accounts for the user.
     */
    fun configureTestMode(newState: Boolean, userAccountName: String) {
        if(newState != appSettingsFlow.value.is_test_mode) {
            // Save current settings
            val newSettings = appSettingsFlow.value.copy(active_account_name = "", is_test_mode = newState)
            saveAppSettings(newSettings)

            // Reload app settings and accounts
            loadAppSettingsForUser(userAccountName)
        }
    }

    /**
     * True pauses activeAccountFlow until it is set back to false.
     */
    fun setManageClientAccountsMode(value: Boolean) {
        _inManageClientAccountsFlow.value = value
    }

    /**
     * The client's folder is located under the active top-level account, and nothing happens
     * without an active account.
     */
    fun removeClientFromAvailable(client: ClientSettings) {
        activeAccountFlow.value?.let { ac ->
            deleteClientSettings(ac.topLevelAccount, client)
        }
    }

    /**
     * A blank name clears the selection, and a name absent from availableClientsFlow is ignored.
     * Non-agent or missing accounts are also ignored. The change is saved through
     * saveAccountSettings, whose list update makes activeAccountFlow re-resolve the client.
     */
    fun selectClientAccount(clientName: String) {
        this.activeAccountFlow.value?.let { ac ->
            ac.topLevelAccount?.let { topLevelAccount ->
                topLevelAccount.agent?.let { agent ->
                    val updatedAgent: AgentSettings? = when {
                        clientName.isBlank() -> agent.copy(selected_client_name = "")
                        availableClientsFlow.value?.any { it.name == clientName } == true -> agent.copy(
                            selected_client_name = clientName
                        )
                        else -> null
                    }
                    updatedAgent?.let {
                        saveAccountSettings(topLevelAccount.copy(agent = it))
                    }
                }
            }
        }
    }


    /**
     * Nothing happens for a blank or unknown name. The folder is deleted on the calling thread,
     * unlike the launched saves, and only the error report is launched.
     */
    fun deleteAccount(accountName: String) {
        if (accountName.isBlank()) return
        val acList = availableAccountsFlow.value
        val newList = acList.filterNot { it.name == accountName }
        if(newList.size == acList.size) return   // No account was deleted
        // Update the available accounts list
        _availableAccountsFlow.value = newList
        // Delete the account folder
        runCatching {
                val accountSettingsFolder: Path = getAccountSettingsFolder(accountName)
                @OptIn(ExperimentalPathApi::class)
                accountSettingsFolder.deleteRecursively()
                // The active account is cleared only after the folder delete succeeds.
                if (accountName == appSettingsFlow.value.active_account_name) {
                    val newSettings = appSettingsFlow.value.copy(active_account_name = "")
                    saveAppSettings(newSettings)
                }
            }.exceptionOrNull()?.let {
            scope.launch {
                    AppMessage.error(_appMessageFlow, "Error deleting account: $it")
            }
        }
    }

    /**
     * Returns the parsed settings when possible, giving a blank device_UUID a random one and
     * writing that back in the background. A missing file, a null parse or any exception produces
     * fresh defaults with a random UUID, and those defaults are not written here.
     */
    private fun loadAppSettings(folder: Path): AppSettings {
        val settingsFile: Path = folder.resolve("AppSettings.json")
        try {
            if (Files.exists(settingsFile)) {
                val txt = settingsFile.readText()
                val settings = jsonAdapter.fromJson(txt)
                if (settings != null) {
                    Log.i { "Loaded App settings file: $settingsFile" }
                    if(settings.device_UUID.isBlank()) {
                        @OptIn(ExperimentalUuidApi::class)
                        val newDeviceUUID: String = Uuid.random().toString()
                        Log.w { ">>> App settings file UUID is blank, generating new UUID: $newDeviceUUID <<<" }
                        val appSettings = settings.copy(device_UUID = newDeviceUUID)
                        scope.launch {
                            saveAndRotateSettings(settingsFile, jsonAdapter.toJson(appSettings))
                        }
                        return appSettings
                    } else {
                        return settings
                    }
                }
            }
        } catch (e: Exception) {
            Log.e { "Error loading App settings file: $e" }
        }

        Log.w { "Failed to load App settings file: $settingsFile"  }
        @OptIn(ExperimentalUuidApi::class)
        val newDeviceUUID: String = Uuid.random().toString()
        return AppSettings(device_UUID = newDeviceUUID)
    }


    /**
     * Returns null when the file is missing, parses to null or throws. An empty active_tax_year is
     * filled from PeriodUtil.taxYear for the current local date-time, and that filled value is not
     * written back to disk.
     */
    private fun loadAccountSettings(accountSettingsFile: Path): AccountSettings? {
        try {
            if (Files.exists(accountSettingsFile)) {
                val txt = accountSettingsFile.readText()
                val settings = jsonAccountSettingsAdapter.fromJson(txt)
                if (settings != null) {
                    Log.i { "Loaded account settings file: ${accountSettingsFile.absolutePathString()}" }
                    // Ensure the tax year is set, defaulting to current year if not
                    return if (settings.active_tax_year.isEmpty()) {
                        settings.copy(
                            active_tax_year = PeriodUtil.taxYear(
                                Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault())
                            )
                        )
                    } else {
                        settings
                    }
                }
            }
            // Reached when the file is absent or the JSON parsed to null.
            Log.e { "Failed to load settings for $accountSettingsFile"  }
        } catch (e: Exception) {
            Log.e { "Error loading account settings file: $e" }
        }
        return null
    }

    /**
     * Scans each subfolder of the agent's account folder for ClientSettings.json, skipping folders
     * that lack it or fail to parse. It publishes the result as a non-null list, which releases
     * activeAccountFlow.
     */
    private fun loadClientsForAgent(agentAcc: AccountSettings) {
        val agentFolder: Path = getAccountSettingsFolder(agentAcc.name)
        val availableClients: MutableList<ClientSettings> = mutableListOf()
        val folders = agentFolder.listDirectoryEntries().filter { Files.isDirectory(it) }
        for (folder in folders) {
            val clientSettingsPath = folder.resolve("ClientSettings.json")
            if (Files.exists(clientSettingsPath)) {
                // Load the ClientSettings.json file
                val settings = loadClientSettings(clientSettingsPath)
                if (settings != null) availableClients.add(settings)
            }
        }
        this@SettingsManager._availableClientsFlow.value = availableClients
    }

    /**
     * Mirrors loadAccountSettings for client files, with the same tax-year default and null on
     * failure.
     */
    private fun loadClientSettings(clientSettingsFile: Path): ClientSettings? {
        try {
            if (Files.exists(clientSettingsFile)) {
                val txt = clientSettingsFile.readText()
                val settings = jsonClientSettingsAdapter.fromJson(txt)
                if (settings != null) {
                    Log.i { "Loaded client settings file: ${clientSettingsFile.absolutePathString()}" }
                    // Ensure the tax year is set, defaulting to current year if not
                    return if (settings.active_tax_year.isEmpty()) {
                        settings.copy(
                            active_tax_year = PeriodUtil.taxYear(
                                Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault())
                            )
                        )
                    } else {
                        settings
                    }
                }
            }
            Log.e { "Failed to load settings for $clientSettingsFile"  }
        } catch (e: Exception) {
            Log.e { "Error loading client settings file: $e" }
        }
        return null
    }

    /**
     * The full JSON goes to a .new file first, so a failed write leaves the current file
     * untouched. The current file then becomes the .bak and the .new file takes its name. For
     * example, AppSettings.json is written via AppSettings.new, and the old copy ends up as
     * AppSettings.bak. createParentDirectories lets this create folders for new accounts and
     * clients.
     */
    internal fun saveAndRotateSettings(currentFile: Path, jsonString: String) {
        val rootName = currentFile.nameWithoutExtension
        val settingsFileNew: Path = currentFile.parent.resolve("${rootName}.new")
        val settingsFileBak: Path = currentFile.parent.resolve("${rootName}.bak")
        settingsFileNew.createParentDirectories().writeText(jsonString)

        // Rotate the settings file to a backup
        if (Files.exists(currentFile)) {
            Files.move(
                currentFile, settingsFileBak,
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE
            )
        }
        // After this move no .new file remains, and the current file holds the new JSON.
        Files.move(
            settingsFileNew, currentFile,
            StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.ATOMIC_MOVE
        )
    }

    /**
     * Companion properties are process-wide, so every SettingsManager instance shares them.
     */
    companion object {
        /**
         * Reassigned on each loadAppSettingsForUser call from the loaded test mode.
         */
        var WAITING_FOR_HMRC = true
        var IGNORE_TEST_MODE = false
    }
}

/*
 * Stores the app, account and client settings for one user as JSON files under a per-user folder,
 * and exposes them to the UI as state flows. Call loadAppSettingsForUser first. It sets the
 * lateinit licenceId and settingsFolder, reads AppSettings.json, picks the test or live account
 * folder, and fills the account and client lists. Account and client edits update their list flows
 * at once and write the file from a coroutine on scope. saveAppSettings updates appSettingsFlow
 * only after its write. activeAccountFlow derives the current account, and in client-management
 * mode its client; the selector flows and the data-source and tax-year setters all work through
 * it.
 */
package uk.co.norviria.pcitsabridge.settings

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.absolute
import kotlin.io.path.createDirectory
import kotlin.io.path.createParentDirectories
import kotlin.io.path.deleteRecursively
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.nameWithoutExtension
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.time.Clock
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.*
import kotlinx.coroutines.launch
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import uk.co.norviria.common.app.ApplicationSettings
import uk.co.norviria.common.app.appSettingsFolder
import uk.co.norviria.common.log.Log
import uk.co.norviria.pcitsabridge.data.AccountSettings
import uk.co.norviria.pcitsabridge.data.AppSettings
import uk.co.norviria.pcitsabridge.data.ClientSettings
import uk.co.norviria.pcitsabridge.data.FilePair
import uk.co.norviria.pcitsabridge.model.ActiveAccount
import uk.co.norviria.pcitsabridge.model.AppMessage
import uk.co.norviria.util.PeriodUtil

class SettingsManager {

    val isTestMode: Boolean
        get() = appSettingsFlow.value.isTestMode

    val deviceUuid: String
        get() = appSettingsFlow.value.deviceUUID

    /**
     * Falls back to 800 by 600 when no window parameters are stored, giving
     * "width=800&height=600".
     */
    val windowSize: String
        get() {
            val windSettings = appSettingsFlow.value.windowParams
            val width = windSettings?.width ?: 800
            val height = windSettings?.height ?: 600

            return "width=$width&height=$height"
        }

    /**
     * Runs file writes and error messages on the main dispatcher. SupervisorJob keeps one failed
     * launch from cancelling the others.
     */
    private val scope = CoroutineScope(Dispatchers.Main.immediate + SupervisorJob())

    /**
     * Holds every account loaded from the active container folder. It is replaced, never mutated
     * in place.
     */
    private val _availableAccountsFlow = MutableStateFlow(emptyList<AccountSettings>())
    val availableAccountsFlow = _availableAccountsFlow.asStateFlow()

    /**
     * Null means the client list is not loaded yet, for example between an account switch and
     * loadClientsForAgent. An empty list means the active account is not an agent.
     */
    private val _availableClientsFlow = MutableStateFlow<List<ClientSettings>?>(null)
    val availableClientsFlow = _availableClientsFlow.asStateFlow()

    /**
     * Has no replay, so error messages sent while nothing is collecting are not delivered.
     */
    private val _appMessageFlow = MutableSharedFlow<AppMessage>()
    val appMessageFlow = _appMessageFlow.asSharedFlow()

    /**
     * Decoding accepts unknown keys, lenient syntax and coerced invalid values, so older or
     * hand-edited files still load. Output is pretty-printed.
     */
    private val json = Json {
        prettyPrint = true
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
    }

    private val _appSettingsFlow = MutableStateFlow(AppSettings())
    val appSettingsFlow = _appSettingsFlow.asStateFlow()

    /**
     * Picks which combine activeAccountFlow runs. setManageClientAccountsMode switches it.
     */
    private val _inManageClientAccountsFlow = MutableStateFlow<Boolean>(false)

    /**
     * flatMapLatest cancels the previous mode's combine when the mode changes. stateIn with
     * Eagerly starts collecting at construction, so value is readable at once and starts as null.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val activeAccountFlow: StateFlow<ActiveAccount?> = _inManageClientAccountsFlow.flatMapLatest { // Use flatMapLatest!
        // In manage mode the active account name is read from `appSettingsFlow.value` when the
        // flow emits, not observed. A new name only shows up there once the account or client
        // list flows emit again.
        if (it) {
            // --- Manage Mode: the active account together with its selected client ---
            combine(availableAccountsFlow, availableClientsFlow) { accountList, clientList ->
                val activeAccountName = appSettingsFlow.value.activeAccountName
                // Yields null when no loaded account matches the stored active name, for example
                // when the name is blank.
                accountList.firstOrNull { accountSettings ->
                    accountSettings.name == activeAccountName
                }?.let { account ->
                    val clientName = account.agent?.clientName
                    // client stays null if the client list is null or has no entry with the
                    // agent's clientName.
                    ActiveAccount(
                        topLevelAccount = account,
                        client = clientList?.firstOrNull { clientSettings ->
                            clientSettings.name == clientName
                        }
                    )
                }
            }
        } else {
            // --- Normal Mode: the active top level account only ---
            combine(availableAccountsFlow, appSettingsFlow) { accountList, appSettings ->
                val activeAccountName = appSettings.activeAccountName
                // Normal mode also watches appSettingsFlow, so changing activeAccountName re-emits
                // directly.
                accountList.firstOrNull { accountSettings ->
                    accountSettings.name == activeAccountName
                }?.let { account ->
                    ActiveAccount(topLevelAccount = account, client = null)
                }
            }
        }
    }.stateIn(scope, SharingStarted.Eagerly, null) // Use stateIn for a StateFlow

    // --- Stable selectors for UI components ---
    val dataSourcePathsFlow: StateFlow<List<FilePair>> = activeAccountFlow
        .filterNotNull()
        .map { it.dataSourcePairs }
        .stateIn(scope, SharingStarted.Eagerly, emptyList())

    /**
     * Maps a null active account to "", unlike the filterNotNull selectors, which keep their last
     * value.
     */
    val ninoFlow: StateFlow<String> = activeAccountFlow
        .map { it?.nino ?: "" }
        .stateIn(scope, SharingStarted.Eagerly, "")

    val vrnFlow: StateFlow<String> = activeAccountFlow
        .map { it?.vrn ?: "" }
        .stateIn(scope, SharingStarted.Eagerly, "")

    /**
     * filterNotNull means a null active account leaves the previous tax year in place. The initial
     * value is "" until an account appears.
     */
    val taxYearFlow: StateFlow<String> = activeAccountFlow
        .filterNotNull()
        .map { it.activeTaxYear }
        .stateIn(scope, SharingStarted.Eagerly, "")

    lateinit var licenceId: String

    lateinit var settingsFolder: Path

    /**
     * Loads everything from disk for one user. Other calls may also rerun it after toggling test
     * mode to rebuild all flows.
     */
    fun loadAppSettingsForUser(userAccountName: String) {
        // These lateinit fields are set before anything else, because every later path lookup
        // resolves against settingsFolder.
        licenceId = ApplicationSettings.appName + "=" + userAccountName
        settingsFolder = appSettingsFolder(userAccountName)

        val availableAccounts = mutableListOf<AccountSettings>()

        val appSettings = loadAppSettings(settingsFolder)
        // Test mode turns this global flag off. Live mode turns it on.
        WAITING_FOR_HMRC = !appSettings.isTestMode
        _appSettingsFlow.value = appSettings

        val testAccountsFolder = settingsFolder.resolve("TestAccounts")
        // Test accounts live in the TestAccounts subfolder. Live accounts sit directly in the user
        // settings folder.
        val accountContainerFolder = if (isTestMode) testAccountsFolder else settingsFolder

        // Existing account folders are moved into TestAccounts when that folder is first created
        if (!testAccountsFolder.exists()) {
            // The directory listing is taken before TestAccounts is created, so the new folder is
            // not moved into itself.
            val acFolders = settingsFolder.listDirectoryEntries().filter { Files.isDirectory(it) }
            testAccountsFolder.createDirectory()

            // On first run every existing account folder becomes a test account. REPLACE_EXISTING
            // and ATOMIC_MOVE are passed, so the move must happen as one step on the file system.
            acFolders.forEach { folder ->
                val targetFolder = testAccountsFolder.resolve(folder.name)
                Files.move(
                    folder, targetFolder,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE
                )
            }
        }

        // Only subfolders holding AccountSettings.json count as accounts. Files that fail to
        // decode are skipped after logging, which also skips TestAccounts in live mode.
        accountContainerFolder.listDirectoryEntries().filter { it.isDirectory() }.forEach { folder ->
            val accountSettingsFile = folder.resolve("AccountSettings.json")
            if (accountSettingsFile.exists()) {
                val settings = loadAccountSettings(accountSettingsFile)
                if (settings != null)
                    availableAccounts.add(settings)
            }
        }

        _availableAccountsFlow.value = availableAccounts

        val name = appSettings.activeAccountName
        // With a blank active name the client list is left untouched.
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
                // Clears the stored active name through selectAccount, which saves
                // AppSettings.json and sets the client list to empty.
                selectAccount("")
            }
        }
    }

    /**
     * Reads the refresh token from whichever user folder under the root settings folder was
     * modified last. It does not depend on loadAppSettingsForUser having run. Loading may itself
     * launch a save if that folder's settings have a blank UUID.
     */
    fun getLastUsedRefreshToken(): String? {
        val rootFolder = appSettingsFolder()
        val mostRecentStorageLocn = rootFolder.listDirectoryEntries()
            .filter { it.isDirectory() }
            .maxByOrNull { Files.getLastModifiedTime(it) }?.let { loadAppSettings(it) }

        return mostRecentStorageLocn?.encAppRefreshToken
    }

    /**
     * appSettingsFlow changes only after the file has been written inside the coroutine. Callers
     * that need the new value at once must set it themselves, as selectAccount does.
     */
    fun saveAppSettings(newAppSettings: AppSettings) {
        scope.launch {
            val settingsFileJson = settingsFolder.resolve("AppSettings.json")
            val jsonString = json.encodeToString(newAppSettings)

            saveAndRotateSettings(settingsFileJson, jsonString)

            _appSettingsFlow.value = newAppSettings
        }
    }

    private fun getAccountSettingsFolder(accountName: String): Path {
        // Characters other than letters, digits, dot, underscore and hyphen become underscores, so
        // "Jo Smith/Ltd" gives the folder Jo_Smith_Ltd.
        val dirName = accountName.replace("[^a-zA-Z0-9._-]".toRegex(), "_")

        // The folder follows the current test mode, so this must agree with the container that
        // loadAppSettingsForUser scanned.
        return if (isTestMode) {
            settingsFolder.resolve("TestAccounts").resolve(dirName)
        } else {
            settingsFolder.resolve(dirName)
        }
    }

    /**
     * A client folder is nested inside its agent account's folder, with its name sanitised the
     * same way.
     */
    private fun getClientSettingsFolder(
        newAccountSettings: AccountSettings,
        clientName: String
    ): Path {
        val accountSettingsFolder = getAccountSettingsFolder(newAccountSettings.name)

        val dirName = clientName.replace("[^a-zA-Z0-9._-]".toRegex(), "_")

        return accountSettingsFolder.resolve(dirName)
    }

    /**
     * Blank names are rejected with a message and nothing is stored. Otherwise the list changes
     * synchronously and the file is written later.
     */
    fun saveAccountSettings(newAccountSettings: AccountSettings) {
        if (newAccountSettings.name.isBlank()) {
            scope.launch {
                AppMessage.error(_appMessageFlow, "Account name cannot be blank")
            }
            return
        }

        // Replaces any account with the same name and appends the new one at the end, so an edited
        // account moves to the last position.
        val newAcList = _availableAccountsFlow.value.filterNot { it.name == newAccountSettings.name } + newAccountSettings
        _availableAccountsFlow.value = newAcList

        scope.launch {
            val accountSettingsFolder = getAccountSettingsFolder(newAccountSettings.name)
            val accountSettingsJson = accountSettingsFolder.resolve("AccountSettings.json")
            val jsonString = json.encodeToString(newAccountSettings)

            saveAndRotateSettings(accountSettingsJson, jsonString)
        }
    }

    fun upsertAvailableClient(
        client: ClientSettings,
        activeAccount: ActiveAccount
    ) {
        // Clients are only stored for agent accounts. For any other account this call does
        // nothing.
        if (!activeAccount.isAgent) return

        saveClientSettings(activeAccount.topLevelAccount, client)
    }

    fun saveClientSettings(agentAccountSettings: AccountSettings, newClientSettings: ClientSettings) {
        if (newClientSettings.name.isBlank()) {
            scope.launch {
                AppMessage.error(_appMessageFlow, "Client name cannot be blank")
            }
            return
        }

        // Replaces by name and keeps the list sorted by name. A null list is treated as empty, so
        // saving can also create the list.
        _availableClientsFlow.update { prev ->
            (prev ?: emptyList())
                .filterNot { it.name == newClientSettings.name }
                .plus(newClientSettings)
                .sortedBy { it.name }
        }

        scope.launch {
            val clientSettingsFolder = getClientSettingsFolder(agentAccountSettings, newClientSettings.name)
            val clientSettingsJson = clientSettingsFolder.resolve("ClientSettings.json")
            val jsonString = json.encodeToString(newClientSettings)

            saveAndRotateSettings(clientSettingsJson, jsonString)
        }
    }


    /**
     * Failures are caught and reported through appMessageFlow rather than thrown.
     */
    @OptIn(ExperimentalPathApi::class)
    private fun deleteClientSettings(agentAccountSettings: AccountSettings, delClientSettings: ClientSettings) {
        // Only the folder is removed here; removeClientFromAvailable takes the client off _availableClientsFlow.
        scope.launch {
            val clientSettingsFolder = getClientSettingsFolder(agentAccountSettings, delClientSettings.name)
            runCatching {
                clientSettingsFolder.deleteRecursively()
            }.onFailure {
                AppMessage.error(_appMessageFlow, "Error deleting client account ${delClientSettings.name}: $it")
            }
        }
    }

    /**
     * Writes the list to the selected client when there is one, otherwise to the top-level
     * account. Does nothing when there is no active account.
     */
    fun setDataSource(
        newDSPList: List<FilePair>
    ) {
        val ac = activeAccountFlow.value ?: return

        val client = ac.client

        if (client != null) {
            val clientSettings = client.copy(dataSourcePairs = newDSPList)
            saveClientSettings(ac.topLevelAccount, clientSettings)
        } else {
            val accountSettings = ac.topLevelAccount.copy(dataSourcePairs = newDSPList)
            saveAccountSettings(accountSettings)
        }
    }

    /**
     * Uses the same client-or-account choice as setDataSource, and logs the change using the
     * active account's name.
     */
    fun setActiveTaxYear(taxYear: String) {
        val ac = activeAccountFlow.value ?: return

        val client = ac.client

        if (client != null) {
            val clientSettings = client.copy(activeTaxYear = taxYear)
            saveClientSettings(ac.topLevelAccount, clientSettings)
        } else {
            val accountSettings = ac.topLevelAccount.copy(activeTaxYear = taxYear)
            saveAccountSettings(accountSettings)
        }

        Log.i("Changed active tax year to $taxYear for ${ac.name}")
    }

    fun addDataSource(
        newFilePair: FilePair
    ) {
        val aa = activeAccountFlow.value ?: return

        // A pair with the same fileName is replaced, and the new pair goes to the end of the list.
        val newList = aa.dataSourcePairs
            .filterNot { it.fileName == newFilePair.fileName }
            .plus(newFilePair)

        setDataSource(newList)
    }

    fun removeDataSource(fileName: String) {
        val aa = activeAccountFlow.value ?: return

        val newList = aa.dataSourcePairs
            .filterNot { it.fileName == fileName }

        setDataSource(newList)
    }

    /**
     * An unknown name is treated as "", which clears the selection. Nothing happens when the
     * resolved name already matches the stored one.
     */
    fun selectAccount(
        accountName: String
    ) {
        val acc = availableAccountsFlow.value.firstOrNull { it.name == accountName }

        val accName = acc?.name ?: ""

        if (accName != appSettingsFlow.value.activeAccountName) {
            // Setting the list to null first marks clients as not loaded until the branch below
            // fills them.
            _availableClientsFlow.value = null

            val newSettings = appSettingsFlow.value.copy(activeAccountName = accName)

            saveAppSettings(newSettings)

            // Set directly so that activeAccountFlow and later reads see the new name without
            // waiting for the launched save in saveAppSettings.
            _appSettingsFlow.value = newSettings

            if (acc != null && acc.agent != null) {
                loadClientsForAgent(acc)
            } else {
                _availableClientsFlow.value = emptyList()
            }
        }
    }

    fun setManageClientAccountsMode(value: Boolean) {
        _inManageClientAccountsFlow.value = value
    }

    /**
     * Only acts on a real change. It clears the active account, saves the new mode, and reloads
     * from disk so the lists come from the other container folder.
     */
    fun configureTestMode(
        newState: Boolean,
        userAccountName: String
    ) {
        if (newState != appSettingsFlow.value.isTestMode) {
            val newSettings = appSettingsFlow.value.copy(activeAccountName = "", isTestMode = newState)

            saveAppSettings( newSettings )

            loadAppSettingsForUser(userAccountName)
        }
    }

    /**
     * Removes the client from the list synchronously, then deletes its folder in the background.
     * Needs an active account to locate that folder.
     */
    fun removeClientFromAvailable(client: ClientSettings) {
        val ac = activeAccountFlow.value ?: return

        _availableClientsFlow.update { prev -> prev?.filterNot { it.name == client.name } }

        deleteClientSettings(ac.topLevelAccount, client)
    }

    /**
     * Needs an active agent account. A blank name clears the client choice, and a name not in the
     * loaded client list is ignored.
     */
    fun selectClientAccount(clientName: String) {
        val value = activeAccountFlow.value ?: return
        val topLevelAccount = value.topLevelAccount
        val agent = topLevelAccount.agent ?: return

        val settings = if (clientName.isBlank()) {
            agent.copy(clientName = "")
        } else if (availableClientsFlow.value?.any { it.name == clientName } == true) {
            agent.copy(clientName = clientName)
        } else {
            null
        }

        if (settings != null) {
            saveAccountSettings(topLevelAccount.copy(agent = settings))
        }
    }

    /**
     * Does nothing for a blank name or a name not in the list, which is detected by the size being
     * unchanged. The folder is deleted synchronously on the caller's thread.
     */
    @OptIn(ExperimentalPathApi::class)
    fun deleteAccount(accountName: String) {
        if (accountName.isBlank()) return

        val acList = availableAccountsFlow.value
        val newList = acList.filterNot { it.name == accountName }

        if (newList.size == acList.size) return

        _availableAccountsFlow.value = newList

        runCatching {
            val accountSettingsFolder = getAccountSettingsFolder(accountName)
            accountSettingsFolder.deleteRecursively()

            // If the deleted account was active, its name is cleared in the saved settings. Any
            // deletion error skips this step and is reported instead.
            if (accountName == appSettingsFlow.value.activeAccountName) {
                saveAppSettings(appSettingsFlow.value.copy(activeAccountName = ""))
            }
        }.onFailure {
            scope.launch {
                AppMessage.error(_appMessageFlow, "Error deleting account: $it")
            }
        }
    }

    /**
     * Returns defaults with a fresh random UUID when the file is missing, unreadable or
     * undecodable. That fallback is not written to disk here.
     */
    private fun loadAppSettings(folder: Path): AppSettings {
        val settingsFile = folder.resolve("AppSettings.json")

        try {
            if (settingsFile.exists()) {
                val txt = settingsFile.readText()

                val currentSettings = runCatching { json.decodeFromString<AppSettings>(txt) }
                    .getOrNull()

                if (currentSettings != null) {
                    Log.i("Loaded App settings file: $settingsFile")

                    // A decoded file with a blank UUID gets a new one. The repaired copy is
                    // returned at once and saved in the background.
                    return if (currentSettings.deviceUUID.isNotBlank()) currentSettings
                    else {
                        Log.w { ">>> App settings file UUID is blank, generating new UUID: ${currentSettings.deviceUUID} <<<" }

                        val appSettings =
                            currentSettings.copy(deviceUUID = Uuid.random().toString())

                        scope.launch {
                            saveAndRotateSettings(settingsFile, json.encodeToString(appSettings))
                        }

                        appSettings
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("Error loading App settings file: $e")
        }

        Log.w("Failed to load App settings file: $settingsFile")

        return AppSettings(deviceUUID = Uuid.random().toString())
    }

    /**
     * Returns null on any failure, after logging it.
     */
    private fun loadAccountSettings(accountSettingsFile: Path): AccountSettings? {
        try {
            if (accountSettingsFile.exists()) {
                val txt = accountSettingsFile.readText()

                val result = runCatching {
                    json.decodeFromString<AccountSettings>(txt)
                }

                result.getOrNull()?.let {
                    Log.i("Loaded account settings file: ${accountSettingsFile.absolute()}")
                    // An empty activeTaxYear is filled from PeriodUtil.taxYear for the current
                    // local date-time. The filled value is only in memory until the account is
                    // saved again.
                    return it.copy(
                        activeTaxYear = it.activeTaxYear.ifEmpty {
                            PeriodUtil.taxYear(
                                Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault())
                            )
                        }
                    )
                }

                Log.e("Failed to load settings for $accountSettingsFile: ${result.exceptionOrNull()?.message}")
            }
        } catch (e: Exception) {
            Log.e("Error loading account settings file: $e")
        }

        return null
    }

    /**
     * Scans the agent's account folder for subfolders holding ClientSettings.json. The list keeps
     * directory order and is not sorted by name.
     */
    private fun loadClientsForAgent(
        agentAcc: AccountSettings
    ) {
        val agentFolder = getAccountSettingsFolder(agentAcc.name)

        val availableClients = mutableListOf<ClientSettings>()

        agentFolder.listDirectoryEntries().filter { it.isDirectory() }.forEach { folder ->
            val clientSettingsFile = folder.resolve("ClientSettings.json")
            if (clientSettingsFile.exists()) {
                val settings = loadClientSettings(clientSettingsFile)
                if (settings != null)
                    availableClients.add(settings)
            }
        }

        _availableClientsFlow.value = availableClients
    }

    /**
     * Same loading rules as loadAccountSettings, including the default tax year.
     */
    private fun loadClientSettings(clientSettingsFile: Path): ClientSettings? {
        try {
            if (clientSettingsFile.exists()) {
                val txt = clientSettingsFile.readText()

                val result = runCatching {
                    json.decodeFromString<ClientSettings>(txt)
                }

                result.getOrNull()?.let {
                    Log.i("Loaded client settings file: ${clientSettingsFile.absolute()}")
                    return it.copy(
                        activeTaxYear = it.activeTaxYear.ifEmpty {
                            PeriodUtil.taxYear(
                                Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault())
                            )
                        }
                    )
                }

                Log.e("Failed to load settings for $clientSettingsFile: ${result.exceptionOrNull()?.message}")
            }
        } catch (e: Exception) {
            Log.e("Error loading client settings file: $e")
        }

        return null
    }

    /**
     * For AppSettings.json it writes AppSettings.new, moves the current file to AppSettings.bak,
     * then renames AppSettings.new into place. The previous contents survive as the .bak file.
     */
    private fun saveAndRotateSettings(currentFile: Path, jsonString: String) {
        val rootName = currentFile.nameWithoutExtension
        val settingsFileNew = currentFile.parent.resolve("$rootName.new")
        val settingsFileBak = currentFile.parent.resolve("$rootName.bak")

        // Implement atomic save and file rotation
        settingsFileNew.createParentDirectories()
        // Writing to a side file first means a failed write leaves the current file unchanged.
        settingsFileNew.writeText(jsonString)

        // On the very first save there is no current file, so no backup is made.
        if (currentFile.exists()) {
            Files.move(
                currentFile, settingsFileBak,
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE
            )
        }

        Files.move(
            settingsFileNew, currentFile,
            StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.ATOMIC_MOVE
        )
    }

    companion object {
        /**
         * Set by loadAppSettingsForUser to the opposite of isTestMode.
         */
        var WAITING_FOR_HMRC = true
        var IGNORE_TEST_MODE = false

    }

}

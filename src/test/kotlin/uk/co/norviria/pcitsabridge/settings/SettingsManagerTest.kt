/*
 * Checks how SettingsManager names, writes and reselects account settings on disk. Each test loads
 * settings for its own user name, then calls SettingsManager and reads either its flows or the
 * files under its settings folder.
 */
package uk.co.norviria.pcitsabridge.settings

import SelbeVan.AccountSettings
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import uk.co.norviria.pcitsabridge.StandInFixture

/** Account names and the settings files behind creating, selecting and deleting accounts, through the Koin-built SettingsManager. */
class SettingsManagerTest {
    private fun settings(user: String) = StandInFixture.start().get<SettingsManager>().apply { loadAppSettingsForUser(user) }

    @Test
    fun aBlankAccountNameIsRefusedAndOthersGetAFolderOfSafeCharacters() = runBlocking(Dispatchers.Main) {
        val settings = settings("names_example.com")
        // UNDISPATCHED starts collecting at once, so the message that the blank save emits is not
        // missed before first() subscribes.
        val message = async(start = CoroutineStart.UNDISPATCHED) { settings.appMessageFlow.first() }
        // A name made only of spaces counts as blank, so no account is added.
        settings.saveAccountSettings(AccountSettings(name = "  ", nino = "AB123456C"))
        assertEquals("Account name cannot be blank", message.await().message)
        assertTrue(settings.availableAccountsFlow.value.isEmpty())

        settings.saveAccountSettings(AccountSettings(name = "Smith & Co/2"))
        // The two spaces, the & and the / each become _, which gives Smith___Co_2.
        assertTrue(settings.settingsFolder.resolve("Smith___Co_2").resolve("AccountSettings.json").exists())
    }

    @Test
    fun selectingTheActiveAccountAgainKeepsItsClientList() = runBlocking(Dispatchers.Main) {
        val settings = settings("reselect_example.com")
        settings.saveAccountSettings(AccountSettings(name = "Reselect", nino = "AB123456C"))
        settings.selectAccount("Reselect")
        // Selecting the account that is already active must leave the client list as an empty
        // list.
        settings.selectAccount("Reselect")
        assertEquals(emptyList(), settings.availableClientsFlow.value)
    }

    @Test
    fun savingAgainKeepsThePreviousFileAsBakAndLeavesNoNewFile() = runBlocking(Dispatchers.Main) {
        val settings = settings("rotation_example.com")
        settings.saveAccountSettings(AccountSettings(name = "Rotation", nino = "AB123456C", active_tax_year = "2025-26"))
        // After the second save, the .json file holds the newer year and the .bak file the older
        // one, and no .new file remains.
        settings.saveAccountSettings(AccountSettings(name = "Rotation", nino = "AB123456C", active_tax_year = "2026-27"))
        val folder = settings.getAccountSettingsFolder("Rotation")
        assertTrue(folder.resolve("AccountSettings.json").readText().contains("2026-27"))
        assertTrue(folder.resolve("AccountSettings.bak").readText().contains("2025-26"))
        assertFalse(folder.resolve("AccountSettings.new").exists())
    }
}

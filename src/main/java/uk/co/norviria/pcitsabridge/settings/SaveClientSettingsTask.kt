/*
 * Saves one client's settings as ClientSettings.json in that client's folder under an agent
 * account. It uses the manager's JSON adapter and saveAndRotateSettings, then refreshes the cached
 * client list.
 */
package uk.co.norviria.pcitsabridge.settings

import SelbeVan.AccountSettings
import SelbeVan.ClientSettings

import uk.co.norviria.pcitsabridge.model.AppMessage

class SaveClientSettingsTask (
    private val newClientSettings: ClientSettings,
    private val settingsManager: SettingsManager,
    private val agentAccountSettings: AccountSettings
) {
    suspend fun execute() {
        if (newClientSettings.name.isBlank()) {
            AppMessage.error(settingsManager._appMessageFlow, "Client name cannot be blank")
            return
        }
        // get account settings folder
        val accountSettingsFolder =  settingsManager.getAccountSettingsFolder(agentAccountSettings.name)
        // Spaces become underscores, so clients named "A B" and "A_B" resolve to the same folder.
        val clientSettingsFolder = accountSettingsFolder.resolve(newClientSettings.name.replace(" ","_"))
        val clientSettingsJson = clientSettingsFolder.resolve("ClientSettings.json")

        val jsonString = settingsManager.jsonClientSettingsAdapter.toJson(newClientSettings)
        settingsManager.saveAndRotateSettings(clientSettingsJson, jsonString)
        // refresh the cache list
        val oldAcList = settingsManager._availableClientsFlow.value ?: listOf<ClientSettings>()
        // Any entry with the same name is removed before the new one is appended, so a re-saved
        // client moves to the end and never appears twice.
        val newAcList = oldAcList.filterNot { it.name == newClientSettings.name } + newClientSettings
        settingsManager._availableClientsFlow.value = newAcList
    }
}

/*
 * Removes one client's settings under an agent account. A blank name is rejected with an error
 * message; otherwise the client's folder is deleted from disk and the client is dropped from the
 * manager's cached client list.
 */
package uk.co.norviria.pcitsabridge.settings

import SelbeVan.AccountSettings
import SelbeVan.ClientSettings

import java.nio.file.Files

import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.deleteRecursively

import uk.co.norviria.pcitsabridge.model.AppMessage

class DeleteClientSettingsTask(
    private val delClientSettings: ClientSettings,
    private val settingsManager: SettingsManager,
    private val agentAccountSettings: AccountSettings
) {
    @OptIn(ExperimentalPathApi::class)
    suspend fun execute() {
        if (delClientSettings.name.isBlank()) {
            AppMessage.error(settingsManager._appMessageFlow, "Client name cannot be blank")
            return
        }
        // get account settings folder
        val accountSettingsFolder =  settingsManager.getAccountSettingsFolder(agentAccountSettings.name)
        // delete the client settings folder
        val clientSettingsFolder = accountSettingsFolder.resolve(delClientSettings.name.replace(" ","_"))
        // The folder name is the client name with spaces replaced by underscores, as
        // SaveClientSettingsTask builds it. A missing folder is skipped, and the cache is still
        // updated.
        if (Files.exists(clientSettingsFolder)) {
            clientSettingsFolder.deleteRecursively()
        }
        // remove from cached list
        val oldAcList = settingsManager._availableClientsFlow.value ?: emptyList()
        // The cache is matched on the raw name, not the underscored folder name.
        val newAcList = oldAcList.filterNot { it.name == delClientSettings.name }
        settingsManager._availableClientsFlow.value = newAcList

    }
}

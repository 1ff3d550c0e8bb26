/*
 * Picks the active agent account by matching appSettings.active_account_name against the account
 * list, then pairs it with the client whose name equals that agent's selected_client_name.
 */
package uk.co.norviria.pcitsabridge.settings

import SelbeVan.AccountSettings
import SelbeVan.AppSettings
import SelbeVan.ClientSettings

import uk.co.norviria.pcitsabridge.model.ActiveAccount

class ActiveAccountCombiner() {
    suspend operator fun invoke(
        appSettings: AppSettings,
        accountSettings: List<AccountSettings>,
        clientSettings: List<ClientSettings>
    ): ActiveAccount? {
        
        // firstOrNull keeps the earliest match, so duplicate account names resolve to the first
        // entry.
        val agentAccountSettings: AccountSettings? = accountSettings.firstOrNull {
            it.name == appSettings.active_account_name
        }
        if(agentAccountSettings != null) {
            // We have account settings for the agent, now get the client settings
            val agentSelectedClientSettings: ClientSettings? = clientSettings.firstOrNull {
                it.name == (agentAccountSettings.agent?.selected_client_name)
            }
            return ActiveAccount(
                agentAccountSettings,
                agentSelectedClientSettings
            )
        }
        // No account with the active name, including an empty list, yields null.
        return null

    }

}

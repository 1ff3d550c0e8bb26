/*
 * Checks each signup entry of a client against the agent invitation that the entry references, and
 * saves the client settings whenever the invitation's signup status differs from the stored one.
 * Entries are looked up one at a time. A failed lookup posts a warning, and the loop then goes on
 * to the next entry.
 */
package uk.co.norviria.pcitsabridge.model

import SelbeVan.AgentSettings
import SelbeVan.ClientSettings
import uk.co.norviria.common.log.Log

suspend fun AppModel.getAgentInvitationById(
    client: ClientSettings,
    agent: AgentSettings,
    activeAccount: ActiveAccount
) {

    // Holds the latest saved copy of the client, so each later save keeps any status changes
    // already written for earlier entries instead of only the current one.
    var currentClient = client
    client.signup_detail_map.forEach { (cat, signup_detail ) ->
        hmrcService.getAgentInvitationById(agent, signup_detail.invitation_request_id)
            .onSuccess {agentInvitation ->
                Log.i("Get Agent invitation for ${ client.name } of type ${agentInvitation.description}")

                if(signup_detail.status != agentInvitation.signupStatus) {

                    val newClientSettings = currentClient.copy(
                        signup_detail_map = buildMap {
                            putAll(currentClient.signup_detail_map)
                            put(cat, signup_detail.copy(status = agentInvitation.signupStatus))
                        }
                    )
                    settingsManager.saveClientSettings(activeAccount.topLevelAccount, newClientSettings)
                    currentClient = newClientSettings
                }
            }
            .onFailure {ex ->
                postWarningMessage("Failed to get agent invitation request for client '${ client.name }' : $ex")
            }
    }
}

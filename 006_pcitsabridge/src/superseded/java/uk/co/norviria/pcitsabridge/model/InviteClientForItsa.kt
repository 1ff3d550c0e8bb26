/*
 * Sends an ITSA agent invitation only when the client has ITSA signup details. On success, the
 * returned invitation id is stored under the "MTD-IT" key, the updated client is saved for the
 * active account, and that invitation is then fetched. A failure only posts a warning.
 */
package uk.co.norviria.pcitsabridge.model

import uk.co.norviria.common.log.Log
import uk.co.norviria.pcitsabridge.data.AgentSettings
import uk.co.norviria.pcitsabridge.data.ClientSettings
import uk.co.norviria.pcitsabridge.data.getItsaSignupDetails

internal suspend fun AppModel.inviteClientForITSA(client: ClientSettings, agent: AgentSettings, activeAccount: ActiveAccount) {
    val itsaSignup = client.getItsaSignupDetails()
    // A client without ITSA signup details is skipped with no log or warning.
    if (itsaSignup != null) {
        Log.i("Inviting client ${client.name} as ${itsaSignup.agentType}")
        hmrcService.postAgentItsaInvitationRequest(agent, client.nino, itsaSignup)
            .onSuccess {
                val newDetailMap = client.signupDetailMap.toMutableMap()
                newDetailMap["MTD-IT"] = itsaSignup.copy(invitationId = it)
                val newClient = client.copy(signupDetailMap = newDetailMap)
                settingsManager.upsertAvailableClient(newClient, activeAccount)
                this.getAgentInvitationById(agent, newClient)
            }
            .onFailure {
                postWarningMessage("Failed to post agent ITSA invitation request for '${client.name}' : $it")
            }
    }
}

/*
 * Sends a VAT agent invitation for the client's VRN when VAT signup details exist. On success, the
 * new invitation id is recorded under "MTD-VAT", the client is upserted for the active account,
 * and the invitation is fetched using the updated client. A failure posts a warning.
 */
package uk.co.norviria.pcitsabridge.model

import uk.co.norviria.common.log.Log
import uk.co.norviria.pcitsabridge.data.AgentSettings
import uk.co.norviria.pcitsabridge.data.ClientSettings
import uk.co.norviria.pcitsabridge.data.getVatSignupDetails

internal suspend fun AppModel.inviteClientForVAT(client: ClientSettings, agent: AgentSettings, activeAccount: ActiveAccount) {
    val vatSignup = client.getVatSignupDetails()
    if (vatSignup != null) {
        Log.i("Inviting client ${client.name} for VAT")
        hmrcService.postAgentVatInvitationRequest(agent, client.vrn, vatSignup)
            .onSuccess {
                // The map is copied first, so the original client stays unchanged and any earlier
                // MTD-VAT entry is replaced.
                val newDetailMap = client.signupDetailMap.toMutableMap()
                newDetailMap["MTD-VAT"] = vatSignup.copy(invitationId = it)
                val newClient = client.copy(signupDetailMap = newDetailMap)
                settingsManager.upsertAvailableClient(newClient, activeAccount)
                this.getAgentInvitationById(agent, newClient)
            }
            .onFailure {
                postWarningMessage("Failed to post agent VAT invitation request for '${client.name}' : $it")
            }
    }
}

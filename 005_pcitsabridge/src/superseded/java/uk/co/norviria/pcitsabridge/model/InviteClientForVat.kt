/*
 * Sends an agent VAT invitation to HMRC for a client, and does nothing if the client has no VAT
 * signup details. On success, the returned value is stored as request_id on the client's MTD-VAT
 * signup entry and the client is upserted. On failure, a warning is posted instead.
 */
package uk.co.norviria.pcitsabridge.model

import SelbeVan.AgentSettings
import SelbeVan.ClientSettings
import uk.co.norviria.common.log.Log
import uk.co.norviria.pcitsabridge.data.getVatSignupDetails

internal suspend fun AppModel.inviteClientForVAT(
    client: ClientSettings,
    agent: AgentSettings
) {
    val vatSignup = client.getVatSignupDetails() ?: return
    Log.i("Inviting client ${client.name} for VAT")
    hmrcService.postAgentVatInvitationRequest(agent, client.vrn, vatSignup)
        .onSuccess {
            settingsManager.upsertAvailableClient(
                client.copy(
                    signup_detail_map = client.signup_detail_map.toMutableMap().apply {
                        this["MTD-VAT"] = vatSignup.copy(request_id = it)
                    }
                )
            )
        }
        .onFailure {
            postWarningMessage("Failed to post agent VAT invitation request for '${client.name}' : $it")
        }
}

package uk.co.norviria.pcitsabridge.model

import SelbeVan.AgentSettings
import SelbeVan.ClientSettings
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import uk.co.norviria.common.log.Log
import uk.co.norviria.pcitsabridge.data.AgentInvitation

internal suspend fun AppModel.getAgentInvitationById(
    client: ClientSettings,
    agent: AgentSettings,
    activeAccount: ActiveAccount
) {
    // Each change is saved on top of the ones before it, so a second service keeps the first's.
    var saved = client
    // Only entries with a stored invitation request id are queried; entries cleared after a 404
    // are skipped from then on.
    client.signup_detail_map.filter { it.value.invitation_request_id.isNotEmpty() }.forEach { (type, detail) ->
        try {
            val response = hmrcService.getAgentInvitationById(agent, detail.invitation_request_id).getOrThrow()
            if (response.status.isSuccess()) {
                val jsonTxt = response.bodyAsText()
                val invitation = hmrcService.getJson().decodeFromString(AgentInvitation.serializer(), jsonTxt)
                Log.i("Get Agent invitation for ${client.name} of type ${invitation.description}")

                val newDetail = detail.copy(status = invitation.signupStatus)
                // Settings are written only when the remote status differs, so unchanged entries
                // cause no save.
                if (detail.status != invitation.signupStatus) {
                    // If stored status is not equal to what we have received - then we have a status change to save
                    val newClient = saved.copy(signup_detail_map = saved.signup_detail_map + mapOf(type to newDetail)).also { saved = it }
                    settingsManager.saveClientSettings(activeAccount.topLevelAccount, newClient)
                }
            } else {
                if (response.status == HttpStatusCode.NotFound) {
                    // The invitation was not found - clear its request id from our config
                    val newDetail = detail.copy(invitation_request_id = "")
                    val newClient = saved.copy(signup_detail_map = saved.signup_detail_map + mapOf(type to newDetail)).also { saved = it }
                    settingsManager.saveClientSettings(activeAccount.topLevelAccount, newClient)
                } else {
                    throw Exception(response.toString())
                }
            }
        } catch (e: Throwable) {
            postWarningMessage("Failed to get agent invitation request for client '${client.name}' : $e")
        }
    }
}

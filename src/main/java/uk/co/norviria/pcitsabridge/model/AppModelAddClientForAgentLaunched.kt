/*
 * Adds a client for an agent and saves it under the active account. In test mode, when the client
 * name is blank, it first creates a test user for the services in the client's signup map and
 * rebuilds the ITSA and VAT signup details from that user's data. It then checks the agent
 * relationship for each service in the map. Each result is only logged, so a missing relationship
 * does not stop the save.
 */
package uk.co.norviria.pcitsabridge.model

import SelbeVan.AgentSettings
import SelbeVan.ClientSettings
import SelbeVan.SignupDetail

import kotlinx.serialization.json.Json

import uk.co.norviria.common.log.Log
import uk.co.norviria.pcitsabridge.data.TestUser
import uk.co.norviria.pcitsabridge.data.getItsaSignupDetails
import uk.co.norviria.pcitsabridge.data.getVatSignupDetails

context(appModel: AppModel)
internal suspend fun addClientForAgentLaunched(
    newClient: ClientSettings,
    testMode: Boolean,
    agent: AgentSettings,
) {
    var client = newClient
    // A fresh test account is generated only for a blank name in test mode; otherwise the supplied
    // client is checked and saved unchanged.
    if (testMode && client.name.isBlank()) {
        val serviceNames = buildList {
            if (client.signup_detail_map.containsKey("MTD-IT")) add("mtd-income-tax")
            if (client.signup_detail_map.containsKey("MTD-VAT")) add("mtd-vat")
        }
        // A null result logs a warning and returns, so nothing is saved for this client.
        val newAc =
            appModel.startupModel.createTestUser(serviceNames) ?: return Log.w { "sendClientInvitations: Failed to create new test account!" }

        // With blank JSON, tu stays null and the known facts below fall back to empty strings.
        val tu = if (newAc.test_user_json.isNotBlank())
            Json.decodeFromString<TestUser>(newAc.test_user_json)
        else
            null

        // Entries other than MTD-IT and MTD-VAT are kept as they were; those two are replaced only
        // if the client already had them.
        val newDetailMap = client.signup_detail_map.toMutableMap()
        getItsaSignupDetails(client)?.let { sd ->
            val postCode = tu?.individualDetails?.address?.postcode ?: ""
            val newItsaDetail = sd.copy(
                status = SignupDetail.SignupStatus.UNKNOWN,
                known_fact = postCode,
                client_type = "personal",
                client_id_type = "ni"
            )
            newDetailMap["MTD-IT"] = newItsaDetail
        }

        // The VAT client type is "personal" only when the generated account has a non-blank NINO,
        // otherwise "business".
        getVatSignupDetails(client)?.let { sd ->
            val newDetail = sd.copy(
                status = SignupDetail.SignupStatus.UNKNOWN,
                known_fact = tu?.vatRegistrationDate ?: "",
                client_type = if (newAc.nino.isBlank()) "business" else "personal",
                client_id_type = "vrn"
            )
            newDetailMap["MTD-VAT"] = newDetail
        }

        client = client.copy(
            name = newAc.name,
            nino = newAc.nino,
            vrn = newAc.vrn,
            test_user_json = newAc.test_user_json,
            signup_detail_map = newDetailMap
        )
    }

    // Check that the agent is really authorised for all requested services
    client.signup_detail_map.forEach { (service, _) ->
        val result = appModel.hmrcService.checkAgentRelationship(agent, client, service)

        result.onSuccess {
            Log.i { "Agent ${agent} is authorised for client ${client.name}" }
        }

        result.exceptionOrNull()?.let { e ->
            Log.i { "Agent ${agent} has no relationship with client ${client.name}" }
        }
    }
    // If no account is active, the elvis return exits and the client is not saved.
    appModel.settingsManager.upsertAvailableClient(client, appModel.activeAccountFlow.value ?: return)
}

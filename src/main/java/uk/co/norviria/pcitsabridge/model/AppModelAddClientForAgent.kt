package uk.co.norviria.pcitsabridge.model

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import uk.co.norviria.common.log.Log
import SelbeVan.AgentSettings
import SelbeVan.ClientSettings
import SelbeVan.SignupDetail
import uk.co.norviria.pcitsabridge.data.TestUser
import uk.co.norviria.pcitsabridge.data.getItsaSignupDetails
import uk.co.norviria.pcitsabridge.data.getVatSignupDetails

/**
 * Add a new client for the specified agent and active account. When testMode is true and the client has no
 * name, a new test user is created and the client is updated with the test user details.
 */
private suspend fun AppModel.addClientForAgent(
    newClient: ClientSettings,
    testMode: Boolean,
    activeAccount: ActiveAccount,
    agent: AgentSettings,
) {
    // A client that already has a name is saved unchanged, even in test mode.
    val client = if (testMode && newClient.name.isBlank()) {
        // Create a test user and update the client with its name, nino, vrn, test user json and signup details
        val serviceNames = buildList {
            // The test user only gets services that already have a signup entry; with neither
            // entry, the list is empty.
            if (newClient.signup_detail_map.containsKey("MTD-IT")) {
                add("mtd-income-tax")
            }
            if (newClient.signup_detail_map.containsKey("MTD-VAT")) {
                add("mtd-vat")
            }
        }
        val newAc = startupModel.createTestUser(serviceNames)
        // Without a test user, nothing is saved and no relationship status is requested.
        if (newAc == null) {
            Log.w { "sendClientInvitations: Failed to create new test account!" }
            return
        }

        // A blank test user JSON leaves testUser null, so both known facts fall back to empty
        // strings.
        val testUser = if (newAc.test_user_json.isNotBlank())
            Json.decodeFromString<TestUser>(newAc.test_user_json) else null

        // Add to existing signup details
        val newDetailMap = newClient.signup_detail_map.toMutableMap()
        newClient.getItsaSignupDetails()?.let { itsaDetail ->
            // Update known fact for ITSA signup details
            newDetailMap["MTD-IT"] = itsaDetail.copy(
                status = SignupDetail.SignupStatus.UNKNOWN,
                agent_type = itsaDetail.agent_type,
                known_fact = testUser?.individualDetails?.address?.postcode ?: "",
                client_type = "personal",
                client_id_type = "ni"
            )
        }
        newClient.getVatSignupDetails()?.let { vatDetail ->
            // Update known fact for VAT signup details
            newDetailMap["MTD-VAT"] = vatDetail.copy(
                status = SignupDetail.SignupStatus.UNKNOWN,
                known_fact = testUser?.vatRegistrationDate ?: "",
                client_type = if (newAc.nino.isBlank()) "business" else "personal",
                client_id_type = "vrn",
            )
        }

        newClient.copy(
            name = newAc.name,
            nino = newAc.nino,
            vrn = newAc.vrn,
            test_user_json = newAc.test_user_json,
            signup_detail_map = newDetailMap,
        )
    } else {
        newClient
    }

    // The client is stored before its relationship status is requested.
    settingsManager.upsertAvailableClient(client, activeAccount)

    // Get relationship status for the new client
    agentGetRelationshipStatus(agent, client)
}

/*
 * Adds a client to an agent's list, then checks whether the agent is authorised for it. In test
 * mode, a client with a blank name is first replaced by a generated test account. That account is
 * built for the services named in the client's signup map. Its MTD-IT and MTD-VAT details are
 * reset, and their known facts are filled from the account's decoded test-user JSON. A missing tax
 * year is then copied from the active account, and the client is persisted. The relationship check
 * runs only after the save.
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

class AddClientForAgentJob(
    private val newClient: ClientSettings,
    private val testMode: Boolean,
    private val model: AppModel,
    private val activeAccount: ActiveAccount,
    private val agent: AgentSettings,
) {
    suspend operator fun invoke() {
        // in test mode see if we can fill out missing details
        var client = newClient
        // Only blank-name clients in test mode get a generated account; any other client passes
        // through unchanged.
        if (testMode && client.name.isBlank()) {
            // Maps signup keys to service names; a map with both keys gives ["mtd-income-tax",
            // "mtd-vat"], and one with neither gives an empty list.
            val serviceNames = buildList {
                if (client.signup_detail_map.containsKey("MTD-IT")) {
                    add("mtd-income-tax")
                }
                if (client.signup_detail_map.containsKey("MTD-VAT")) {
                    add("mtd-vat")
                }
            }
            val newAc = model.startupModel.createTestUser(serviceNames)
            if (newAc == null) {
                Log.w { "sendClientInvitations: Failed to create new test account!" }
                // Returning here skips both the save and the relationship check.
                return
            }
            val tuJson = newAc.test_user_json
            // Blank JSON leaves testUser null, so both known facts below become empty strings.
            val testUser: TestUser? = if (tuJson.isNotBlank()) {
                Json.decodeFromString(TestUser.serializer(), tuJson)
            } else {
                null
            }
            // update the postcode and vatRegistrationDate known facts
            val newDetailMap: MutableMap<String, SignupDetail> = client.signup_detail_map.toMutableMap()
            // Status goes back to UNKNOWN because the generated account has no relationship
            // confirmed yet.
            getItsaSignupDetails(client)?.let { itsaSignupDetail ->
                val postcode = testUser?.individualDetails?.address?.postcode ?: ""
                val newItsaDetail = itsaSignupDetail.copy(
                    status = SignupDetail.SignupStatus.UNKNOWN,
                    known_fact = postcode,
                    client_type = "personal",
                    client_id_type = "ni"
                )
                newDetailMap["MTD-IT"] = newItsaDetail
            }
            getVatSignupDetails(client)?.let { vatSignupDetail ->
                val knownFact = testUser?.vatRegistrationDate ?: ""
                val newDetail = vatSignupDetail.copy(
                    status = SignupDetail.SignupStatus.UNKNOWN,
                    known_fact = knownFact,
                    client_type = if (newAc.nino.isBlank()) "business" else "personal",
                    client_id_type = "vrn"
                )
                newDetailMap["MTD-VAT"] = newDetail
            }
            // Only these five fields are replaced; every other field keeps the value from
            // newClient.
            client = client.copy(
                name = newAc.name,
                nino = newAc.nino,
                vrn = newAc.vrn,
                test_user_json = newAc.test_user_json,
                signup_detail_map = newDetailMap
            )
        }
        // A new client starts in the agent's tax year (its account loads that year's data).
        if (client.active_tax_year.isEmpty()) client = client.copy(active_tax_year = activeAccount.topLevelAccount.active_tax_year)
        // persist the client
        model.settingsManager.upsertAvailableClient(client, activeAccount)
        // now fetch the relationship status.
        model.agentGetRelationshipStatus(agent, client)
    }
}

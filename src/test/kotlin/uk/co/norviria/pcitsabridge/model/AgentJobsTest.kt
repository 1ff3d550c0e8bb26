package uk.co.norviria.pcitsabridge.model

import SelbeVan.AgentSettings
import SelbeVan.ClientSettings
import SelbeVan.SignupDetail
import SelbeVan.SignupDetail.SignupStatus
import androidx.compose.runtime.State
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import uk.co.norviria.pcitsabridge.StandInFixture.waitFor
import uk.co.norviria.pcitsabridge.StandInFixture
import uk.co.norviria.pcitsabridge.StandInFixture.next
import uk.co.norviria.pcitsabridge.model.StartupModel.HMRCAccessCheck
import uk.co.norviria.pcitsabridge.ui.loadAgentInvitations
import uk.co.norviria.pcitsabridge.ui.onAddClientForAgent
import uk.co.norviria.pcitsabridge.ui.onAgentDeauthorisesClient
import uk.co.norviria.pcitsabridge.ui.onAgentDeletesInvitation
import uk.co.norviria.pcitsabridge.ui.onRemoveClientFromAvailable
import uk.co.norviria.pcitsabridge.ui.onSelectClientAccount
import uk.co.norviria.pcitsabridge.ui.onTestModeInviteResponded
import uk.co.norviria.pcitsabridge.ui.refreshAgentState

/**
 * An agent's clients, invitations, relationship status, cancel and deauthorise, and
 * working on a client, through the Koin-built models and the screens' handlers against the
 * stand-in; a sandbox test agent with sandbox test users as clients.
 */
class AgentJobsTest {
    private val server = StandInFixture.server
    private val started = mutableListOf<StartupModel>()

    @AfterTest
    fun stop() = started.forEach { it.shutdown() }


    /**
     * Bundles one agency's models and agent settings for the extensions below.
     */
    private class Agency(val startup: StartupModel, val appModel: AppModel, val agent: AgentSettings) {
        /**
         * A Compose State whose value reads activeAccountFlow on every access, so handlers that
         * take a State always see the current active account.
         */
        val active = object : State<ActiveAccount?> { override val value get() = appModel.activeAccountFlow.value }
    }

    /** Grants the active account HMRC authority in the browser once the app asks for it. */
    private suspend fun grant(startup: StartupModel) {
        // Accepts DENIED as well as PENDING, so the grant goes ahead whichever of the two check
        // results the app reaches first.
        startup.hmrcAccessCheckFlow.waitFor { it == HMRCAccessCheck.PENDING || it == HMRCAccessCheck.DENIED }
        startup.grantHmrcAuthority()
        StandInFixture.browse(startup.hmrcGrantUrlFlow.next())
        startup.hmrcAccessCheckFlow.waitFor { it == HMRCAccessCheck.GRANTED }
    }

    /** A signed-in test-mode start with a new sandbox agent, selected and granted. */
    private suspend fun agency(user: String): Agency {
        val koin = StandInFixture.testModeStart(user)
        val startup = koin.get<StartupModel>().also { started += it }
        val appModel = koin.get<AppModel>()
        // The created agent is added as an account; the first account carrying agent settings is
        // the one taken.
        startup.createTestAgent()
        val account = startup.settingsManager.availableAccountsFlow.waitFor { list -> list.any { it.agent != null } }.first { it.agent != null }
        appModel.selectAccount(account.name)
        grant(startup)
        // An agent account with no client selected shows only the Home and Agent tabs.
        appModel.tabTitlesFlow.waitFor { it == listOf("Home", "Agent") }
        return Agency(startup, appModel, account.agent!!)
    }

    /** A new sandbox client for [services], added as the client list's "Add Client" does with a blank name. */
    private suspend fun Agency.newClient(vararg services: String): ClientSettings {
        // Counting clients first lets the wait below detect the addition.
        val before = appModel.availableClientsFlow.value.orEmpty().size
        // Each requested service gets a signup detail with agent type main, and the blank name is
        // left for the handler to fill.
        onAddClientForAgent(appModel, ClientSettings(signup_detail_map = services.associateWith { SignupDetail(agent_type = "main") }))
        // The new client is taken as the last entry, which relies on additions being appended to
        // the list.
        return appModel.availableClientsFlow.waitFor { (it?.size ?: 0) > before }!!.last()
    }

    /**
     * Reads the current list without waiting; throws if the list is null or the name is absent.
     */
    private fun Agency.client(name: String) = appModel.availableClientsFlow.value!!.first { it.name == name }

    /**
     * Waits until the named client's detail for service reaches status, then reads that detail
     * again from the current list.
     */
    private suspend fun Agency.detail(name: String, service: String, status: SignupStatus): SignupDetail =
        appModel.availableClientsFlow.waitFor { it?.find { c -> c.name == name }?.signup_detail_map?.get(service)?.status == status }
            .let { client(name).signup_detail_map.getValue(service) }

    /** Invites the client for [service] as the client dialog's "Invite Client" does; the new invitation's id. */
    private suspend fun Agency.invite(name: String, service: String = "MTD-IT"): String {
        // Only MTD-IT goes to the income tax invitation; any other service goes to the VAT one.
        if (service == "MTD-IT") appModel.inviteClientForITSA(client(name)) else appModel.inviteClientForVAT(client(name))
        // The invitation id is read only once the status has reached INVITED.
        return detail(name, service, SignupStatus.INVITED).invitation_request_id
    }

    /**
     * Polls the alert messages every 50 ms, for up to 10 seconds, until one contains text.
     */
    private suspend fun Agency.warned(text: String) = withTimeout(10.seconds) { while (appModel.alertMessages.none { text in it.message }) delay(50) }

    @Test
    fun aNewSandboxClientIsSavedWithItsKnownFactsAndListedUnauthorised() = runBlocking(Dispatchers.Main) {
        val agency = agency("agents-add")
        val client = agency.newClient("MTD-IT", "MTD-VAT")
        assertEquals(server.hmrc.testUser(client.nino)!!.postcode, client.signup_detail_map.getValue("MTD-IT").known_fact)
        assertEquals("2020-01-01", client.signup_detail_map.getValue("MTD-VAT").known_fact)
        assertTrue(client.vrn.isNotBlank())
        // Client settings are saved under the agent's top-level account folder in the background,
        // so the file is polled for.
        val file = agency.startup.settingsManager.getClientSettingsFolder(agency.active.value!!.topLevelAccount, client.name).resolve("ClientSettings.json")
        withTimeout(10.seconds) { while (!file.exists()) delay(50) }
        assertTrue(file.readText().contains(client.nino))
        // Both services are listed, and neither is authorised yet.
        agency.appModel.authorisedServicesFlow.waitFor { it == mapOf("MTD-IT" to false, "MTD-VAT" to false) }
        Unit
    }

    @Test
    fun invitingForIncomeTaxAndVatGivesTwoPendingInvitations() = runBlocking(Dispatchers.Main) {
        val agency = agency("agents-invite")
        val name = agency.newClient("MTD-IT", "MTD-VAT").name
        val itsa = agency.invite(name)
        val vat = agency.invite(name, "MTD-VAT")
        assertTrue(itsa.isNotBlank() && vat.isNotBlank())
        // Each invitation gets its own id.
        assertNotEquals(itsa, vat)
        assertEquals(SignupStatus.INVITED, agency.client(name).signup_detail_map.getValue("MTD-IT").status)
    }

    @Test
    fun aRefreshShowsAnInvitationTheClientAcceptedAndTheRelationship() = runBlocking(Dispatchers.Main) {
        val agency = agency("agents-refresh")
        val name = agency.newClient("MTD-IT").name
        val id = agency.invite(name)
        // Accepts the invitation directly through the sandbox test-mode response, bypassing the
        // screen handler, so only the refresh below can bring the change into the app.
        agency.appModel.hmrcService.actionTestModeInviteResponse(id, true).getOrThrow()

        // loadAgentInvitations brings the ACCEPTED status into the client list, and
        // refreshAgentState then checks the relationship.
        loadAgentInvitations(agency.appModel)
        agency.detail(name, "MTD-IT", SignupStatus.ACCEPTED)
        refreshAgentState(agency.appModel, agency.agent, agency.client(name))
        agency.appModel.authorisedServicesFlow.waitFor { it == mapOf("MTD-IT" to true) }
        Unit
    }

    @Test
    fun aCancelledInvitationIsShownCancelledAndCannotBeAccepted() = runBlocking(Dispatchers.Main) {
        val agency = agency("agents-cancel")
        val name = agency.newClient("MTD-IT").name
        val id = agency.invite(name)
        onAgentDeletesInvitation(agency.active, agency.appModel, agency.agent, id)
        agency.detail(name, "MTD-IT", SignupStatus.CANCELLED)

        // Accepting a cancelled invitation is refused with INVALID_INVITATION_STATUS, which the
        // app shows as an alert.
        onTestModeInviteResponded(agency.active, agency.appModel, id, true)
        agency.warned("INVALID_INVITATION_STATUS")
        // A fresh relationship check confirms no authority was granted, and the status stays
        // CANCELLED.
        agency.appModel.agentGetRelationshipStatus(agency.agent, agency.client(name))
        agency.appModel.authorisedServicesFlow.waitFor { it == mapOf("MTD-IT" to false) }
        assertEquals(SignupStatus.CANCELLED, agency.client(name).signup_detail_map.getValue("MTD-IT").status)
    }

    @Test
    fun deauthorisingEndsTheRelationshipByNinoAndByVrn() = runBlocking(Dispatchers.Main) {
        val agency = agency("agents-deauth")
        val name = agency.newClient("MTD-IT", "MTD-VAT").name
        val ids = listOf(agency.invite(name), agency.invite(name, "MTD-VAT"))
        // Both invitations are accepted through the sandbox, and getAgentInvitations pulls the
        // ACCEPTED statuses in before deauthorising.
        ids.forEach { agency.appModel.hmrcService.actionTestModeInviteResponse(it, true).getOrThrow() }
        agency.appModel.getAgentInvitations()
        agency.appModel.availableClientsFlow.waitFor { it!!.first { c -> c.name == name }.signup_detail_map.values.all { d -> d.status == SignupStatus.ACCEPTED } }

        for (service in listOf("MTD-IT", "MTD-VAT")) {
            onAgentDeauthorisesClient(agency.active, agency.client(name), agency.appModel, agency.agent, service)
            // Deauthorising a service clears its stored invitation id.
            assertEquals("", agency.detail(name, service, SignupStatus.DEAUTHORISED).invitation_request_id)
        }
        agency.appModel.agentGetRelationshipStatus(agency.agent, agency.client(name))
        agency.appModel.authorisedServicesFlow.waitFor { it == mapOf("MTD-IT" to false, "MTD-VAT" to false) }
        Unit
    }

    @Test
    fun theClientRejectsAnInvitationInTheSandbox() = runBlocking(Dispatchers.Main) {
        val agency = agency("agents-reject")
        val name = agency.newClient("MTD-VAT").name
        val id = agency.invite(name, "MTD-VAT")
        onTestModeInviteResponded(agency.active, agency.appModel, id, false)
        // A rejected invitation keeps its id, unlike a deauthorised one.
        assertEquals(id, agency.detail(name, "MTD-VAT", SignupStatus.REJECTED).invitation_request_id)
    }

    @Test
    fun workingOnAnAcceptedClientLoadsItsTabsAndAClientCanBeRemoved() = runBlocking(Dispatchers.Main) {
        val agency = agency("agents-work")
        val client = agency.newClient("MTD-IT")
        val other = agency.newClient("MTD-VAT")
        // Accepting the income tax invitation through the screen handler makes the client one the
        // agent can work on.
        onTestModeInviteResponded(agency.active, agency.appModel, agency.invite(client.name), true)
        agency.detail(client.name, "MTD-IT", SignupStatus.ACCEPTED)

        // The business is seeded before selecting the client so that its trading name appears as a
        // tab.
        server.hmrc.businesses[client.nino] = mutableListOf(buildJsonObject {
            put("businessId", "XAIS12345678902"); put("typeOfBusiness", "self-employment"); put("tradingName", "Bike Mender")
        })
        // Selecting the client makes it the active account with its own NINO, and that account
        // needs HMRC authority granted again.
        onSelectClientAccount(agency.appModel, agency.client(client.name))
        agency.appModel.activeAccountFlow.waitFor { it?.client?.name == client.name && it.nino == client.nino }
        grant(agency.startup)
        // Working on a client keeps the Agent tab right after Home.
        agency.appModel.tabTitlesFlow.waitFor { it == listOf("Home", "Agent", "Bike Mender", "Income Tax", "Test Settings") }
        assertEquals(4, agency.appModel.ieObligationsFlow.next().obligations.single().obligationDetails.size)

        // Removing the other client drops it from the list and deletes its settings folder.
        onRemoveClientFromAvailable(agency.appModel, other)
        agency.appModel.availableClientsFlow.waitFor { it!!.map { c -> c.name } == listOf(client.name) }
        assertFalse(agency.startup.settingsManager.getClientSettingsFolder(agency.active.value!!.topLevelAccount, other.name).exists())
    }

    @Test
    fun anInvitationWhoseKnownFactDoesNotMatchIsRefused() = runBlocking(Dispatchers.Main) {
        val agency = agency("agents-facts")
        val client = agency.newClient("MTD-IT", "MTD-VAT")
        // Copies the client with a wrong postcode for MTD-IT and a wrong VAT registration date;
        // the stored client keeps its correct facts.
        val wrong = client.copy(signup_detail_map = client.signup_detail_map.mapValues { (service, detail) ->
            detail.copy(known_fact = if (service == "MTD-IT") "ZZ9 9ZZ" else "2019-12-31")
        })
        agency.appModel.inviteClientForITSA(wrong)
        agency.warned("POSTCODE_DOES_NOT_MATCH")
        agency.appModel.inviteClientForVAT(wrong)
        agency.warned("VAT_REG_DATE_DOES_NOT_MATCH")
        // Neither refused invitation left an id on the stored client.
        assertTrue(agency.client(client.name).signup_detail_map.values.all { it.invitation_request_id.isEmpty() })
    }
}

package uk.co.norviria.pcitsabridge.model

import io.ktor.http.Url
import java.net.HttpURLConnection
import java.net.URI
import kotlin.io.path.readText
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.koin.core.Koin
import standin.SignInStandIn
import uk.co.norviria.InfoMessage
import uk.co.norviria.ServerDowntime
import uk.co.norviria.ServiceStatus
import uk.co.norviria.auth.Encryptor
import uk.co.norviria.pcitsabridge.StandInFixture
import uk.co.norviria.pcitsabridge.StandInFixture.next
import uk.co.norviria.pcitsabridge.StandInFixture.signInThroughBrowser
import uk.co.norviria.pcitsabridge.settings.SettingsManager

/**
 * Sign-in, bulletins, logout, test mode, test users and agents, HMRC authority.
 * The steps run on the UI thread, as the screens call them.
 */
class StartupModelTest {
    private val server = StandInFixture.server
    private val started = mutableListOf<StartupModel>()

    /** A start of the program for [user] (who signs in at the sign-in stand-in). */
    private fun start(user: String): Koin {
        server.signIn.defaultUser = SignInStandIn.SignedInUser("$user@example.com", user)
        return StandInFixture.start().also { started += it.get<StartupModel>() }
    }

    private fun model(user: String): StartupModel = start(user).get()

    @AfterTest
    fun stop() = started.forEach { it.shutdown() }

    @Test
    fun signInCreatesTheUserAndTheNextStartSignsInAgain() = runBlocking(Dispatchers.Main) {
        // Info message 3 is the one dismissed below. Its id becomes bulletin_version.
        server.userApi.serviceStatus = ServiceStatus(ServerDowntime("Maintenance", "Saturday"), listOf(InfoMessage(3, "News", "**new**")))
        // No such user exists before the first sign-in. The count is 1 after the browser sign-in
        // and 2 after signing in as the last user.
        assertNull(server.userApi.user("ann@example.com"))
        val first = model("ann")
        first.signInThroughBrowser()
        assertEquals(1, server.userApi.user("ann@example.com")!!.loginCount)
        assertEquals("Maintenance", first.loginDataFlow.value?.serviceStatus?.downtime?.title)
        first.dismissInfoMessage(3)
        // Dismissing is saved in the background, so the test waits for the settings to show
        // version 3.
        withTimeout(10.seconds) { first.appSettingsFlow.first { it.bulletin_version == 3 } }
        // The first model shuts down before the second start reads the stored settings.
        first.shutdown()

        val next = model("ann")
        next.loginAsLastUser()
        assertEquals("ann@example.com", next.activeUserFlow.next().email)
        assertEquals(2, server.userApi.user("ann@example.com")!!.loginCount)
        assertEquals(3, next.appSettingsFlow.value.bulletin_version)

        // After logout the stored sign-in can no longer be used, as the next start shows.
        next.logout()
        assertNull(next.activeUserFlow.value)
        val afterLogout = model("ann")
        afterLogout.loginAsLastUser()
        assertNull(afterLogout.activeUserFlow.value)
    }

    @Test
    fun aRefreshTokenThatNoLongerWorksLeavesTheUserSignedOut() = runBlocking(Dispatchers.Main) {
        val koin = start("bob")
        koin.get<StartupModel>().signInThroughBrowser()
        koin.get<StartupModel>().shutdown()
        // The kept refresh token is used up elsewhere (the sign-in server rotates refresh tokens).
        val kept = koin.get<Encryptor>().decrypt(koin.get<SettingsManager>().lastUsedRefreshToken!!)!!
        val used = URI("${server.baseUrl}/signin/realms/mtd/protocol/openid-connect/token").toURL().openConnection() as HttpURLConnection
        used.doOutput = true
        used.outputStream.use { it.write("grant_type=refresh_token&client_id=ItsaBridge&refresh_token=$kept".toByteArray()) }
        assertEquals(200, used.responseCode)

        val next = model("bob")
        next.loginAsLastUser()
        assertNull(next.activeUserFlow.value)
        // A spent token leaves no active user and sets a failure.
        assertNotNull(next.loginFailureFlow.value)
        // The last expression would otherwise be assertNotNull's value; Unit makes the test return
        // Unit.
        Unit
    }

    @Test
    fun testUsersAndAgentsAreTestModeAccountsThatGetAndLoseHmrcAuthority() = runBlocking(Dispatchers.Main) {
        val model = model("cat")
        model.signInThroughBrowser()
        model.configureTestMode(true)
        withTimeout(10.seconds) { model.appSettingsFlow.first { it.is_test_mode } }

        val user = model.createTestUser(listOf("mtd-income-tax", "mtd-vat"))!!
        // The NINO must be two letters, six digits and a suffix A to D. The VRN must be 9
        // characters long.
        assertTrue(user.nino.matches(Regex("[A-Z]{2}\\d{6}[A-D]")) && user.vrn.length == 9, "$user")
        model.createTestAgent()
        val agent = withTimeout(10.seconds) {
            // The agent is created in the background, so the test waits for an accounts list that
            // holds one, then takes that account.
            model.settingsManager.availableAccountsFlow.first { list -> list.any { it.agent != null } }.first { it.agent != null }
        }
        assertTrue(agent.agent!!.asn.matches(Regex("[A-Z]ARN\\d{7}")))

        model.settingsManager.selectAccount(user.name)
        // A newly selected test user needs a grant for the access currently held, and the access
        // check then settles on PENDING.
        assertTrue(model.activeAccountFlow.next().requiresGrant(model.hmrcAccessFlow.value))
        withTimeout(10.seconds) { model.hmrcAccessCheckFlow.first { it == StartupModel.HMRCAccessCheck.PENDING } }
        model.grantHmrcAuthority()
        StandInFixture.browse(model.hmrcGrantUrlFlow.next())
        val access = withTimeout(20.seconds) { model.hmrcAccessFlow.first { it?.itsaAccess == true } }!!
        assertTrue(access.vatAccess)
        val settingsFile = model.settingsManager.getAccountSettingsFolder(user.name).resolve("AccountSettings.json")
        // The file is polled every 100 ms until it holds the token, which shows the grant was
        // saved.
        withTimeout(10.seconds) { while (!settingsFile.readText().contains("encRefreshToken")) kotlinx.coroutines.delay(100) }

        model.resetHmrcTokens()
        // Resetting clears access in the flow at once, while the file loses the token later.
        assertNull(model.hmrcAccessFlow.value)
        withTimeout(10.seconds) { while (settingsFile.readText().contains("encRefreshToken")) kotlinx.coroutines.delay(100) }

        model.configureTestMode(false)
        // Leaving test mode removes the test user from the accounts list.
        withTimeout(10.seconds) { model.settingsManager.availableAccountsFlow.first { list -> list.none { it.name == user.name } } }
        Unit
    }

    @Test
    fun aRedirectWithoutTheGrantsStateOrAFailedTokenExchangeIsReportedAndGrantsNothing() = runBlocking(Dispatchers.Main) {
        val model = model("dan")
        model.signInThroughBrowser()
        model.configureTestMode(true)
        withTimeout(10.seconds) { model.appSettingsFlow.first { it.is_test_mode } }
        val user = model.createTestUser(listOf("mtd-income-tax"))!!
        model.settingsManager.selectAccount(user.name)
        model.activeAccountFlow.next()
        withTimeout(10.seconds) { model.hmrcAccessCheckFlow.first { it == StartupModel.HMRCAccessCheck.PENDING } }
        model.grantHmrcAuthority()
        model.hmrcGrantUrlFlow.next()
        // A redirect that does not carry back the authorization URL's state is refused as it arrives.
        assertEquals(400, StandInFixture.browse("http://localhost:55101/auth-redirect?code=forged"))
        assertTrue(model.hmrcGrantFailureFlow.next().contains("failed"))
        // Neither failure grants access.
        assertNull(model.hmrcAccessFlow.value)
        // A new grant gives a fresh URL whose state parameter the next redirect can carry.
        model.grantHmrcAuthority()
        val state = Url(model.hmrcGrantUrlFlow.next()).parameters["state"]
        // A redirect with the state but a code HMRC never issued: the exchange is refused.
        StandInFixture.browse("http://localhost:55101/auth-redirect?code=forged&state=$state")
        assertTrue(model.hmrcGrantFailureFlow.next().contains("failed"))
        assertNull(model.hmrcAccessFlow.value)
    }
}

package uk.co.norviria.pcitsabridge.model

import SelbeVan.AccountSettings
import SelbeVan.AgentSettings
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.koin.core.Koin
import standin.HmrcStandIn
import standin.SignInStandIn
import uk.co.norviria.pcitsabridge.StandInFixture
import uk.co.norviria.pcitsabridge.StandInFixture.next
import uk.co.norviria.pcitsabridge.StandInFixture.selectAndGrant
import uk.co.norviria.pcitsabridge.StandInFixture.waitFor
import uk.co.norviria.pcitsabridge.StandInFixture.signInThroughBrowser

/**
 * Create (in test mode or live), select and switch, delete accounts, and choose the tax year, through
 * the Koin-built StartupModel and AppModel against the stand-in. Steps run on the UI thread.
 */
class AccountsTest {
    private val server = StandInFixture.server
    private val started = mutableListOf<StartupModel>()

    private fun start(user: String): Koin {
        server.signIn.defaultUser = SignInStandIn.SignedInUser("$user@example.com", user)
        return StandInFixture.start().also { started += it.get<StartupModel>() }
    }

    @AfterTest
    fun stop() = started.forEach { it.shutdown() }

    /** A signed-in start in test mode, with its AppModel. */
    private suspend fun testModeStart(user: String): Pair<StartupModel, AppModel> =
        StandInFixture.testModeStart(user).let { koin -> koin.get<StartupModel>().also { started += it } to koin.get<AppModel>() }

    @Test
    fun createdAccountsAreSavedInTheUsersFolderAndListedAtTheNextStart() = runBlocking(Dispatchers.Main) {
        val startup = start("eve").get<StartupModel>()
        startup.signInThroughBrowser()
        startup.addAccount(AccountSettings(name = "Smith & Co", nino = "AB123456C", vrn = "123456782"))
        startup.addAccount(AccountSettings(name = "Agency", agent = AgentSettings(asn = "BARN1234567")))
        // The folder name is the account name with the two spaces and the ampersand each replaced
        // by an underscore, so Smith & Co becomes Smith___Co.
        val file = startup.settingsManager.settingsFolder.resolve("Smith___Co").resolve("AccountSettings.json")
        // Saving happens in the background, so the test polls for the file before reading it.
        withTimeout(10.seconds) { while (!file.exists()) delay(50) }
        assertTrue(file.readText().contains("AB123456C"))
        // Shut down before the second start so that start reads only what was saved to disk.
        startup.shutdown()

        val next = start("eve").get<StartupModel>()
        // The second start uses loginAsLastUser instead of the browser sign-in, relying on the
        // user the first start signed in.
        next.loginAsLastUser()
        // Both accounts from the first start must be listed, including the agent account with its
        // ASN.
        val accounts = next.settingsManager.availableAccountsFlow.waitFor { it.size == 2 }.associateBy { it.name }
        assertEquals("123456782", accounts.getValue("Smith & Co").vrn)
        assertEquals("BARN1234567", accounts.getValue("Agency").agent?.asn)
    }

    @Test
    fun aNewLiveAccountWithoutATaxYearLoadsItsBusinessesAndFinalObligationsAtOnce() = runBlocking(Dispatchers.Main) {
        val koin = start("ian")
        val (startup, appModel) = koin.get<StartupModel>() to koin.get<AppModel>()
        startup.signInThroughBrowser()
        val nino = "AA498232D"
        server.hmrc.testUsers[nino] = HmrcStandIn.TestIndividual("live1", nino, null, listOf("mtd-income-tax"), "2026-01-01")
        server.hmrc.businesses[nino] = mutableListOf(buildJsonObject {
            put("businessId", "XAIS12345678902"); put("typeOfBusiness", "self-employment"); put("tradingName", "Live Shop")
        })
        // The account has no tax year set, yet the test expects its businesses and obligations to
        // load straight away.
        val account = AccountSettings(name = "Tom Live", nino = nino)
        startup.addAccount(account)
        selectAndGrant(startup, appModel, account)
        appModel.tabTitlesFlow.waitFor { "Live Shop" in it }
        assertEquals(2, appModel.finalObligationsFlow.next().obligations.size)
        assertEquals(4, appModel.ieObligationsFlow.next().obligations.single().obligationDetails.size)
    }

    @Test
    fun selectingAnAccountLoadsItsDataAndTheTabsFollowASwitch() = runBlocking(Dispatchers.Main) {
        val (startup, appModel) = testModeStart("fay")
        // createTestUser returns the new account's settings; the non-null assertion fails the test
        // if creation gave null.
        val both = startup.createTestUser(listOf("mtd-income-tax", "mtd-vat"))!!
        // Businesses are seeded before selection so the first business load already includes
        // Corner Shop.
        server.hmrc.businesses[both.nino] = mutableListOf(buildJsonObject {
            put("businessId", "XAIS12345678901"); put("typeOfBusiness", "self-employment"); put("tradingName", "Corner Shop")
        })
        selectAndGrant(startup, appModel, both)
        // Tab order is Home, then each business's trading name, then Income Tax and VAT; Test
        // Settings appears in these test-mode starts.
        appModel.tabTitlesFlow.waitFor { it == listOf("Home", "Corner Shop", "Income Tax", "VAT", "Test Settings") }
        val quarters = appModel.ieObligationsFlow.next().obligations.single().obligationDetails
        assertEquals(4, quarters.size)
        // All four quarters must be open and must fall in the account's active tax year.
        assertTrue(quarters.all { it.open && it.taxYear == both.active_tax_year })
        // No calculations were seeded for this user, so the list arrives empty rather than null.
        assertEquals(emptyList(), appModel.taxCalculationsFlow.next().calculations)
        val vat = appModel.vatObligationsFlow.next().obligations
        assertEquals(4, vat.size)
        assertTrue(vat.all { it.open && it.periodKey.isNotBlank() }, "$vat")

        // Switching to a VAT-only user drops the business and income tax tabs.
        val vatOnly = startup.createTestUser(listOf("mtd-vat"))!!
        selectAndGrant(startup, appModel, vatOnly)
        appModel.tabTitlesFlow.waitFor { it == listOf("Home", "VAT") }
        assertEquals("2020-01-01", startup.vatCustomerInfoFlow.next().customerDetails.effectiveRegistrationDate)
        Unit
    }

    @Test
    fun deletingTheActiveAccountRemovesItsFolderAndTokensAndClearsIt() = runBlocking(Dispatchers.Main) {
        val (startup, appModel) = testModeStart("gus")
        val user = startup.createTestUser(listOf("mtd-income-tax"))!!
        selectAndGrant(startup, appModel, user)
        val folder = startup.settingsManager.getAccountSettingsFolder(user.name)
        // Waits until the refresh token has been saved, so the delete has tokens to remove.
        withTimeout(10.seconds) { while (!folder.resolve("AccountSettings.json").readText().contains("encRefreshToken")) delay(50) }

        // Right after deleteAccount returns, the folder, the account listing and the active
        // account name are already gone. The active account, HMRC access and tabs are then cleared
        // in the background, so the test waits for those.
        startup.deleteAccount(user.name)
        assertFalse(folder.exists())
        assertTrue(startup.settingsManager.availableAccountsFlow.value.none { it.name == user.name })
        assertEquals("", startup.appSettingsFlow.value.active_account_name)
        startup.activeAccountFlow.waitFor { it == null }
        startup.hmrcAccessFlow.waitFor { it == null }
        appModel.tabTitlesFlow.waitFor { it == listOf("Home") }
        Unit
    }

    @Test
    fun choosingATaxYearSavesItAndReloadsThatYearsData() = runBlocking(Dispatchers.Main) {
        val (startup, appModel) = testModeStart("hal")
        val user = startup.createTestUser(listOf("mtd-income-tax"))!!
        // A 2025-26 calculation is seeded before selection; the initial list is empty, so 2025-26
        // is not the year loaded first.
        server.hmrc.calculations[user.nino] = mutableMapOf("2025-26" to mutableListOf(buildJsonObject {
            put("calculationId", "f2fb30e5-4ab6-4a29-b3c1-c7264259ff1c"); put("calculationType", "inYear")
            put("calculationTimestamp", "2025-12-01T10:00:00.000Z"); put("calculationOutcome", "PROCESSED")
        }))
        selectAndGrant(startup, appModel, user)
        assertEquals(emptyList(), appModel.taxCalculationsFlow.next().calculations)

        // Choosing 2025-26 updates taxYearFlow, reloads calculations for that year and saves the
        // year into AccountSettings.json.
        appModel.setActiveTaxYear("2025-26")
        appModel.taxYearFlow.waitFor { it == "2025-26" }
        val calculations = appModel.taxCalculationsFlow.waitFor { it?.calculations?.isNotEmpty() == true }!!.calculations
        assertEquals("f2fb30e5-4ab6-4a29-b3c1-c7264259ff1c", calculations.single().calculationId)
        val file = startup.settingsManager.getAccountSettingsFolder(user.name).resolve("AccountSettings.json")
        // Polls for the quoted year string, because the account file is saved in the background.
        withTimeout(10.seconds) { while (!file.readText().contains("\"2025-26\"")) delay(50) }
    }
}

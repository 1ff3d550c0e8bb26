package uk.co.norviria.pcitsabridge.model

import java.awt.GraphicsEnvironment
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.URLDecoder
import java.util.TimeZone
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.koin.core.Koin
import uk.co.norviria.pcitsabridge.StandInFixture.waitFor
import uk.co.norviria.pcitsabridge.StandInFixture
import uk.co.norviria.pcitsabridge.data.IndividualItsaStatus
import uk.co.norviria.pcitsabridge.ui.CreateBusinessDetailsInput

/**
 * Create a sandbox test business, delete the sandbox test data, amend the ITSA status
 * and validate the fraud-prevention headers, through the Koin-built models against the stand-in;
 * then the header values the app builds from this machine.
 */
class TestSupportJobsTest {
    private val server = StandInFixture.server
    private val started = mutableListOf<StartupModel>()

    @AfterTest
    fun stop() = started.forEach { it.shutdown() }


    /** A signed-in test-mode start with a new Income Tax test user, [before] run on its NINO, then selected and granted. */
    private suspend fun itsaAccount(user: String, before: (String) -> Unit = {}): Triple<Koin, AppModel, String> {
        val koin = StandInFixture.testModeStart(user)
        val startup = koin.get<StartupModel>().also { started += it }
        val appModel = koin.get<AppModel>()
        val account = startup.createTestUser(listOf("mtd-income-tax"))!!
        before(account.nino)
        StandInFixture.selectAndGrant(startup, appModel, account)
        // The test-support actions are used only after the "Test Settings" tab appears.
        appModel.tabTitlesFlow.waitFor { "Test Settings" in it }
        return Triple(koin, appModel, account.nino)
    }

    /**
     * firstMtdTaxYear takes the model's current tax year. Only the trading name differs between
     * tests.
     */
    private fun business(appModel: AppModel, tradingName: String) = CreateBusinessDetailsInput(
        typeOfBusiness = "self-employment", tradingName = tradingName, firstMtdTaxYear = appModel.taxYearFlow.value,
        accountingType = "ACCRUALS", businessAddressLineOne = "1 Quay Street", businessAddressPostcode = "TF3 4ER",
        businessAddressCountryCode = "GB", quarterlyPeriodType = "calendar",
    )

    @Test
    fun aTestBusinessCreatedInTheTestSettingsTabBecomesABusinessTab() = runBlocking(Dispatchers.Main) {
        val (_, appModel, nino) = itsaAccount("testsupport-new")
        appModel.createTestBusiness(business(appModel, "Kite Repairs"))
        appModel.tabTitlesFlow.waitFor { "Kite Repairs" in it }
        // The server must hold exactly one business for the NINO.
        val held = server.hmrc.businesses.getValue(nino).single()
        assertEquals("ACCRUALS", held["accountingType"]?.jsonPrimitive?.content)
    }

    @Test
    fun aTestBusinessWithoutATradingNameIsRefusedAndTheFailureShows() = runBlocking(Dispatchers.Main) {
        val (_, appModel, nino) = itsaAccount("testsupport-noname")
        appModel.createTestBusiness(business(appModel, ""))
        withTimeout(10.seconds) {
            // The alert must name both the failure and the tradingName field. It is polled every
            // 50 ms for up to 10 seconds.
            while (appModel.alertMessages.none { it.message.contains("Failed to create test business") && it.message.contains("tradingName") }) delay(50)
        }
        assertTrue(server.hmrc.businesses[nino].isNullOrEmpty())
    }

    @Test
    fun deletingTheTestDataDropsTheBusinessesAndSubmissions() = runBlocking(Dispatchers.Main) {
        val (_, appModel, nino) = itsaAccount("testsupport-delete") { nino ->
            server.hmrc.businesses[nino] = mutableListOf(buildJsonObject {
                put("businessId", "XAIS12345678901"); put("typeOfBusiness", "self-employment"); put("tradingName", "Old Mill")
            })
            // The submission key uses a fixed year, and deletion must drop it all the same.
            server.hmrc.cumulativeSubmissions[nino] = mutableMapOf("XAIS12345678901/2025-26" to JsonObject(emptyMap()))
        }
        // The seeded business must show as a tab before the delete, or its removal would prove
        // nothing.
        appModel.tabTitlesFlow.waitFor { "Old Mill" in it }
        appModel.deleteTestData()
        appModel.tabTitlesFlow.waitFor { "Old Mill" !in it }
        assertTrue(server.hmrc.businesses[nino].isNullOrEmpty() && server.hmrc.cumulativeSubmissions[nino] == null)
    }

    @Test
    fun anAmendedItsaStatusShowsInTheStatusDialog() = runBlocking<Unit>(Dispatchers.Main) {
        val (_, appModel, nino) = itsaAccount("testsupport-itsa")
        val taxYear = appModel.taxYearFlow.value
        val detail = IndividualItsaStatus.StatusDetail("2025-05-01T10:00:00.000Z", "MTD Mandated", "Rollover", 12000.0)
        appModel.startupModel.amendItsaTestStatus(nino, taxYear, IndividualItsaStatus(listOf(IndividualItsaStatus.ItsaStatusElement(taxYear, listOf(detail)))))
        // The wait ends only when that year's details equal exactly the amended list.
        appModel.startupModel.individualItsaStatusFlow.waitFor { result ->
            result?.getOrNull()?.itsaStatuses?.firstOrNull { it.taxYear == taxYear }?.detailList == listOf(detail)
        }
    }

    @Test
    fun fraudPreventionFeedbackPerApiIsShownAndTheHeadersCarryTheLocalTimezone() = runBlocking(Dispatchers.Main) {
        val zone = TimeZone.getDefault()
        // The default time zone is JVM-wide, so the finally block puts the old one back.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"))
        try {
            val (_, appModel, nino) = itsaAccount("testsupport-fph")
            appModel.getFraudPreventionHeaderResults()
            // The wait is for results from 9 APIs.
            val results = appModel.fpHeaderResultsFlow.waitFor { it.size == 9 }
            val info = appModel.startupModel.hmrcService.systemInfoModel
            // These are the headers this machine leaves blank, for example the screens header on a
            // headless machine.
            val blank = mapOf("gov-client-screens" to info.clientScreens, "gov-client-mac-addresses" to info.macAddresses,
                "gov-client-local-ips" to info.localIPs).filterValues { it.isBlank() }.keys
            // Of the individual-details API's feedback, only the request whose path holds this
            // NINO is checked.
            val request = Json.parseToJsonElement(results.getValue("self-assessment-individual-details-mtd")).jsonObject
                .getValue("requests").jsonArray.map { it.jsonObject }.first { nino in it.getValue("path").jsonPrimitive.content }
            // Exactly the blank headers must be flagged, no more and no fewer.
            assertEquals(blank, request.getValue("headers").jsonArray.map { it.jsonObject.getValue("header").jsonPrimitive.content }.toSet())

            val sent = server.hmrc.testSupport.received.last { nino in it.path }.headers
            // Asia/Kolkata is 5 hours 30 minutes ahead of UTC.
            assertEquals("UTC+05:30", sent["gov-client-timezone"])
            // The user-agent header is a set of "key=value" pairs joined by "&", each value
            // URL-decoded.
            val agent = sent.getValue("gov-client-user-agent").split("&").associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), Charsets.UTF_8) }
            assertEquals(info.osVersion, agent["os-version"])
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun localIpsAndScreensAreThoseOfThisMachine() {
        val info = SystemInfoModel()
        // These are all the non-loopback addresses of this machine's interfaces.
        val own = NetworkInterface.networkInterfaces().toList().flatMap { it.inetAddresses().toList() }.filterNot { it.isLoopbackAddress }
        // localIPs is a comma-separated list of URL-encoded addresses; empty items are skipped.
        val ips = info.localIPs.split(",").filter { it.isNotEmpty() }.map { InetAddress.getByName(URLDecoder.decode(it, Charsets.UTF_8)) }
        // Each reported address must belong to this machine and be either IPv4 or link-local.
        assertTrue(ips.all { ip -> own.any { it.address.contentEquals(ip.address) } && (ip is Inet4Address || ip.isLinkLocalAddress) }, info.localIPs)
        val ge = GraphicsEnvironment.getLocalGraphicsEnvironment()
        // A headless machine must report no screens.
        assertEquals(if (ge.isHeadlessInstance) 0 else ge.screenDevices.size, info.screens.size)
        info.screens.forEach { assertTrue(Regex("width=\\d+&height=\\d+&scaling-factor=[0-9.]+&colour-depth=\\d+").matches(it), it) }
    }
}

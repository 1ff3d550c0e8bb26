/*
 * Drives the app's VAT jobs from end to end. Each test builds a test-mode Koin graph, creates a
 * VAT test user on the shared in-memory HMRC server, seeds that server where needed, then calls
 * AppModel and waits on the flows it updates. vatAccount runs first in every test: it yields the
 * Koin graph, AppModel and VRN the test needs, and it records each StartupModel so stop can shut
 * it down. filed builds the stored return body that two tests place under a period key before the
 * account is selected.
 */
package uk.co.norviria.pcitsabridge.model

import SelbeVan.AccountSettings
import SelbeVan.FilePair
import java.io.File
import java.nio.file.Files
import java.time.LocalDate
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.koin.core.Koin
import uk.co.norviria.pcitsabridge.StandInFixture.waitFor
import uk.co.norviria.pcitsabridge.StandInFixture
import uk.co.norviria.pcitsabridge.StandInFixture.next
import uk.co.norviria.pcitsabridge.data.SourceDataModel
import uk.co.norviria.pcitsabridge.data.VatObligations
import uk.co.norviria.pcitsabridge.data.VatReturn
import uk.co.norviria.pcitsabridge.settings.SettingsManager
import uk.co.norviria.pcitsabridge.ui.onVatReturnSubmitted

/**
 * The payments shown, submit a VAT return from a workbook, view a filed
 * return, and view a penalty's financial details, through the Koin-built models against the stand-in.
 */
class VatJobsTest {
    /**
     * One HMRC server serves every test, and each test keys its seeded data by the new VRN that
     * vatAccount creates.
     */
    private val server = StandInFixture.server
    /**
     * Each StartupModel that vatAccount creates is kept here so stop can shut it down after the
     * test.
     */
    private val started = mutableListOf<StartupModel>()
    /**
     * Holds the workbook that the submission test writes, and is deleted after each test.
     */
    private val dir = Files.createTempDirectory("vat-jobs").toFile()

    @AfterTest
    fun stop() {
        started.forEach { it.shutdown() }
        dir.deleteRecursively()
    }


    /** A signed-in test-mode start with a new VAT test user, [before] run on it, then selected and granted. */
    private suspend fun vatAccount(user: String, before: (AccountSettings) -> Unit = {}): Triple<Koin, AppModel, String> {
        val koin = StandInFixture.testModeStart(user)
        val startup = koin.get<StartupModel>().also { started += it }
        val appModel = koin.get<AppModel>()
        // Asking only for mtd-vat gives the user a VRN; the !! fails the test if no user comes
        // back.
        val account = startup.createTestUser(listOf("mtd-vat"))!!
        // Runs before selectAndGrant, so any seeded returns or payments are already on the server
        // when the account is selected.
        before(account)
        StandInFixture.selectAndGrant(startup, appModel, account)
        return Triple(koin, appModel, account.vrn)
    }

    /** What the stand-in holds for a return filed on [received] for the quarter ending [end]. */
    private fun filed(end: LocalDate, received: LocalDate) = buildJsonObject {
        // Builds the period key the way the server's obligations do: two-digit year, then A, then
        // the quarter. An end of 2026-03-31 gives 26A1, since (3 + 2) / 3 = 1.
        put("periodKey", "%02dA%d".format(end.year % 100, (end.monthValue + 2) / 3))
        // Box 3 equals box 1 plus box 2, and netVatDue is 1000 − 250.5 = 749.5, the figure the
        // later tests assert.
        put("vatDueSales", 1000.0); put("vatDueAcquisitions", 0.0); put("totalVatDue", 1000.0)
        put("vatReclaimedCurrPeriod", 250.5); put("netVatDue", 749.5); put("totalValueSalesExVAT", 5000.0)
        put("totalValuePurchasesExVAT", 1200.0); put("totalValueGoodsSuppliedExVAT", 0.0); put("totalAcquisitionsExVAT", 0.0)
        put("finalised", true); put("received", received.toString())
    }

    @Test
    fun aReturnFromTheWorkbookIsSentAndAnotherForTheSamePeriodIsRefused() = runBlocking(Dispatchers.Main) {
        val (koin, appModel, vrn) = vatAccount("una")
        // Takes the latest-ending quarter among the first obligations emitted.
        val quarter = appModel.vatObligationsFlow.next().obligations.maxBy { it.end }
        val file = File(dir, "vat.xlsx")
        XSSFWorkbook().use { wb ->
            val sheet = wb.createSheet("VAT")
            // Each name is bound to column B of row i; dates are written as date cells and amounts
            // as numbers.
            listOf("VAT_PERIOD_START" to quarter.start, "VAT_PERIOD_END" to quarter.end, "VAT_BOX1" to 1200.0,
                "VAT_BOX4" to 200.25, "VAT_BOX6" to 6000.0, "VAT_BOX7" to 1000.0).forEachIndexed { i, (name, value) ->
                val cell = sheet.createRow(i).createCell(1)
                if (value is Double) cell.setCellValue(value) else cell.setCellValue(LocalDate.parse(value.toString()))
                // createRow counts from zero but Excel references count from one, so i = 0 is
                // named VAT!$B$1.
                wb.createName().apply { nameName = name; refersToFormula = "VAT!\$B\$${i + 1}" }
            }
            file.outputStream().use { wb.write(it) }
        }
        koin.get<SettingsManager>().setDataSource(listOf(FilePair(file.path)))
        val data = koin.get<SourceDataModel>()
        // Retries every 100 ms until the workbook set as the data source yields a return, and
        // fails after 20 s; the loop discards that result, so it is fetched again below.
        withTimeout(20.seconds) { while (data.createVatReturn(quarter).isFailure) delay(100) }
        val vatReturn = data.createVatReturn(quarter).getOrThrow() as VatReturn

        onVatReturnSubmitted(appModel, vrn, vatReturn)
        // The server's Receipt-ID is a UUID string, hence 36 characters.
        val receipt = (appModel.submissionProgress.waitFor { it is SubmissionProgress.Success } as SubmissionProgress.Success).resultId
        assertEquals(36, receipt.length, receipt)
        withTimeout(10.seconds) { while (koin.get<StartupModel>().logFlow.value.none { it.text.contains("receipt ID: $receipt") }) delay(50) }
        // The stored net figure is 1200 − 200.25 = 999.75, taken from the workbook's boxes.
        assertEquals(999.75, server.hmrc.vatReturns.getValue(vrn).getValue(quarter.periodKey)["netVatDue"].toString().toDouble())
        // The server marks a quarter fulfilled once it holds a return for that key, so the
        // refreshed obligations must show it.
        appModel.vatObligationsFlow.waitFor { obs -> obs?.obligations?.any { it.periodKey == quarter.periodKey && it.fulfilled } == true }

        // Sending the same return again hits the server's putIfAbsent, which answers 403
        // DUPLICATE_SUBMISSION; that code must reach the alerts.
        onVatReturnSubmitted(appModel, vrn, vatReturn)
        appModel.submissionProgress.waitFor { it is SubmissionProgress.Failure }
        withTimeout(10.seconds) { while (appModel.alertMessages.none { it.message.contains("DUPLICATE_SUBMISSION") }) delay(50) }
    }

    @Test
    fun thePaymentsReceivedInTheRangeShowOldestFirst() = runBlocking(Dispatchers.Main) {
        val today = LocalDate.now()
        val (_, appModel, _) = vatAccount("xan") { account ->
            server.hmrc.vatPayments[account.vrn] = listOf(10L to 120.5, 100L to 80.0, 400L to 99.0).map { (days, amount) ->
                buildJsonObject { put("amount", amount); put("received", today.minusDays(days).toString()) }
            }.toMutableList()
        }
        val payments = appModel.vatPaymentsFlow.next().payments
        // The server holds payments 10, 100 and 400 days old, newest first. Only the two inside
        // the range the app asks for are expected, oldest first.
        assertEquals(listOf(80.0 to today.minusDays(100).toString(), 120.5 to today.minusDays(10).toString()), payments.map { it.amount to it.received })
    }

    @Test
    fun aFulfilledObligationShowsTheFiledReturn() = runBlocking(Dispatchers.Main) {
        // Gives the last day of the previous calendar quarter. On 2026-05-14, (5 − 1) % 3 = 1, so
        // 2026-05-01 less one month less one day is 2026-03-31.
        val end = LocalDate.now().withDayOfMonth(1).minusMonths((LocalDate.now().monthValue - 1L) % 3).minusDays(1)
        // The return is received five days after the quarter ends, before its due date (the 7th,
        // two months on), so it draws no late submission penalty.
        val (_, appModel, vrn) = vatAccount("vic") { server.hmrc.vatReturns[it.vrn] = mutableMapOf("%02dA%d".format(end.year % 100, (end.monthValue + 2) / 3) to filed(end, end.plusDays(5))) }
        // single fails unless exactly one obligation is fulfilled.
        val ob: VatObligations.VatObligation = appModel.vatObligationsFlow.next().obligations.single { it.fulfilled }

        appModel.getVatReturn(vrn, ob)
        val shown = appModel.vatReturnFlow.next()
        assertEquals(ob.periodKey, shown.periodKey)
        assertEquals(749.5, shown.netVatDue)
        assertEquals(250.5, shown.vatReclaimedCurrPeriod)
    }

    @Test
    fun aLateReturnsPenaltyShowsItsFinancialDetailsUntilClosed() = runBlocking(Dispatchers.Main) {
        // This end falls one quarter earlier than in the previous test. On 2026-05-14 it is
        // 2025-12-31, with 2026-02-07 as the due date.
        val end = LocalDate.now().withDayOfMonth(1).minusMonths((LocalDate.now().monthValue - 1L) % 3 + 3).minusDays(1)
        // The return is received three months after the quarter ends, past its due date, which
        // draws the £200 late submission penalty.
        val (_, appModel, vrn) = vatAccount("wyn") { server.hmrc.vatReturns[it.vrn] = mutableMapOf("%02dA%d".format(end.year % 100, (end.monthValue + 2) / 3) to filed(end, end.plusMonths(3))) }
        val penalties = appModel.vatPenaltiesFlow.next()
        assertEquals(200.0, penalties.lateSubmissionPenalty!!.details.single().chargeAmount)
        assertEquals(749.5, appModel.vatLiabilitiesFlow.next().liabilities.single().outstandingAmount)
        // VAT still owed more than 15 days past the due date also draws a late payment penalty of
        // 2% of 749.5: round(1499.0) / 100 = 14.99.
        val detail = penalties.latePaymentPenalty!!.details.single()

        appModel.getVatPenaltyFinancialDetails(vrn, detail)
        val details = appModel.vatFinancialDetailFlow.next()
        assertEquals(14.99, details.totalisations?.totalBalance)
        // The charge's one line item covers the return's quarter, so its start must match the
        // penalty's billing-from date.
        assertEquals(detail.principalChargeBillingFrom, details.documentDetails!!.single().lineItemDetails!!.single().periodFromDate)
        appModel.clearVatFinancialDetails()
        // Clearing must set the flow back to null.
        assertEquals(null, appModel.vatFinancialDetailFlow.value)
    }
}

package uk.co.norviria.pcitsabridge.model

import SelbeVan.AccountSettings
import SelbeVan.FilePair
import java.io.File
import java.nio.file.Files
import java.util.UUID
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.koin.core.Koin
import uk.co.norviria.pcitsabridge.StandInFixture.eventually
import uk.co.norviria.pcitsabridge.StandInFixture.waitFor
import uk.co.norviria.pcitsabridge.StandInFixture
import uk.co.norviria.pcitsabridge.StandInFixture.next
import uk.co.norviria.pcitsabridge.data.SourceDataModel
import uk.co.norviria.pcitsabridge.data.TaxCalculations
import uk.co.norviria.pcitsabridge.settings.SettingsManager
import uk.co.norviria.util.PeriodUtil

/**
 * ITSA status, tax calculations (trigger, view, declare), HMRC Assist, tax liability
 * adjustments and final obligations, through the Koin-built models against the stand-in.
 */
class IncomeTaxJobsTest {
    private val server = StandInFixture.server
    /**
     * Filled by itsaAccount and by the blank-NINO test, so stop can shut every started model down.
     */
    private val started = mutableListOf<StartupModel>()
    /**
     * Holds the workbook that the adjustments test writes; stop deletes it with everything inside.
     */
    private val dir = Files.createTempDirectory("income-tax-jobs").toFile()

    @AfterTest
    fun stop() {
        started.forEach { it.shutdown() }
        dir.deleteRecursively()
    }


    /**
     * A signed-in test-mode start with a new Income Tax test user holding a self-employment "Acme"
     * (with [turnover] and [costs] for the current tax year when given), selected and granted.
     */
    private suspend fun itsaAccount(user: String, turnover: Double? = null, costs: Double = 0.0): Triple<Koin, AppModel, ActiveAccount> {
        // The user name gets an "individual-" prefix before the test-mode start is made.
        val koin = StandInFixture.testModeStart("individual-$user")
        val startup = koin.get<StartupModel>().also { started += it }
        val appModel = koin.get<AppModel>()
        val account = startup.createTestUser(listOf("mtd-income-tax"))!!
        // The business id seeded here is also the prefix of the submission key on the next line.
        server.hmrc.businesses[account.nino] = mutableListOf(buildJsonObject { put("typeOfBusiness", "self-employment"); put("businessId", "XAIS00000000001"); put("tradingName", "Acme") })
        // Figures are keyed "businessId/taxYear", for example "XAIS00000000001/2025-26". They are
        // seeded only when a turnover is given, with costs as costOfGoods and a fixed 100.0 of tax
        // taken off.
        if (turnover != null) server.hmrc.cumulativeSubmissions[account.nino] = mutableMapOf("XAIS00000000001/${account.active_tax_year}" to buildJsonObject {
            putJsonObject("periodIncome") { put("turnover", turnover); put("taxTakenOffTradingIncome", 100.0) }
            putJsonObject("periodExpenses") { put("costOfGoods", costs) }
        })
        // The server is seeded before the account is selected and granted, so what the model loads
        // after the grant includes the business and figures.
        StandInFixture.selectAndGrant(startup, appModel, account)
        // The test returns the ActiveAccount emitted after the grant, because its nino and taxYear
        // are what the model methods are called with.
        return Triple(koin, appModel, appModel.activeAccountFlow.next())
    }

    /** Creates a calculation of [type] from the Income Tax tab and answers its new row. */
    private suspend fun AppModel.trigger(ac: ActiveAccount, type: String): TaxCalculations.Calculation {
        // The current list is taken first so the wait can spot a longer one. The new row is taken
        // to be the last one in that list.
        val before = taxCalculationsFlow.next().calculations
        triggerTaxCalculation(ac, type)
        return taxCalculationsFlow.waitFor { it != null && it.calculations.size > before.size }!!.calculations.last()
    }

    /**
     * Polls until any alert message contains the text.
     */
    private suspend fun AppModel.waitForAlert(text: String) = eventually { alertMessages.any { it.message.contains(text) } }

    @Test
    fun theItsaStatusShowsTheStatusHeldForEachTaxYear() = runBlocking(Dispatchers.Main) {
        val (_, appModel, ac) = itsaAccount("ida")
        server.hmrc.itsaStatuses[ac.nino] = mutableMapOf(ac.taxYear to listOf(buildJsonObject { put("submittedOn", "2025-05-01T10:00:00.000Z"); put("status", "MTD Mandated") }))

        appModel.getIndividualItsaStatus(ac.nino)
        // The wait needs a result that already holds the seeded "MTD Mandated" status, because an
        // earlier result with no such status may still be held in the flow.
        val statuses = appModel.startupModel.individualItsaStatusFlow.waitFor { r -> r?.getOrNull()?.statusList?.any { it.detailList.any { d -> d.status == "MTD Mandated" } } == true }!!.getOrThrow()
        assertEquals(ac.taxYear, statuses.statusList.first().taxYear)
        assertTrue(statuses.statusList.drop(1).all { it.detailList.single().status == "MTD Voluntary" })
    }

    @Test
    fun aTriggeredCalculationIsListedAndShowsTheIncomeAllowancesTaxAndNicsOfTheFiguresHeld() = runBlocking(Dispatchers.Main) {
        val (_, appModel, ac) = itsaAccount("jon", turnover = 60000.0, costs = 10000.0)
        val row = appModel.trigger(ac, "in-year")
        assertEquals("in-year", row.calculationType)
        // The list is fetched again so the row can be read with its liability amount.
        appModel.getTaxCalculations(ac.nino, ac.taxYear)
        assertEquals(9631.8, appModel.taxCalculationsFlow.next().calculations.single { it.calculationId == row.calculationId }.liabilityAmount)

        appModel.getTaxIndividualCalculation(ac, row)
        val calc = appModel.taxIndividualCalculationFlow.next()
        assertEquals(50000, calc.calculation.incomeSummaryTotals?.totalSelfEmploymentProfit)
        assertEquals(12570, calc.calculation.allowancesAndDeductions?.personalAllowance)
        val tax = calc.calculation.taxCalculation!!
        assertEquals(37430, tax.incomeTax?.totalTaxableIncome)
        assertEquals(7486.0, tax.incomeTax?.incomeTaxCharged)
        assertEquals(2245.8, tax.nics?.class4Nics?.totalAmount)
        assertEquals(9631.8, tax.totalIncomeTaxAndNicsDue)
        // Clearing the selection resets the calculation flow to null straight away, with no wait.
        appModel.clearSelectedTaxCalculation()
        assertNull(appModel.taxIndividualCalculationFlow.value)
    }

    @Test
    fun anIntentToFinaliseCalculationIsDeclaredOnceAndMeetsTheFinalObligation() = runBlocking(Dispatchers.Main) {
        val (_, appModel, current) = itsaAccount("kay")
        // Since 5 April is the last day of a UK tax year, a date built from the current year's
        // first four digits falls in the year before. For example, 2025-04-05 falls in the year
        // ending that day.
        val lastYear = PeriodUtil.taxYear("${current.taxYear.take(4)}-04-05")
        appModel.setActiveTaxYear(lastYear)
        // The calculation is triggered only after the active account reports the earlier year.
        val ac = appModel.activeAccountFlow.waitFor { it?.taxYear == lastYear }!!
        val row = appModel.trigger(ac, "intent-to-finalise")

        appModel.confirmTaxDeclaration(ac, row.calculationId, "final-declaration")
        val done = appModel.submissionProgress.waitFor { it is SubmissionProgress.Success } as SubmissionProgress.Success
        // 36 characters is the length of a UUID in its usual text form; the id itself is passed as
        // the failure message.
        assertEquals(36, done.resultId.length, done.resultId)
        eventually { appModel.startupModel.logFlow.value.any { it.text.contains("Success confirming final-declaration tax declaration") } }
        // The obligation is read straight from hmrcService, not from a flow, to confirm the
        // declaration marked it fulfilled.
        val obligation = appModel.hmrcService.getFinalDeclarationObligations(ac.nino).getOrThrow().obligations.single { it.taxYear == lastYear }
        assertTrue(obligation.fulfilled)

        // Declaring the same calculation a second time must fail and show the rule error.
        appModel.confirmTaxDeclaration(ac, row.calculationId, "final-declaration")
        appModel.submissionProgress.waitFor { it is SubmissionProgress.Failure }
        appModel.waitForAlert("RULE_FINAL_DECLARATION_RECEIVED")
    }

    @Test
    fun hmrcAssistTellsOfABusinessWithoutFiguresAndClosingAcknowledgesIt() = runBlocking(Dispatchers.Main) {
        // Nothing is seeded for this user's business, so HMRC Assist reports that it has no
        // figures.
        val (_, appModel, ac) = itsaAccount("lou")
        val row = appModel.trigger(ac, "in-year")

        appModel.getHmrcAssistMessages(ac, row)
        val (calc, assist) = appModel.hmrcAssistFlow.next()
        assertEquals(row, calc)
        assertEquals("No figures for Acme", assist.messages!!.single().title)
        appModel.acknowledgeHMRCAssistMessage(ac, assist)
        // Acknowledging clears the flow at once; the server records the report id later, which is
        // why eventually is used.
        assertNull(appModel.hmrcAssistFlow.value)
        eventually { server.hmrc.individual.acknowledged(assist.reportId) }
    }

    @Test
    fun adjustmentsFromTheWorkbookAreSubmittedAndDeleted() = runBlocking(Dispatchers.Main) {
        val (koin, appModel, ac) = itsaAccount("max")
        val file = File(dir, "tla.xlsx")
        XSSFWorkbook().use { wb ->
            val sheet = wb.createSheet("mtd_data")
            // Column 0 holds the labels and column 1 the values. The heading row's null value
            // matches neither branch below, so that row gets no value cell.
            listOf("NI Number" to ac.nino, "Tax liability adjustments" to null, "Income tax" to 250.5, "Class 4" to 40.0).forEachIndexed { i, (label, value) ->
                val row = sheet.createRow(i)
                row.createCell(0).setCellValue(label)
                when (value) { is String -> row.createCell(1).setCellValue(value); is Double -> row.createCell(1).setCellValue(value) }
            }
            file.outputStream().use { wb.write(it) }
        }
        koin.get<SettingsManager>().setDataSource(listOf(FilePair(file.path)))
        val data = koin.get<SourceDataModel>()
        // The data source loads in the background, so this retries every 100 ms, for up to 20
        // seconds, until adjustments can be built from the workbook.
        withTimeout(20.seconds) { while (data.createTaxLiabilityAdjustments().isFailure) delay(100) }

        appModel.postTaxLiabilityAdjustments(ac.taxYear, data.createTaxLiabilityAdjustments().getOrThrow())
        // The wait is on the held copy showing 250.5 as the income tax, the value the workbook row
        // supplied.
        val held = appModel.taxLiabilityAdjustmentsFlow.waitFor { it?.carryBackLossesDecrease?.incomeTax == 250.5 }!!
        assertEquals(40.0, held.carryBackLossesDecrease?.class4)
        assertTrue(held.submittedOn.isNotBlank())

        appModel.deleteTaxLiabilityAdjustments(ac.nino, ac.taxYear)
        eventually { server.hmrc.taxLiabilityAdjustments[ac.nino].isNullOrEmpty() }
        // waitFor returns the value that matched, which here is null.
        assertNull(appModel.taxLiabilityAdjustmentsFlow.waitFor { it == null })
    }

    @Test
    fun theFinalObligationOfTheTaxYearShowsDueOn31January() = runBlocking(Dispatchers.Main) {
        val (_, appModel, ac) = itsaAccount("ned")
        // A fresh user has a single final obligation.
        val obligation = appModel.finalObligationsFlow.next().obligations.single()
        // The due date is 31 January two calendar years after the tax year starts, for example
        // 2027-01-31 for 2025-26.
        assertEquals("${ac.taxYear.take(4).toInt() + 2}-01-31", obligation.dueDate)
        assertEquals(ac.taxYear, obligation.taxYear)
        assertTrue(!obligation.fulfilled)
    }

    @Test
    fun anUnknownCalculationAndADeclarationOfAnInYearCalculationFailVisibly() = runBlocking(Dispatchers.Main) {
        val (_, appModel, ac) = itsaAccount("oli")
        // A random calculation id that the server does not know.
        appModel.getTaxIndividualCalculation(ac, TaxCalculations.Calculation(calculationId = UUID.randomUUID().toString()))
        appModel.waitForAlert("MATCHING_RESOURCE_NOT_FOUND")
        assertNull(appModel.taxIndividualCalculationFlow.value)

        val row = appModel.trigger(ac, "in-year")
        appModel.confirmTaxDeclaration(ac, row.calculationId, "final-declaration")
        appModel.submissionProgress.waitFor { it is SubmissionProgress.Failure }
        appModel.waitForAlert("RULE_CALCULATION_TYPE_INVALID")
    }

    @Test
    fun aBlankNinoPostsItsWarningAndCallsNothing() = runBlocking(Dispatchers.Main) {
        // The model comes with no signed-in user or granted account, since the blank NINO must
        // stop both calls before any request.
        val appModel = StandInFixture.appModel().also { started += it.startupModel }
        val ac = ActiveAccount(AccountSettings(name = "No NINO", nino = ""), null)
        appModel.getTaxIndividualCalculation(ac, TaxCalculations.Calculation(calculationId = "c1"))
        appModel.confirmTaxDeclaration(ac, "c1", "final-declaration")
        appModel.waitForAlert("No NINO, cannot getTaxIndividualCalculation.")
        appModel.waitForAlert("No NINO, cannot confirmTaxDeclaration.")
        // UserWait left in place shows the declaration never started.
        assertTrue(appModel.submissionProgress.value is SubmissionProgress.UserWait)
        assertNull(appModel.taxIndividualCalculationFlow.value)
    }
}

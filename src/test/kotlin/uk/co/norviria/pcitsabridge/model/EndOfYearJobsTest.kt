/*
 * Drives the end-of-year model calls end to end, each test with its own test-mode Koin start and
 * test user. Each test also has businesses and period figures seeded straight into the fixture
 * server's HMRC state, plus a workbook holding the year's figures. SourceDataModel turns sheet
 * rows into request data and AppModel sends it, then publishes the server's answers through flows.
 * The tests wait on those flows with waitFor, eventually and next. Every started model is recorded
 * so the teardown can shut it down and remove the temporary folder.
 */
package uk.co.norviria.pcitsabridge.model

import SelbeVan.FilePair
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import uk.co.norviria.pcitsabridge.StandInFixture.eventually
import uk.co.norviria.pcitsabridge.StandInFixture.waitFor
import uk.co.norviria.pcitsabridge.StandInFixture
import uk.co.norviria.pcitsabridge.StandInFixture.next
import uk.co.norviria.pcitsabridge.data.AAAProcessData
import uk.co.norviria.pcitsabridge.data.BusinessSummary
import uk.co.norviria.pcitsabridge.data.PeriodsOfAccount
import uk.co.norviria.pcitsabridge.data.SourceDataModel
import uk.co.norviria.pcitsabridge.settings.SettingsManager

/**
 * Annual allowances and adjustments, business details of the year, adjustable
 * summaries and their adjustments, losses and claims, through the Koin-built models on a workbook
 * against the stand-in.
 */
class EndOfYearJobsTest {
    /**
     * The shared fixture server. Tests reach into its hmrc state both to seed data and to remove
     * it.
     */
    private val server = StandInFixture.server
    /**
     * Every StartupModel this test instance starts, so stop can shut all of them down.
     */
    private val started = mutableListOf<StartupModel>()
    private val dir = Files.createTempDirectory("end-of-year-jobs").toFile()

    @AfterTest
    fun stop() {
        started.forEach { it.shutdown() }
        dir.deleteRecursively()
    }


    /**
     * What endOfYear set up, handed to the tests. se and ukp are the summaries the app read back
     * for the self-employment and UK property businesses.
     */
    private class Year(val app: AppModel, val data: SourceDataModel, val nino: String, val taxYear: String, val se: BusinessSummary, val ukp: BusinessSummary)

    /**
     * A test-mode Income Tax account holding self-employment "Acme" (accounts to 31 December) and a
     * UK property, each with the year's period figures, selected, granted and given a workbook.
     */
    private suspend fun endOfYear(user: String): Year {
        /**
         * Each test passes its own user name, so each start gets a distinct name.
         */
        val koin = StandInFixture.testModeStart("endofyear-$user")
        val startup = koin.get<StartupModel>().also { started += it }
        val app = koin.get<AppModel>()
        /**
         * The !! fails the test at once if no Income Tax test user is made.
         */
        val account = startup.createTestUser(listOf("mtd-income-tax"))!!
        val year = account.active_tax_year
        /**
         * The businesses are placed directly in the server rather than created through the app.
         * These ids are the ones the cumulative submissions below are keyed by, as
         * businessId/taxYear.
         */
        server.hmrc.businesses[account.nino] = mutableListOf(
            buildJsonObject { put("typeOfBusiness", "self-employment"); put("businessId", "XAIS00000000001"); put("tradingName", "Acme"); put("firstAccountingPeriodEndDate", "2026-12-31") },
            buildJsonObject { put("typeOfBusiness", "uk-property"); put("businessId", "XPIS00000000002") })
        server.hmrc.cumulativeSubmissions[account.nino] = mutableMapOf(
            "XAIS00000000001/$year" to buildJsonObject {
                // Self-employment income totals 9000 + 1000 = 10000 against 2500 expenses. The
                // trigger test expects these as totalIncome 10000 and netProfit 7500.
                putJsonObject("periodIncome") { put("turnover", 9000.0); put("other", 1000.0) }
                putJsonObject("periodExpenses") { put("costOfGoods", 2500.0) }
            },
            "XPIS00000000002/$year" to buildJsonObject {
                // UK property income of 6000 less repairs of 400 gives the netProfit of 5600 that
                // the zero-adjustments test expects.
                putJsonObject("ukProperty") { putJsonObject("income") { put("periodAmount", 6000.0) }; putJsonObject("expenses") { put("repairsAndMaintenance", 400.0) } }
            })
        StandInFixture.selectAndGrant(startup, app, account)
        val file = File(dir, "$user.xlsx")
        XSSFWorkbook().use { wb ->
            fun sheet(name: String, vararg rows: Pair<String, Any?>) = wb.createSheet(name).let { s ->
                rows.forEachIndexed { i, (label, value) ->
                    val row = s.createRow(i)
                    row.createCell(0).setCellValue(label)
                    // Only Double, Boolean and String values are written; any other type leaves
                    // column B empty.
                    when (value) { is Double -> row.createCell(1).setCellValue(value); is Boolean -> row.createCell(1).setCellValue(value); is String -> row.createCell(1).setCellValue(value) }
                }
            }
            // The self-employment sheet. 750 is the annual investment allowance read back later
            // and 320 the brought forward losses. Turnover 150 and Cost of goods -100 are the
            // adjustments that raise totalIncome to 10150 and netProfit to 7750.
            sheet("mtd_se", "NI Number" to account.nino, "Type of business" to "self-employment", "Trading name" to "Acme",
                "Annual summary" to null, "Annual investment allowance" to 750.0,
                "Losses and claims" to null, "Brought forward losses" to 320.0,
                "Business source adjustable summary" to null, "Turnover" to 150.0, "Cost of goods" to -100.0)
            // The UK property sheet has no trading name. Its allowance of 250 is read back by the
            // allowances test.
            sheet("mtd_ukp", "Type of business" to "uk-property", "Annual summary" to null, "Non resident landlord" to false, "Annual investment allowance" to 250.0)
            file.outputStream().use { wb.write(it) }
        }
        /**
         * Makes the written file the data source. The eventually below retries until figures can
         * actually be built from it.
         */
        koin.get<SettingsManager>().setDataSource(listOf(FilePair(file.path)))
        val data = koin.get<SourceDataModel>()
        /**
         * Both seeded businesses must reach the app before the summaries are split by type.
         */
        val summaries = app.businessSummariesFlow.waitFor { it?.size == 2 }!!
        val se = summaries.single { it.typeOfBusiness == "self-employment" }
        /**
         * Retries until the allowances build from the workbook, so every test starts with the
         * sheets loaded.
         */
        eventually { data.createSEAnnualAllowAndAdjust(AAAProcessData(se, year)).isSuccess }
        return Year(app, data, account.nino, year, se, summaries.single { it.typeOfBusiness == "uk-property" })
    }

    @Test
    fun annualAllowancesFromTheWorkbookAreSentShownAndDeleted() = runBlocking(Dispatchers.Main) {
        val y = endOfYear("aaa")
        val se = AAAProcessData(y.se, y.taxYear)
        // getOrThrow fails the test if the sheet rows cannot be built into the request.
        y.app.putSEAnnualAllowAndAdjust(y.nino, se, y.data.createSEAnnualAllowAndAdjust(se).getOrThrow())
        // A Success progress with a non-blank result id shows the put was accepted.
        assertTrue((y.app.submissionProgress.waitFor { it is SubmissionProgress.Success } as SubmissionProgress.Success).resultId.isNotBlank())
        // The read-back carries the 750 from the self-employment sheet.
        y.app.seAAAFlow.waitFor { it?.allowances?.getDoubleOrNull("annualInvestmentAllowance") == 750.0 }

        val ukp = AAAProcessData(y.ukp, y.taxYear)
        y.app.putUKPAnnualAllowAndAdjust(y.nino, ukp, y.data.createUKPAnnualAllowAndAdjust(ukp).getOrThrow())
        y.app.ukpAAAFlow.waitFor { it?.allowances?.getDoubleOrNull("annualInvestmentAllowance") == 250.0 }

        // Delete, then the read finds none.
        y.app.deleteAnnualAllowAndAdjust(y.nino, y.se.businessId, y.taxYear)
        // deleteAnnualAllowAndAdjust takes only a business id, so the same call serves both
        // business types; each type's own flow is watched for null.
        y.app.seAAAFlow.waitFor { it == null }
        y.app.deleteAnnualAllowAndAdjust(y.nino, y.ukp.businessId, y.taxYear)
        y.app.ukpAAAFlow.waitFor { it == null }
        // Makes the runBlocking lambda, and so the test method, return Unit rather than the last
        // waitFor's value.
        Unit
    }

    @Test
    fun accountingTypePeriodsOfAccountAndTheLateAccountingDateRuleAreSentAndShown() = runBlocking(Dispatchers.Main) {
        val y = endOfYear("details")
        // A self-employment tab is selected by its trading name.
        y.app.selectTab("Acme")
        // The seeded business starts as cash accounting, eligible for the late accounting date
        // rule and with no periods of account.
        y.app.selectedBusinessDetailExtendedFlow.waitFor { it.accountingType == "CASH" && it.lateAcDateRule?.eligible == true && it.periodsOfAccount == null }
        y.app.setAccountingType(y.se.businessId, "ACCRUALS")
        y.app.selectedBusinessDetailExtendedFlow.waitFor { it.accountingType == "ACCRUALS" }
        // For a tax year such as "2026-27" this gives "2026", so the single period runs 2026-04-06
        // to 2026-12-31.
        val start = y.taxYear.take(4)
        val periods = listOf(PeriodsOfAccount.PeriodOfAccountDate("$start-04-06", "$start-12-31"))
        y.app.setPeriodsOfAccount(y.se.businessId, PeriodsOfAccount("", true, periods))
        assertEquals(periods, y.app.selectedBusinessDetailExtendedFlow.waitFor { it.periodsOfAccount != null }.periodsOfAccount!!.periodsOfAccountDates)
        y.app.setLateAcDateRuleAction(y.se.businessId, "disapply")
        // Disapplying the rule records the election against the current tax year.
        assertEquals(y.taxYear, y.app.selectedBusinessDetailExtendedFlow.waitFor { it.lateAcDateRule?.disapply == true }.lateAcDateRule!!.taxYearOfElection)
        y.app.setLateAcDateRuleAction(y.se.businessId, "withdraw")
        // Withdrawing sets disapply back to false.
        y.app.selectedBusinessDetailExtendedFlow.waitFor { it.lateAcDateRule?.disapply == false }
        Unit
    }

    /** Triggers a summary of [business] as the BSAS card does and answers its calculation id. */
    private suspend fun Year.trigger(business: BusinessSummary): String {
        app.postTriggerAdjustableSummary(AAAProcessData(business, taxYear))
        // Waits until the BSAS list holds this business. The single() calls fail the test if it
        // shows more than one summary.
        return app.bsasFlow.waitFor { bs -> bs?.businessSources?.any { it.businessId == business.businessId } == true }!!
            .businessSources.single { it.businessId == business.businessId }.summaries.single().calculationId
    }

    @Test
    fun aTriggeredSummaryTotalsThePeriodFigures() = runBlocking(Dispatchers.Main) {
        val y = endOfYear("trigger")
        val calculationId = y.trigger(y.se)
        y.app.getSEBSAdjustableSummary(calculationId)
        val summary = y.app.seBSASProcessDataFlow.next().seBSAdjustableSummary.adjustableSummaryCalculation!!
        // 10000 is turnover 9000 plus other income 1000. netProfit 7500 is that less the 2500 cost
        // of goods.
        assertEquals(10000.0, summary.getDoubleOrNull("totalIncome"))
        assertEquals(7500.0, summary.getDoubleOrNull("netProfit"))
    }

    @Test
    fun sheetAdjustmentsChangeTheAdjustedSummaryAndDeclaringZeroSendsNone() = runBlocking(Dispatchers.Main) {
        val y = endOfYear("adjust")
        y.app.getSEBSAdjustableSummary(y.trigger(y.se))
        val pd = y.app.seBSASProcessDataFlow.next()
        // false builds the adjustments from the sheet's adjustment rows instead of declaring zero
        // adjustments.
        y.app.postSEBSAdjustments(pd.seBSAdjustableSummary, y.data.createSEBSAdjustments(pd, false).getOrThrow())
        // Once the adjustments are accepted, the summary list marks the calculation as adjusted.
        // Only then is the summary read again.
        y.app.bsasFlow.waitFor { bs -> bs?.businessSources?.single { it.businessId == y.se.businessId }?.summaries?.single()?.adjustedSummary == true }
        y.app.getSEBSAdjustableSummary(pd.seBSAdjustableSummary.metadata!!.calculationId)
        val adjusted = y.app.seBSASProcessDataFlow.waitFor { it?.seBSAdjustableSummary?.adjustedSummaryCalculation != null }!!.seBSAdjustableSummary
        // Turnover +150 gives 10000 + 150 = 10150. Cost of goods -100 cuts expenses from 2500 to
        // 2400, so netProfit is 10150 - 2400 = 7750.
        assertEquals(10150.0, adjusted.adjustedSummaryCalculation!!.getDoubleOrNull("totalIncome"))
        assertEquals(7750.0, adjusted.adjustedSummaryCalculation!!.getDoubleOrNull("netProfit"))

        y.app.getUKPBSAdjustableSummary(y.trigger(y.ukp))
        val ukp = y.app.ukpBSASProcessDataFlow.next()
        // true declares zero adjustments for the UK property summary.
        val zero = y.data.createUKPBSAdjustments(ukp, true).getOrThrow()
        y.app.postUKPBSAdjustments(ukp.ukpBSAdjustableSummary, zero)
        y.app.bsasFlow.waitFor { bs -> bs?.businessSources?.single { it.businessId == y.ukp.businessId }?.summaries?.single()?.adjustedSummary == true }
        y.app.getUKPBSAdjustableSummary(ukp.ukpBSAdjustableSummary.metadata!!.calculationId)
        val shown = y.app.ukpBSASProcessDataFlow.waitFor { it?.ukpBSAdjustableSummary?.adjustedSummaryCalculation != null }!!.ukpBSAdjustableSummary
        // Encodes what was sent and drops JSON nulls, so only zeroAdjustments true should remain
        // under ukProperty.
        val sent = Json.encodeToJsonElement(DataStructSerializer, zero.dataStruct).jsonObject.getValue("ukProperty").jsonObject
        assertEquals(mapOf("zeroAdjustments" to JsonPrimitive(true)), sent.filterValues { it != JsonNull })
        // With no adjustments the net profit stays at 6000 - 400 = 5600.
        assertEquals(5600.0, shown.adjustedSummaryCalculation!!.getDoubleOrNull("netProfit"))
    }

    @Test
    fun anAdjustmentWithoutASummaryIsRefused() = runBlocking(Dispatchers.Main) {
        val y = endOfYear("nosummary")
        y.app.getSEBSAdjustableSummary(y.trigger(y.se))
        val pd = y.app.seBSASProcessDataFlow.next()
        // Removes the server's end-of-year record for this user, so the adjustments have no
        // summary to apply to.
        server.hmrc.endOfYear.forget(y.nino)
        y.app.postSEBSAdjustments(pd.seBSAdjustableSummary, y.data.createSEBSAdjustments(pd, true).getOrThrow())
        // The refusal reaches the user as an alert carrying the MATCHING_RESOURCE_NOT_FOUND code.
        eventually { y.app.alertMessages.any { it.message.contains("MATCHING_RESOURCE_NOT_FOUND") } }
    }

    @Test
    fun lossesAndClaimsFromTheWorkbookAreSentAndDeleted() = runBlocking(Dispatchers.Main) {
        val y = endOfYear("losses")
        // The request is built from the losses section of the self-employment sheet.
        y.app.postLossesAndClaims(y.se, y.taxYear, y.data.createLossesAndClaims(y.se).getOrThrow())
        y.app.submissionProgress.waitFor { it is SubmissionProgress.Success }
        // 320 is the sheet's brought forward losses row.
        assertEquals(320.0, y.app.lossesAndClaimsFlow.waitFor { it != null }!!.losses?.broughtForwardLosses)
        y.app.deleteLossesAndClaims(y.nino, y.se, y.taxYear)
        y.app.lossesAndClaimsFlow.waitFor { it == null }
        // After waiting for null, also checks the flow's current value directly.
        assertNull(y.app.lossesAndClaimsFlow.value)
    }
}

/*
 * Exercises the in-year model calls against the fixture server. Each test gets its own test-mode
 * Koin start with a granted Income Tax test user and businesses created through AppModel. It then
 * writes a workbook whose mtd_ sheets hold one column per quarter. SourceDataModel reads those
 * sheets and the ui generate functions turn them into period submissions held in Compose state.
 * AppModel sends the submissions and publishes what the server then holds through flows that the
 * tests wait on. The last test calls PeriodUtil.createReturnDetails directly to check the
 * cumulative periods without a server.
 */
package uk.co.norviria.pcitsabridge.model

import SelbeVan.FilePair
import androidx.compose.runtime.mutableStateOf
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.LocalDate
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.koin.core.Koin
import uk.co.norviria.pcitsabridge.StandInFixture.eventually
import uk.co.norviria.pcitsabridge.StandInFixture.waitFor
import uk.co.norviria.pcitsabridge.StandInFixture
import uk.co.norviria.pcitsabridge.data.BusinessSummary
import uk.co.norviria.pcitsabridge.data.FPPeriodSubmission
import uk.co.norviria.pcitsabridge.data.ForeignPropertyDetail
import uk.co.norviria.pcitsabridge.data.IEReturnDetail
import uk.co.norviria.pcitsabridge.data.IEReturnProcessData
import uk.co.norviria.pcitsabridge.data.ReportingType
import uk.co.norviria.pcitsabridge.data.SEPeriodSubmission
import uk.co.norviria.pcitsabridge.data.SourceDataModel
import uk.co.norviria.pcitsabridge.data.UKPPeriodSubmission
import uk.co.norviria.pcitsabridge.data.createReturnDetails
import uk.co.norviria.pcitsabridge.settings.SettingsManager
import uk.co.norviria.pcitsabridge.ui.CreateBusinessDetailsInput
import uk.co.norviria.pcitsabridge.ui.generateFpPeriodSubmission
import uk.co.norviria.pcitsabridge.ui.generateSePeriodSubmission
import uk.co.norviria.pcitsabridge.ui.generateUkpPeriodSubmission
import uk.co.norviria.util.PeriodUtil

/**
 * Business details, the quarters choice, quarterly cumulative updates from a
 * workbook (self-employment, UK and foreign property) and foreign property details (added, used by
 * the update, edited), through the Koin-built models against the stand-in.
 */
class InYearJobsTest {
    private val server = StandInFixture.server
    private val started = mutableListOf<StartupModel>()
    private val dir = Files.createTempDirectory("in-year-jobs").toFile()

    @AfterTest
    fun stop() {
        started.forEach { it.shutdown() }
        dir.deleteRecursively()
    }

    /**
     * True once the text appears either in an alert or in a log line, since a failure may be
     * reported in either place.
     */
    private fun AppModel.said(text: String) = alertMessages.any { it.message.contains(text) } || startupModel.logFlow.value.any { it.text.contains(text) }

    /**
     * A blank name gives an input with no address fields. The detail test relies on this to send a
     * self-employment request the server refuses, and property businesses are created this way
     * too.
     */
    private fun business(type: String, name: String, taxYear: String) = CreateBusinessDetailsInput(type, name, taxYear, "CASH").let {
        if (name.isBlank()) it else it.copy(businessAddressLineOne = "1 High Street", businessAddressPostcode = "TF3 4ER", businessAddressCountryCode = "GB")
    }

    /** A signed-in, granted test-mode start with a new Income Tax test user and its businesses made as the Test Settings tab makes them. */
    private suspend fun account(user: String, vararg types: Pair<String, String>): Triple<Koin, AppModel, String> {
        val koin = StandInFixture.testModeStart("inyear-$user")
        val startup = koin.get<StartupModel>().also { started += it }
        val appModel = koin.get<AppModel>()
        val account = startup.createTestUser(listOf("mtd-income-tax"))!!
        StandInFixture.selectAndGrant(startup, appModel, account)
        // Each pair is a business type and a name, created for the tax year AppModel is showing.
        types.forEach { (type, name) -> appModel.createTestBusiness(business(type, name, appModel.taxYearFlow.value)) }
        // Waits until every requested business is listed before handing back.
        appModel.businessSummariesFlow.waitFor { it?.size == types.size }
        return Triple(koin, appModel, account.nino)
    }

    /** Writes one mtd_ sheet per business: its type, name, and per quarter column the rows given. */
    private fun workbook(koin: Koin, vararg sheets: Triple<String, String, List<Pair<String, List<Double?>>>>) {
        // The file name is fixed within the test instance's folder, so a second call overwrites
        // the first workbook.
        val file = File(dir, "in-year.xlsx")
        XSSFWorkbook().use { wb ->
            sheets.forEachIndexed { i, (type, name, rows) ->
                val sheet = wb.createSheet("mtd_$i")
                // The first four rows are the business type and the name, labelled "Property Name"
                // for foreign property and "Trading Name" otherwise. Then come a "Quarterly
                // Updates" heading with no values and the column labels Q1 and Q2.
                val lines = listOf("Type of Business" to listOf(type), (if (type == "foreign-property") "Property Name" else "Trading Name") to listOf(name),
                    "Quarterly Updates" to emptyList(), "Cumulative Period Ending" to listOf("Q1", "Q2")) + rows
                lines.forEachIndexed { r, (label, values) ->
                    val row = sheet.createRow(r)
                    row.createCell(0).setCellValue(label)
                    // Value c goes to column c + 1, after the label. A null leaves the cell empty,
                    // so that quarter has no figure for the row.
                    values.forEachIndexed { c, v -> if (v is Double) row.createCell(c + 1).setCellValue(v) else if (v != null) row.createCell(c + 1).setCellValue(v.toString()) }
                }
            }
            file.outputStream().use { wb.write(it) }
        }
        // Only points the settings at the file. Callers retry with eventually until a submission
        // can be built from it.
        koin.get<SettingsManager>().setDataSource(listOf(FilePair(file.path)))
    }

    /** Builds the UK property business's open quarter from the workbook and sends it; gives back the quarter and what HMRC then holds. */
    private suspend fun sendUkpQ1(koin: Koin, appModel: AppModel, nino: String, ukp: BusinessSummary): Pair<IEReturnDetail, UKPPeriodSubmission> {
        // Property tabs are selected by business type rather than by name.
        appModel.selectTab("uk-property")
        // Waits for a single open quarter, the first cumulative period.
        val ukQ1 = appModel.ieReturnDetailsFlow.waitFor { it.singleOrNull()?.isOpen == true }.single()
        // generateUkpPeriodSubmission fills this holder, and it stays null when no submission can
        // be built.
        val ukp1 = mutableStateOf<UKPPeriodSubmission?>(null)
        // Retries until the workbook is loaded and the UK property rows build into a submission.
        eventually { koin.get<SourceDataModel>().createUKPPeriodSubmission(IEReturnProcessData(nino, ukp, ukQ1)).isSuccess }
        generateUkpPeriodSubmission(appModel, IEReturnProcessData(nino, ukp, ukQ1), ukp1)
        appModel.putUKPPeriodSubmission(nino, ukp.businessId, ukp1.value!!)
        // The flow pairs a business id with the submission read back. Waiting on this business's
        // id skips any earlier value.
        return ukQ1 to appModel.ukpPeriodSubmissionFlow.waitFor { it?.first == ukp.businessId }!!.second
    }

    /** Builds the foreign property business's open quarter from the workbook and sends it; gives back what HMRC then holds. */
    private suspend fun sendFpQ1(appModel: AppModel, nino: String, fp: BusinessSummary): FPPeriodSubmission {
        appModel.selectTab("foreign-property")
        // There is no eventually here; both callers run this after sendUkpQ1, whose retry has
        // already waited for the workbook.
        val fpQ1 = appModel.ieReturnDetailsFlow.waitFor { it.singleOrNull()?.isOpen == true }.single()
        val fp1 = mutableStateOf<FPPeriodSubmission?>(null)
        // The generation is given the foreign property details the app holds at this point,
        // alongside the quarter.
        generateFpPeriodSubmission(appModel, IEReturnProcessData(nino, fp, fpQ1), mutableStateOf(appModel.foreignPropertyDetailsFlow.value), fp1)
        appModel.putForeignPropPeriodSubmission(nino, fp.businessId, fp1.value!!)
        return appModel.fpPeriodSubmissionFlow.waitFor { it?.first == fp.businessId }!!.second
    }

    @Test
    fun aTestBusinessIsAddedAndItsDetailShown() = runBlocking<Unit>(Dispatchers.Main) {
        val (_, appModel, nino) = account("detail", "self-employment" to "Shop")
        // For a tax year such as "2026-27" this is "2026".
        val year = appModel.taxYearFlow.value.take(4)
        appModel.selectTab("Shop")
        val detail = appModel.selectedBusinessDetailFlow.waitFor { it.tradingName == "Shop" }
        assertEquals(listOf("1 High Street"), detail.addressLines)
        assertEquals("United Kingdom", detail.country)
        // A new business's first accounting period runs from 6 April of the start year to 5 April
        // of the next, for example 2026-04-06 to 2027-04-05.
        assertEquals("$year-04-06", detail.getFirstAccountingPeriodStartDate())
        assertEquals("${year.toInt() + 1}-04-05", detail.getAccountingPeriods().single().periodEndDate)
        // With no quarter choice made, the business reports on standard quarters.
        assertEquals(ReportingType.STANDARD, detail.reportingType)

        // A self-employment input with a blank name and no address is refused by the server, and
        // the business count stays at one.
        appModel.createTestBusiness(business("self-employment", "", appModel.taxYearFlow.value))
        eventually { appModel.said("RULE_INCORRECT_OR_EMPTY_BODY_SUBMITTED") }
        assertEquals(1, server.hmrc.businesses.getValue(nino).size)
    }

    @Test
    fun theQuarterChoiceIsSentAndTheReturnsFollowIt() = runBlocking<Unit>(Dispatchers.Main) {
        val (_, appModel, _) = account("quarters", "uk-property" to "")
        val year = appModel.taxYearFlow.value.take(4)
        appModel.selectTab("uk-property")
        // For a start year of 2026, standard quarter one runs 2026-04-06 to 2026-07-05.
        val standard = appModel.ieReturnDetailsFlow.waitFor { it.singleOrNull()?.isOpen == true }.single()
        assertEquals("$year-04-06" to "$year-07-05", standard.periodStartIso to standard.periodEndIso)

        // Choosing "calendar" should move the open quarter to 2026-04-01 to 2026-06-30. It should
        // also move the obligations to the ends of June, September, December and the next March.
        appModel.setActiveQuarterChoice(appModel.businessSummariesFlow.value!!.single().businessId, "calendar")
        assertEquals(ReportingType.CALENDAR, appModel.selectedBusinessDetailFlow.waitFor { it.quarterlyTypeChoice != null }.reportingType)
        val calendar = appModel.ieReturnDetailsFlow.waitFor { it.singleOrNull()?.periodEndIso == "$year-06-30" }.single()
        assertEquals("$year-04-01", calendar.periodStartIso)
        // The obligations can update after the return details do, so the test waits for the
        // calendar end date to appear there as well.
        val obligations = appModel.ieObligationsFlow.waitFor { ob -> ob?.obligations?.any { it.obligationDetails.first().periodEndDate == "$year-06-30" } == true }!!
        assertEquals(listOf("$year-06-30", "$year-09-30", "$year-12-31", "${year.toInt() + 1}-03-31"), obligations.obligations.single().obligationDetails.map { it.periodEndDate })
    }

    @Test
    fun aSelfEmploymentUpdateFromTheSheetMeetsItsObligationAndMissingRowsAreReported() = runBlocking<Unit>(Dispatchers.Main) {
        val (koin, appModel, nino) = account("se", "self-employment" to "Shop")
        appModel.selectTab("Shop")
        val summary = appModel.businessSummariesFlow.value!!.single()
        val q1 = appModel.ieReturnDetailsFlow.waitFor { it.singleOrNull()?.isOpen == true }.single()
        // The Q1 column holds turnover 1000 and cost of goods 300. The Q2 column holds turnover
        // 2500 and has no cost of goods cell.
        workbook(koin, Triple("self-employment", "Shop", listOf("Turnover" to listOf(1000.0, 2500.0), "Cost of Goods" to listOf(300.0, null))))
        eventually { koin.get<SourceDataModel>().createSePeriodSubmission(IEReturnProcessData(nino, summary, q1)).isSuccess }

        val submission = mutableStateOf<SEPeriodSubmission?>(null)
        generateSePeriodSubmission(appModel, IEReturnProcessData(nino, summary, q1), submission)
        val sent = submission.value!!
        // The submission covers the quarter's dates exactly and takes its figures from the Q1
        // column.
        assertEquals(q1.periodStartIso to q1.periodEndIso, sent.fromDate to sent.toDate)
        assertEquals(1000.0, sent.periodIncome!!.getDoubleValue("turnover"))
        assertEquals(300.0, sent.periodExpenses!!.getDoubleValue("costOfGoods"))
        appModel.putSEPeriodSubmission(nino, summary.businessId, sent)
        appModel.submissionProgress.waitFor { it is SubmissionProgress.Success }

        // After the put, the fulfilled quarter stays in the list and quarter 2 opens, so two
        // entries are expected.
        val (met, q2) = appModel.ieReturnDetailsFlow.waitFor { it.size == 2 }
        assertTrue(met.isFulfilled && q2.isOpen && q2.quarter == 2)
        assertEquals(1000.0, appModel.sePeriodSubmissionFlow.waitFor { summary.businessId in it }.getValue(summary.businessId).periodIncome!!.getDoubleValue("turnover"))
        // Reads the obligations from the server directly: the first two details should now be
        // fulfilled and open.
        val details = appModel.getIncomeAndExpendObligations(nino, "STATEFUL").getOrThrow().obligations.single().obligationDetails
        assertEquals(listOf("fulfilled", "open"), details.take(2).map { it.status })

        // Q2 has no expenses cell, so generation leaves the holder null and reports that an
        // expenses value is needed.
        generateSePeriodSubmission(appModel, IEReturnProcessData(nino, summary, q2), submission)
        assertNull(submission.value)
        eventually { appModel.said("At least one expenses value must be present") }
    }

    @Test
    fun foreignPropertiesAreManagedAndPropertyUpdatesFromTheSheetSentAndReadBack() = runBlocking<Unit>(Dispatchers.Main) {
        val (koin, appModel, nino) = account("prop", "uk-property" to "", "foreign-property" to "")
        val taxYear = appModel.taxYearFlow.value
        // false sorts before true, so the UK property business comes first and the foreign one
        // second.
        val (ukp, fp) = appModel.businessSummariesFlow.value!!.sortedBy { it.typeOfBusiness != "uk-property" }
        // Adds a property by name and country code, and the app then shows code ESP as "Spain".
        appModel.updateForeignPropertyDetails(nino, fp.businessId, taxYear, ForeignPropertyDetail(propertyName = "Villa", countryCode = "ESP"))
        val added = appModel.foreignPropertyDetailsFlow.waitFor { it.isNotEmpty() }.single()
        assertEquals("Spain", added.country)
        // In Q1 the UK property has income 1200 and repairs 150, and foreign property "Villa" has
        // rent 900 and premises running costs 80.
        workbook(koin, Triple("uk-property", "", listOf("Period Amount" to listOf(1200.0), "Repairs And Maintenance" to listOf(150.0))),
            Triple("foreign-property", "Villa", listOf("Rent Amount" to listOf(900.0), "Premises Running Costs" to listOf(80.0))))

        val (ukQ1, readUkp) = sendUkpQ1(koin, appModel, nino, ukp)
        assertEquals(ukQ1.periodEndIso, readUkp.toDate)
        assertEquals(1200.0, readUkp.income!!.getDoubleValue("periodAmount"))

        val readFp = sendFpQ1(appModel, nino, fp)
        assertEquals(80.0, readFp.foreignPropertyList.single().expenses!!.getDoubleValue("premisesRunningCosts"))
        // With both quarterly updates sent, the first quarter shows as fulfilled.
        appModel.ieReturnDetailsFlow.waitFor { it.firstOrNull()?.isFulfilled == true }

        // An end date in the tax year's start year, for example 2026-09-30.
        val end = "${taxYear.take(4)}-09-30"
        // Edits by copying the added property, so its propertyId is kept and the existing entry
        // changes rather than a new one being added.
        appModel.updateForeignPropertyDetails(nino, fp.businessId, taxYear, added.copy(endDate = end, endReason = "disposal"))
        val edited = appModel.foreignPropertyDetailsFlow.waitFor { it.singleOrNull()?.endDate == end }.single()
        assertEquals(added.propertyId to "disposal", edited.propertyId to edited.endReason)
    }

    @Test
    fun consolidatedPropertyExpensesAreSentWithoutTheItemisedOnes() = runBlocking<Unit>(Dispatchers.Main) {
        val (koin, appModel, nino) = account("consolidated", "uk-property" to "", "foreign-property" to "")
        val (ukp, fp) = appModel.businessSummariesFlow.value!!.sortedBy { it.typeOfBusiness != "uk-property" }
        appModel.updateForeignPropertyDetails(nino, fp.businessId, appModel.taxYearFlow.value, ForeignPropertyDetail(propertyName = "Villa", countryCode = "ESP"))
        appModel.foreignPropertyDetailsFlow.waitFor { it.isNotEmpty() }
        // Both consolidated and itemised expenses are given for each business.
        val expenses = listOf("Consolidated Expenses" to listOf(100.0), "Repairs And Maintenance" to listOf(150.0))
        workbook(koin, Triple("uk-property", "", listOf("Period Amount" to listOf(1200.0)) + expenses),
            Triple("foreign-property", "Villa", listOf("Rent Amount" to listOf(900.0)) + expenses))

        val readUkp = sendUkpQ1(koin, appModel, nino, ukp).second.expenses!!
        // Only the consolidated 100 is held and the itemised repairs of 150 are not, for both
        // property types.
        assertEquals(100.0 to null, readUkp.getDoubleOrNull("consolidatedExpenses") to readUkp.getDoubleOrNull("repairsAndMaintenance"))

        val readFp = sendFpQ1(appModel, nino, fp).foreignPropertyList.single().expenses!!
        assertEquals(100.0 to null, readFp.getDoubleOrNull("consolidatedExpenses") to readFp.getDoubleOrNull("repairsAndMaintenance"))
    }

    @Test
    fun cumulativeReturnsRunFromTheYearStartToEachQuarterEnd() {
        // Given the date 2026-10-05, the quarter ending that day is Fulfilled and the next, ending
        // 2027-01-05, is Open. Both start at 2026-04-06 because the periods are cumulative from
        // the year start.
        val standard = PeriodUtil.createReturnDetails("2026-27", ReportingType.STANDARD, null, LocalDate(2026, 10, 5), true)
        assertEquals(listOf("Fulfilled", "Open"), standard.map { it.status })
        assertEquals(listOf("2026-04-06" to "2026-10-05", "2026-04-06" to "2027-01-05"), standard.map { it.periodStartIso to it.periodEndIso })
        // Calendar quarter one runs 2026-04-01 to 2026-06-30 and is due by 2026-08-07.
        val calendar = PeriodUtil.createReturnDetails("2026-27", ReportingType.CALENDAR, ReportingType.CALENDAR, null, true).single()
        assertEquals(Triple("2026-04-01", "2026-06-30", "2026-08-07"), Triple(calendar.periodStartIso, calendar.periodEndIso, calendar.dueByIso))
        // Given the date 2027-01-31, the single calendar return is quarter 4.
        assertEquals(4, PeriodUtil.createReturnDetails("2026-27", ReportingType.CALENDAR, null, LocalDate(2027, 1, 31), true).single().quarter)
    }
}

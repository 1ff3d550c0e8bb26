package uk.co.norviria.pcitsabridge.data

import SelbeVan.FilePair
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.jasypt.encryption.pbe.StandardPBEStringEncryptor
import uk.co.norviria.auth.Encryptor
import uk.co.norviria.pcitsabridge.model.DataStructSerializer
import uk.co.norviria.pcitsabridge.model.SourceDataMapping
import uk.co.norviria.pcitsabridge.settings.SettingsManager

/** The data files a user selects are read into the figures a submission is built from. */
class SourceDataModelTest {
    private val dir = Files.createTempDirectory("sdm").toFile()
    /**
     * Built by hand from the mapping object, a fresh SettingsManager and an Encryptor wrapping a
     * jasypt PBE encryptor with a fixed password.
     */
    private val model = SourceDataModel(
        SourceDataMapping,
        SettingsManager(),
        Encryptor(StandardPBEStringEncryptor().apply { setPassword("test") })
    )
    /**
     * The obligation every VAT test asks for: its dates decide which workbook or CSV period
     * matches, and its period key is copied into the return.
     */
    private val quarter = VatObligations.VatObligation("2025-01-01", "2025-03-31", "2025-05-07", "O", "25A1")

    @AfterTest
    fun cleanUp() {
        dir.deleteRecursively()
    }

    /**
     * Writes vat.xlsx with one named range per pair. Pair i goes in column B of row i, and its
     * name refers to VAT!$B$(i+1), because POI rows count from 0 and A1 references count from 1.
     * For example, the third pair lands in row index 2 and is named at $B$3. Doubles are stored as
     * numbers and anything else is parsed as an ISO date. more can add sheets or names before the
     * file is written, and each call overwrites the same file.
     */
    private fun workbook(vararg named: Pair<String, Any>, more: (XSSFWorkbook) -> Unit = {}): File {
        val file = File(dir, "vat.xlsx")
        XSSFWorkbook().use { wb ->
            val sheet = wb.createSheet("VAT")
            named.forEachIndexed { i, (name, value) ->
                val cell = sheet.createRow(i).createCell(1)
                when (value) {
                    is Double -> cell.setCellValue(value)
                    else -> cell.setCellValue(java.time.LocalDate.parse(value.toString()))
                }
                wb.createName().apply { nameName = name; refersToFormula = "VAT!\$B\$${i + 1}" }
            }
            more(wb)
            file.outputStream().use { wb.write(it) }
        }
        return file
    }

    /**
     * Parses a single business summary from listOfBusinesses JSON; single() throws unless exactly
     * one business is present.
     */
    private fun seBusiness(name: String) = BusinessList(DataStructSerializer.deserialize(
        """{"listOfBusinesses":[{"typeOfBusiness":"self-employment","businessId":"XBIS1","tradingName":"$name"}]}""", "listOfBusinesses"
    )).businessSummaries.single()

    /**
     * Quarter 1, running from 2025-04-06 to 2025-07-05, which is the period every self-employment
     * test asks for.
     */
    private val seQ1 = IEReturnDetail("Standard", 1, "2025-04-06", "2025-07-05", "2025-08-07", "Open", true)

    @Test
    fun workbookNamedRangesGiveTheVatReturnWithBoxes3And5Computed() = runBlocking {
        val file = workbook(
            "VAT_PERIOD_START" to "2025-01-01", "VAT_PERIOD_END" to "2025-03-31",
            "VAT_BOX1" to 1000.0, "VAT_BOX2" to 50.0, "VAT_BOX4" to 300.0,
            "VAT_BOX6" to 5000.75, "VAT_BOX7" to 1500.0
        )
        // The FilePair is given an empty second value, the password field, because the file is not
        // protected.
        assertTrue(model.loadDataSource(listOf(FilePair(file.path, ""))).isSuccess)

        // Worked figures: total VAT due is box 1 plus box 2, 1000 + 50 = 1050. Net VAT due is that
        // minus box 4, 1050 - 300 = 750. Box 6 of 5000.75 is expected back as 5000.0, with the
        // pence dropped. No name supplies acquisitions, and that field comes back as 0.0.
        val vatReturn = model.createVatReturn(quarter).getOrThrow() as VatReturn
        assertEquals("25A1", vatReturn.periodKey)
        assertEquals(1050.0, vatReturn.totalVatDue)
        assertEquals(750.0, vatReturn.netVatDue)
        assertEquals(5000.0, vatReturn.totalValueSalesExVAT)
        assertEquals(0.0, vatReturn.totalAcquisitionsExVAT)
    }

    @Test
    fun aLaterWorkbookKeepsTheVatNamesOfAnEarlierOne() = runBlocking {
        val vat = workbook(
            "VAT_PERIOD_START" to "2025-01-01", "VAT_PERIOD_END" to "2025-03-31",
            "VAT_BOX1" to 10.0, "VAT_BOX4" to 1.0, "VAT_BOX6" to 100.0, "VAT_BOX7" to 10.0
        )
        // A second workbook with only an mtd_x sheet and no names. Loading it after the VAT
        // workbook must not wipe the VAT names already read.
        val other = File(dir, "other.xlsx").also { f -> XSSFWorkbook().use { wb -> wb.createSheet("mtd_x"); f.outputStream().use { wb.write(it) } } }
        model.loadDataSource(listOf(FilePair(vat.path, ""), FilePair(other.path, ""))).getOrThrow()

        // Box 1 of 10 minus box 4 of 1, with no box 2, gives a net of 9.
        assertEquals(9.0, (model.createVatReturn(quarter).getOrThrow() as VatReturn).netVatDue)
    }

    @Test
    fun workbookWithoutTheObligationsPeriodIsRefused() = runBlocking {
        val file = workbook(
            "VAT_PERIOD_START" to "2024-10-01", "VAT_PERIOD_END" to "2024-12-31",
            "VAT_BOX1" to 1.0, "VAT_BOX4" to 1.0, "VAT_BOX6" to 1.0, "VAT_BOX7" to 1.0
        )
        model.loadDataSource(listOf(FilePair(file.path, ""))).getOrThrow()

        // The workbook covers 2024-10-01 to 2024-12-31, while the obligation runs from 2025-01-01
        // to 2025-03-31, so no period matches.
        val failure = model.createVatReturn(quarter).exceptionOrNull()
        assertTrue(failure?.message.orEmpty().contains("No matching VAT data found"), "$failure")
    }

    @Test
    fun csvQuarterlyUpdatesGiveTheSelfEmploymentSubmissionForTheQuarter() = runBlocking {
        val csv = File(dir, "se.csv")
        // Two cumulative periods follow the Quarterly updates row, and only the Q1 block may be
        // used for seQ1, so Q2's 9999 is ignored. The quoted "1,500.50" is a single CSV field with
        // a thousands comma and is read as 1500.5.
        csv.writeText(
            """
            Type of business,self-employment
            Trading name,Acme Plumbing
            Quarterly updates
            Cumulative period ending,Q1
            Turnover,"1,500.50"
            Cost of goods,300
            Cumulative period ending,Q2
            Turnover,9999
            """.trimIndent()
        )
        model.loadDataSource(listOf(FilePair(csv.path, ""))).getOrThrow()

        val submission = model.createSePeriodSubmission(IEReturnProcessData("AA123456A", seBusiness("Acme Plumbing"), seQ1)).getOrThrow()

        assertEquals(1500.5, submission.periodIncome?.getDoubleValue("turnover"))
        assertEquals(300.0, submission.periodExpenses?.getDoubleValue("costOfGoods"))
        // toDate is taken from seQ1's end date.
        assertEquals("2025-07-05", submission.toDate)
    }

    @Test
    fun csvVatReturnsSectionForTheObligationsPeriodGivesTheReturn() = runBlocking {
        val csv = File(dir, "vat.csv")
        // The VAT returns section holds two periods and only the second matches the obligation;
        // box 2 appears only in that second period.
        csv.writeText(
            """
            VAT returns
            Period start date,2024-10-01
            Period end date,2024-12-31
            Box 1 VAT due on sales,1
            Box 4 VAT reclaimed on purchases,1
            Box 6 Total value of sales,1
            Box 7 Total value of purchases,1
            Period start date,2025-01-01
            Period end date,2025-03-31
            Box 1 VAT due on sales,"1,000.00"
            Box 2 VAT due on acquisitions NI,50
            Box 4 VAT reclaimed on purchases,300
            Box 6 Total value of sales,5000
            Box 7 Total value of purchases,1500
            """.trimIndent()
        )
        model.loadDataSource(listOf(FilePair(csv.path, ""))).getOrThrow()

        val vatReturn = model.createVatReturn(quarter).getOrThrow() as VatReturn
        assertEquals(1050.0, vatReturn.totalVatDue)
        assertEquals(750.0, vatReturn.netVatDue)
        assertEquals(5000.0, vatReturn.totalValueSalesExVAT)
        // sourceMap records where each figure came from as file name and cell. Box 1 of the second
        // period is on the tenth line of the file and its value is the second field, which gives
        // vat.csv!$B$10.
        assertEquals("vat.csv!\$B\$10", vatReturn.sourceMap["vatDueSales"]?.second)
    }

    @Test
    fun emptyCellsGapsAndDeletedNamesLeaveTheRestOfTheWorkbookRead() = runBlocking {
        val file = workbook(
            "VAT_PERIOD_START" to "2025-01-01", "VAT_PERIOD_END" to "2025-03-31",
            "VAT_BOX1" to 1000.005, "VAT_BOX4" to 300.0, "VAT_BOX6" to 5000.0, "VAT_BOX7" to 1500.0
        ) { wb ->
            wb.createName().apply { nameName = "VAT_BOX2"; refersToFormula = "VAT!\$B\$30" }
            // VAT_BOX2 points at an empty row 30 and VAT_BOX8 at a deleted reference; neither may
            // stop the rest of the workbook from loading.
            wb.createName().apply { nameName = "VAT_BOX8"; refersToFormula = "VAT!#REF!" }
            // An mtd_se sheet with labels in column A and values in column C, leaving column B
            // empty. Its labels are capitalised differently from the CSV tests, and the Quarterly
            // Updates row has no value cell.
            val sheet = wb.createSheet("mtd_se")
            listOf("Type of Business" to "self-employment", "Trading Name" to "Acme", "Quarterly Updates" to null,
                "Cumulative Period Ending" to "Q1", "Turnover" to 1500.5, "Cost of goods" to 300.0).forEachIndexed { r, (label, value) ->
                val row = sheet.createRow(r).apply { createCell(0).setCellValue(label) }
                if (value is Double) row.createCell(2).setCellValue(value) else if (value != null) row.createCell(2).setCellValue(value.toString())
            }
        }
        model.loadDataSource(listOf(FilePair(file.path, ""))).getOrThrow()

        // Box 1 of 1000.005, with box 2 empty, is expected back as 1000.01, so the figure is
        // rounded to two places.
        assertEquals(1000.01, (model.createVatReturn(quarter).getOrThrow() as VatReturn).totalVatDue)
        val submission = model.createSePeriodSubmission(IEReturnProcessData("AA123456A", seBusiness("Acme"), seQ1)).getOrThrow()
        assertEquals(1500.5, submission.periodIncome?.getDoubleValue("turnover"))
    }

    @Test
    fun aNamedBusinessGetsItsOwnFiguresWhenALongerNameWasLoadedFirst() = runBlocking {
        // Acme Plumbing is loaded first with 9999 and Acme second with 1500. Asking for Acme must
        // give 1500, so the lookup must not take the first trading name that merely begins with
        // Acme.
        val files = listOf("Acme Plumbing" to 9999, "Acme" to 1500).mapIndexed { i, (name, turnover) ->
            File(dir, "se$i.csv").apply {
                // The NI Number row carries no value here.
                writeText("NI Number\nType of business,self-employment\nTrading name,$name\nQuarterly updates\nCumulative period ending,Q1\nTurnover,$turnover\nCost of goods,1")
            }
        }
        model.loadDataSource(files.map { FilePair(it.path, "") }).getOrThrow()

        val submission = model.createSePeriodSubmission(IEReturnProcessData("AA123456A", seBusiness("Acme"), seQ1)).getOrThrow()
        assertEquals(1500.0, submission.periodIncome?.getDoubleValue("turnover"))
    }

    @Test
    fun nothingLoadedIsReported() {
        // No loadDataSource call is made, so the model reports that nothing is loaded; this test
        // calls no suspend function and needs no runBlocking.
        val failure = model.createVatReturn(quarter).exceptionOrNull()
        assertTrue(failure?.message.orEmpty().startsWith("No source data has been loaded"), "$failure")
    }
}

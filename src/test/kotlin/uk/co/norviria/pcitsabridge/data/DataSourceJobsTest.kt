/*
 * Checks data-source loading from start to finish. Each test starts the program through
 * StandInFixture, signs in as its own user, and adds and selects an account for NINO AA123456A. It
 * then changes the selected files through SettingsManager and watches SourceDataModel and AppModel
 * react. Loading, watching and saving run in the background, so results are either polled with
 * eventually or awaited on flows that were subscribed before the step that triggers them. Every
 * StartupModel started is shut down after the test, and the temp folder is deleted.
 */
package uk.co.norviria.pcitsabridge.data

import SelbeVan.AccountSettings
import SelbeVan.FilePair
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.apache.poi.poifs.crypt.EncryptionInfo
import org.apache.poi.poifs.crypt.EncryptionMode
import org.apache.poi.poifs.filesystem.POIFSFileSystem
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.koin.core.Koin
import standin.SignInStandIn
import uk.co.norviria.auth.Encryptor
import uk.co.norviria.pcitsabridge.StandInFixture
import uk.co.norviria.pcitsabridge.StandInFixture.next
import uk.co.norviria.pcitsabridge.StandInFixture.signInThroughBrowser
import uk.co.norviria.pcitsabridge.model.AppModel
import uk.co.norviria.pcitsabridge.model.DataStructSerializer
import uk.co.norviria.pcitsabridge.model.StartupModel
import uk.co.norviria.pcitsabridge.settings.SettingsManager

/**
 * The account's data files are loaded, watched and reloaded, their errors reported,
 * and a password-protected workbook is unlocked, all through the Koin-built models.
 */
class DataSourceJobsTest {
    /**
     * Each test instance gets its own temp folder for data files, and stop deletes it.
     */
    private val dir = Files.createTempDirectory("data-sources").toFile()
    private val started = mutableListOf<StartupModel>()

    @AfterTest
    fun stop() {
        // Every start recorded by start is shut down, which stops its background jobs before the
        // next test builds a new Koin graph.
        started.forEach { it.shutdown() }
        dir.deleteRecursively()
    }

    /** A start of the program for [user], signed in, with an account of NINO AA123456A selected. */
    private suspend fun start(user: String): Koin {
        // A different user for each test gives each test its own signed-in user and account folder
        // inside the shared settings location.
        StandInFixture.server.signIn.defaultUser = SignInStandIn.SignedInUser("$user@example.com", user)
        val koin = StandInFixture.start()
        val startup = koin.get<StartupModel>().also { started += it }
        startup.signInThroughBrowser()
        startup.addAccount(AccountSettings(name = user, nino = "AA123456A"))
        // Returns only once the selection has taken effect, so the data source set next belongs to
        // this account.
        koin.get<AppModel>().apply { selectAccount(user) }.activeAccountFlow.next()
        return koin
    }

    /**
     * Polls every 100 ms and fails with a timeout after 20 seconds.
     */
    private suspend fun eventually(check: () -> Boolean) = withTimeout(20.seconds) { while (!check()) delay(100) }

    /**
     * Reads back the Q1 turnover by building a quarter-1 self-employment submission for a business
     * trading as Acme. It gives null while no matching data is loaded, so eventually can poll it
     * without throwing.
     */
    private fun SourceDataModel.q1Turnover(): Double? {
        val businesses = """{"listOfBusinesses":[{"typeOfBusiness":"self-employment","businessId":"XBIS1","tradingName":"Acme"}]}"""
        val business = BusinessList(DataStructSerializer.deserialize(businesses, "listOfBusinesses")).businessSummaries.single()
        val q1 = IEReturnDetail("Standard", 1, "2025-04-06", "2025-07-05", "2025-08-07", "Open", true)
        return createSePeriodSubmission(IEReturnProcessData("AA123456A", business, q1)).getOrNull()
            ?.periodIncome?.getDoubleValue("turnover")
    }

    /**
     * Writes a CSV in the labelled-row layout the loader reads. Turnover is passed as raw text so
     * a test can write a quoted value with a thousands comma; cost of goods is always 0.
     */
    private fun csv(name: String, nino: String, turnover: String) = File(dir, name).apply {
        writeText("NI Number,$nino\nType of business,self-employment\nTrading name,Acme\nQuarterly updates\nCumulative period ending,Q1\nTurnover,$turnover\nCost of goods,0\n")
    }

    @Test
    fun selectedFilesLoadAndReloadOnChangeAndTheirErrorsAreReported() = runBlocking(Dispatchers.Main) {
        val koin = start("gil")
        val app = koin.get<AppModel>()
        val data = koin.get<SourceDataModel>()
        // The NINO is written with spaces while the account holds AA123456A, so the check below
        // only passes if the reader ignores the spacing.
        val file = csv("gil.csv", "AA 12 34 56 A", "100")

        // Save in the data source dialog.
        koin.get<SettingsManager>().setDataSource(listOf(FilePair(file.path)))
        // Both conditions are needed: the figures must load, and the watcher must be watching the
        // file's folder, which the edit step below relies on.
        eventually { data.q1Turnover() == 100.0 && app.watcher.watchingDirectories == listOf(dir.path) }

        // An edit on disk is seen by the watcher and reloaded, and the screens are told.
        val updated = async(start = CoroutineStart.UNDISPATCHED) { data.dataSourcesUpdatedFlow.first() }
        // The updated flow was subscribed with UNDISPATCHED just above, so its first emission
        // cannot be missed. The edit turns Turnover,100 into the quoted "2,500.25", which is read
        // as 2500.25.
        file.writeText(file.readText().replace("Turnover,100", "Turnover,\"2,500.25\""))
        eventually { data.q1Turnover() == 2500.25 }
        withTimeout(10.seconds) { updated.await() }

        // Another person's file is ignored (the watched paths change once it has been read).
        val other = csv("other.csv", "BB123456B", "7")
        koin.get<SettingsManager>().setDataSource(listOf(FilePair(other.path)))
        // watcherPaths switching to the other file shows it has been read; only after that can
        // checkForAnyData be judged.
        eventually { app.watcherPaths == setOf(other.path) }
        // The other file's NINO, BB123456B, differs from the account's, so no usable data is
        // found.
        assertTrue(data.checkForAnyData().isFailure)

        // A file that is not there gives the data source error.
        koin.get<SettingsManager>().setDataSource(listOf(FilePair(File(dir, "gone.xlsx").path)))
        // next waits up to 20 seconds for a non-null error.
        val error = app.dataSourceErrorFlow.next()
        assertEquals("Missing data file", error.title)
        assertTrue(error.message.endsWith("gone.xlsx"), error.message)
        app.clearDataError()
        // Makes the runBlocking block, and so the test method, return Unit, which the test runner
        // needs.
        Unit
    }

    @Test
    fun aPasswordProtectedWorkbookAsksForItsPasswordKeepsItEncryptedAndLoads() = runBlocking(Dispatchers.Main) {
        val koin = start("ivy")
        val data = koin.get<SourceDataModel>()
        val file = File(dir, "locked.xlsx")
        // Builds an agile-encrypted xlsx: the workbook is written into the encryptor's data
        // stream, and the POI file system holding that stream is then saved to disk.
        POIFSFileSystem().use { fs ->
            val encryptor = EncryptionInfo(EncryptionMode.agile).encryptor.apply { confirmPassword("s3cret") }
            encryptor.getDataStream(fs).use { out ->
                XSSFWorkbook().use { wb ->
                    val row = wb.createSheet("mtd_data").createRow(0)
                    row.createCell(0).setCellValue("NI Number")
                    row.createCell(1).setCellValue("AA123456A")
                    // A VAT sheet carrying the VAT_BOX1 name gives the loader a figure to read
                    // once the file is decrypted.
                    wb.createSheet("VAT").createRow(0).createCell(1).setCellValue(1234.0)
                    wb.createName().apply { nameName = "VAT_BOX1"; refersToFormula = "VAT!\$B\$1" }
                    wb.write(out)
                }
            }
            file.outputStream().use { fs.writeFilesystem(it) }
        }

        // Subscribed before setDataSource so the password request, which carries the file's path,
        // is caught.
        val asked = async(start = CoroutineStart.UNDISPATCHED) { data.passwordProtectedFileFlow.first() }
        koin.get<SettingsManager>().setDataSource(listOf(FilePair(file.path)))
        assertEquals(file.path, withTimeout(20.seconds) { asked.await() })

        val loaded = async(start = CoroutineStart.UNDISPATCHED) { data.dataSourcesUpdatedFlow.first() }
        // Supplying the password triggers a reload; loaded was subscribed first so the resulting
        // update is not missed.
        data.setExcelPassword(file.path, "s3cret")
        withTimeout(20.seconds) { loaded.await() }

        // The password is kept with the data source entry in encrypted form, and the Encryptor
        // from the same Koin graph decrypts it back to the plain text.
        val kept = koin.get<SettingsManager>().dataSourcePathsFlow.value.single()
        assertNotEquals("s3cret", kept.enc_password)
        assertEquals("s3cret", koin.get<Encryptor>().decrypt(kept.enc_password))
        val saved = koin.get<SettingsManager>().getAccountSettingsFolder("ivy").resolve("AccountSettings.json").toFile()
        // The account file is written in the background, so the test waits for the encrypted value
        // to appear before checking that the plain password is absent.
        eventually { saved.readText().contains(kept.enc_password) }
        assertTrue(!saved.readText().contains("s3cret"))
    }
}

/*
 * Writes a small app data folder and zips it into another temp folder through
 * onZipAppdataToFolder, then lists the entries.
 */
package uk.co.norviria.pcitsabridge.util

import java.util.zip.ZipFile
import kotlin.io.path.createDirectory
import kotlin.io.path.createTempDirectory
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import uk.co.norviria.common.util.onZipAppdataToFolder

/** The "Developer" zip holds the app data folder's own log, text and JSON files. */
class ZipUtilTest {
    @Test
    fun developerZipHoldsTheLogTextAndJsonFilesOnly() {
        val appData = createTempDirectory("appdata")
        // The .png file must stay out of the zip.
        listOf("app.log", "notes.txt", "AppSettings.json", "logo.png").forEach { appData.resolve(it).writeText(it) }
        // This .json sits in a subfolder and is expected to stay out, so only the three top-level
        // files remain.
        appData.resolve("user").createDirectory().resolve("account.json").writeText("{}")

        val zip = onZipAppdataToFolder(appData, createTempDirectory("desktop")).getOrThrow()

        val names = ZipFile(zip.toFile()).use { file -> file.entries().toList().map { it.name } }
        assertEquals(setOf("app.log", "notes.txt", "AppSettings.json"), names.toSet())
    }
}

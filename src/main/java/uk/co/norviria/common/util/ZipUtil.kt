package uk.co.norviria.common.util

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import kotlin.io.path.listDirectoryEntries

fun onZipAppdata(appDataFolder: Path): Result<Path> {
    return try {
        // Pick the first writable desktop: OneDrive, OneDrive for Business, user home, then a root fallback
        val oneDriveDesktopPath = System.getenv("OneDrive")?.let { Paths.get(it, "Desktop") }
        val oneDriveCommercialDesktopPath = System.getenv("OneDriveCommercial")?.let { Paths.get(it, "Desktop") }
        val userDesktopPath = System.getProperty("user.home")?.let { Paths.get(it, "Desktop") }
        val fallbackDesktopPath = Paths.get(File.separator, "Desktop")

        // Checked in order, and the first existing writable folder wins; the fallback is taken
        // without a writability check, so a write failure there comes back as a failure.
        val desktopPath = when {
            oneDriveDesktopPath != null && Files.isWritable(oneDriveDesktopPath) -> oneDriveDesktopPath
            oneDriveCommercialDesktopPath != null && Files.isWritable(oneDriveCommercialDesktopPath) -> oneDriveCommercialDesktopPath
            userDesktopPath != null && Files.isWritable(userDesktopPath) -> userDesktopPath
            else -> fallbackDesktopPath
        }

        if (desktopPath != null) {
            onZipAppdataToFolder(appDataFolder, desktopPath)
        } else {
            Result.failure(IllegalStateException("No valid desktop path found"))
        }

    } catch (e: Exception) {
        // Any exception, including one from environment or property lookups, becomes a failure,
        // never a throw.
        Result.failure(e)
    }
}

/**
 * Zips the log, text and JSON files in the app data folder to a file in the specified destination folder
 * @param appDataFolder The folder containing the app's data
 * @param destinationFolder The folder where the zip file will be created
 * @return Result containing the path to the created zip file or an error
 */
fun onZipAppdataToFolder(appDataFolder: Path, destinationFolder: Path): Result<Path> {
    return try {
        // Create a timestamp for the zip filename using java.time API
        val timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"))
        val zipFileName = "app_logdata_$timestamp.zip"
        val zipFilePath = destinationFolder.resolve(zipFileName)

        // Create zip output stream
        ZipOutputStream(FileOutputStream(zipFilePath.toFile())).use { zipOut ->
            // Zip the app data folder
            zipDirectory(appDataFolder, appDataFolder, zipOut)
        }

        Result.success(zipFilePath)
    } catch (e: Exception) {
        Result.failure(e)
    }
}

/**
 * Zips the log, text and JSON files directly inside a directory into a zip output stream
 * @param rootPath The root path to use for relative paths in the zip
 * @param sourceDir The directory to zip
 * @param zipOut The zip output stream
 */
fun zipDirectory(rootPath: Path, sourceDir: Path, zipOut: ZipOutputStream) {
    // A missing folder still produces a valid empty zip.
    if (!Files.exists(sourceDir)) return

    // Get all files with the specified extensions
    val files = sourceDir.listDirectoryEntries().filter { path ->
        if (Files.isDirectory(path)) return@filter false
        // Matched anywhere in the lowercased name, so "app.log.1" and "Data.JSON" are both
        // included; subfolders are never entered.
        val fileName = path.fileName.toString().lowercase()
        listOf(".log",".txt",".json").any { extension ->
            fileName.contains(extension)
        }
    }

    files.forEach { filePath ->
        // Create a path relative to the root for the zip entry name
        val zipEntryName = rootPath.relativize(filePath).toString().replace('\\', '/')

        // Create a new zip entry
        val zipEntry = ZipEntry(zipEntryName)
        zipOut.putNextEntry(zipEntry)

        // Read the file and write to the zip entry
        FileInputStream(filePath.toFile()).use { fis ->
            fis.copyTo(zipOut)
        }

        zipOut.closeEntry()
    }
}

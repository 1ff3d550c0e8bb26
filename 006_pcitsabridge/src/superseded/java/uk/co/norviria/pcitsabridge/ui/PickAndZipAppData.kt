/*
 * Lets the user pick a directory and has the app model zip its data into it.
 */
package uk.co.norviria.pcitsabridge.ui

import io.github.vinceglb.filekit.FileKit
import io.github.vinceglb.filekit.dialogs.openDirectoryPicker
import io.github.vinceglb.filekit.absolutePath
import java.nio.file.Paths
import uk.co.norviria.pcitsabridge.model.AppModel

internal suspend fun pickAndZipAppData(appModel: AppModel) {
    val dir = FileKit.openDirectoryPicker()

    // A cancelled picker returns null, so nothing is zipped.
    if (dir != null) {
        val targetPath = Paths.get(dir.absolutePath())
        appModel.zipAppDataToFolder(targetPath)
    }
}

/*
 * Opens a picker that allows several files and returns their absolute paths, or a failure when the
 * picker returns no selection.
 */
package uk.co.norviria.pcitsabridge.model

import io.github.vinceglb.filekit.FileKit
import io.github.vinceglb.filekit.absolutePath
import io.github.vinceglb.filekit.dialogs.FileKitMode
import io.github.vinceglb.filekit.dialogs.openFilePicker

suspend fun pickDataSources() : Result<List<String>> {
    val result = FileKit.openFilePicker(
        mode = FileKitMode.Multiple()
    )
    if(result != null) {
        return Result.success(result.map {
            it.absolutePath()
        })
    } else {
        return Result.failure(Exception("No file selected"))
    }
}

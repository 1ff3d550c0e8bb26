package uk.co.norviria.pcitsabridge.ui

import java.io.File

/**
 * Something the app is asked to open outside its own windows.
 */
sealed class LaunchEvent {
    /**
     * Opens the PDF copy of a submission.
     */
    data class OpenPDFSubmission(val pdf: File) : LaunchEvent()
}

/*
 * Holds boolean display options; only showFilePath and showSheetName must be given, and the rest
 * take their declared defaults.
 */
package uk.co.norviria.pcitsabridge.ui

data class DisplayControl(
        val showFilePath: Boolean,
        val showSheetName: Boolean,
        val showCellRef: Boolean = true,
        val showAsGrey: Boolean = false,
        val showGreyed: Boolean = true,
        val compareWithPrevious: Boolean = false,
        val isPrint : Boolean = false
)

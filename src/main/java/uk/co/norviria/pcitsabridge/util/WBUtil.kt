/*
 * Reads the single cell that a workbook's defined name points to and returns its value as text in
 * a Result. It resolves the name, takes the first cell of the name's area and converts that cell's
 * value by its type. A missing or repeated name, an empty value or any thrown exception becomes a
 * failure instead of an error.
 */
package uk.co.norviria.pcitsabridge.util

import org.apache.poi.ss.usermodel.Cell
import org.apache.poi.ss.usermodel.CellType
import org.apache.poi.ss.usermodel.Workbook
import org.apache.poi.ss.util.AreaReference
import org.apache.poi.ss.util.CellReference

class WBUtil {
    companion object {
        fun getStringForName(wb: Workbook, name: String) : Result<String> {
            return try {
                // The number of matching defined names decides the outcome.
                val ninoNames = wb.getNames(name)
                when (ninoNames.size) {
                    1 -> {
                        // Only the area's top-left cell is read, so a name covering
                        // Sheet1!$B$2:$C$4 yields B2.
                        val aref = AreaReference(ninoNames[0].refersToFormula, wb.spreadsheetVersion)
                        val cref = aref.firstCell
                        val cell = wb.getSheet(cref.sheetName).getRow(cref.row).getCell(cref.col.toInt())
                        val cellValue = when (cell.cellType) {
                            CellType.STRING -> cell.stringCellValue
                            // A numeric 5 becomes "5.0".
                            CellType.NUMERIC -> cell.numericCellValue.toString()
                            CellType.BOOLEAN -> cell.booleanCellValue.toString()
                            CellType.FORMULA -> {
                                // A formula's cached result may be text or a number
                                try {
                                    cell.stringCellValue
                                }
                                catch(_:IllegalStateException) {
                                    cell.numericCellValue.toString()
                                }
                            }
                            else -> ""
                        }
                        if(!cellValue.isNullOrEmpty())
                            Result.success(cellValue)
                        else
                            Result.failure(Exception("Loaded sheet contained null reference for $name"))
                    }
                    0 -> {
                        Result.failure(Exception("Name $name not found in workbook"))
                    }
                    else -> {
                        Result.failure(Exception("Found multiple ranges in wb for name $name"))
                    }
                }
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
    }
}

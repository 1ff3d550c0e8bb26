package uk.co.norviria.pcitsabridge.data

import SelbeVan.FilePair
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import org.apache.poi.EncryptedDocumentException
import org.apache.poi.ss.usermodel.Cell
import org.apache.poi.ss.usermodel.CellType
import org.apache.poi.ss.usermodel.Workbook
import org.apache.poi.ss.usermodel.WorkbookFactory
import org.apache.poi.ss.util.AreaReference
import org.apache.poi.ss.util.CellReference
import uk.co.norviria.auth.Encryptor
import uk.co.norviria.common.log.Log
import uk.co.norviria.pcitsabridge.model.AppMessage
import uk.co.norviria.pcitsabridge.model.BooleanDataValueType
import uk.co.norviria.pcitsabridge.model.DataStruct
import uk.co.norviria.pcitsabridge.model.DoubleDataValueType
import uk.co.norviria.pcitsabridge.model.IDataValueType
import uk.co.norviria.pcitsabridge.model.SourceDataMapping
import uk.co.norviria.pcitsabridge.model.StringDataValueType
import uk.co.norviria.pcitsabridge.settings.SettingsManager

/**
 * Data Model to manage the retrieval and holding of source business data
 * provided by the user in the form of Excel workbooks or CSV/TSV files.
 *
 * The data is loaded from the files and held in a SourceData object.
 *
 */
class SourceDataModel(
    val sourceDataMapping: SourceDataMapping,
    private val settingsManager: SettingsManager,
    private val encryptor: Encryptor,
) {

    private var sourceData = SourceData()

    private val workbooks = mutableMapOf<String, Workbook>()    // keyed on absolutePath

    /**
     * With no replay or buffer, emit suspends until every current subscriber has taken the value.
     * A value emitted with no subscribers is lost.
     */
    private val _passwordProtectedFileFlow = MutableSharedFlow<String>() // pass on file-name
    val passwordProtectedFileFlow: SharedFlow<String> = _passwordProtectedFileFlow.asSharedFlow()

    private val _appMessageFlow = MutableSharedFlow<AppMessage>()
    val appMessageFlow: SharedFlow<AppMessage> = _appMessageFlow.asSharedFlow()

    private val _dataSourcesUpdatedFlow = MutableSharedFlow<Long>()
    val dataSourcesUpdatedFlow: SharedFlow<Long> = _dataSourcesUpdatedFlow.asSharedFlow()

    /**
     * Reload the data sources held in the settings as a list of FilePair(fileName, encrypted password)
     */
    suspend fun reloadDataSources() {
        // The Result is discarded here, so callers see workbook outcomes only through the flows.
        val filePairs = settingsManager.dataSourcePathsFlow.value
        loadDataSource(filePairs)
    }

    /**
     * Load the data within the set of files: workbooks and/or csv's
     */
    suspend fun loadDataSource(files: List<FilePair>): Result<Unit> {

        // Each call starts from an empty SourceData, dropping everything from earlier loads.
        // Calling loadCSVFile or loadWorkbook directly adds to the current instance instead.
        sourceData = SourceData() // Create a new instance

        files.forEach { filePair ->
            val file = File(filePair.fileName)
            // The extension check ignores case. Anything other than csv or tsv, including no
            // extension, is opened as a workbook.
            val isCsv = file.extension.lowercase() in listOf("csv", "tsv")
            if (isCsv) {
                val delim = if (file.extension.lowercase() == "csv") "," else "\t"
                loadCSVFile(file, delim).exceptionOrNull()?.let {
                    // The first failing file stops the loop and later files are not loaded. Values
                    // already added from earlier files stay in sourceData.
                    return Result.failure(it)
                }
            } else {
                // Otherwise, it's a spreadsheet
                loadWorkbook(filePair).exceptionOrNull()?.let {
                    return Result.failure(it)
                }
            }
        }

        return Result.success(Unit)
    }

    /**
     * Load the key-value data from the csv file.
     */
    fun loadCSVFile(file: File, delimiter: String): Result<Unit> {
        try {
            val lines = file.readLines()

            // Transposed datastore of mtd-col -> List<key -> value>
            val colDataMap = mutableMapOf<Int, MutableList<Pair<String, IDataValueType>>>()

            lines.forEachIndexed { lineNum, line ->
                val cols = parseCsvLine(line, delimiter)
                // Rows whose first column is blank are skipped entirely, even if later columns
                // hold keys.
                if (cols.isNotEmpty() && cols[0].isNotBlank()) {
                    val noOfCols = cols.size
                    var colNum = 0
                    while (colNum < noOfCols) {
                        // colNum is advanced past the cell before the cell is examined, so from
                        // here on colNum is the index of the next column. A section heading is
                        // therefore filed under the column to its right. Its first value column
                        // gets the same key in later rows, and this is what ties each heading to
                        // its record.
                        val cell = cols[colNum++]
                        val cellKeyValue =
                            cell.filter { char -> char.isLetterOrDigit() }.lowercase()
                        // Keys are compared after keeping only letters and digits and lowercasing,
                        // so "Turnover (Total)" matches "turnovertotal". The heading check comes
                        // before the known-key check.
                        if (sourceDataMapping.isSectionHeading(cellKeyValue)) {
                            // Found a new mtd-col so flush all previous values
                            Log.i("Adding ${colDataMap.size} columns of data from file ${file.name}")
                            // Push the resulting data into source data model
                            colDataMap.forEach { (_, kvs) ->
                                kvs.forEach { (key, value) ->
                                    sourceData.addDataValue(key, value)
                                }
                            }
                            // A heading closes the previous section. Every column collected so far
                            // is pushed into sourceData before the new heading starts a fresh set.
                            // Data after the last heading is pushed after the loop.
                            colDataMap.clear()

                            // Add in the mtd_xxxxxx value
                            val cellRef = "${file.name}!$${lineNum + 1}$${'A' + (colNum - 1)}"
                            // CSV values carry the file's parent directory as their path, whereas
                            // workbook values carry the file's absolute path.
                            val cellDataValue = StringDataValueType(cell, cellRef, file.parent)
                            colDataMap.getOrPut(colNum) { mutableListOf() }
                                .add(Pair(cellKeyValue, cellDataValue))
                        } else if (sourceDataMapping.isKnownKey(cellKeyValue)) {
                            // A known key consumes every remaining cell of the row as its values,
                            // so each row yields at most one key. Cells before it that match
                            // neither check are skipped. Empty cells are still stored, as empty
                            // strings.
                            while (colNum < noOfCols) {
                                val vCell = cols[colNum]
                                val cellRef = "${file.name}!$${lineNum + 1}$${'A' + colNum}"
                                // TODO Provide more rigorous datatype mapping
                                val cellDataValue = StringDataValueType(vCell, cellRef, file.parent)
                                // Values are grouped by column, not by row. Column c collects one
                                // (key, value) pair from each key row, so each value column
                                // becomes one record.
                                colDataMap.getOrPut(colNum) { mutableListOf() }
                                    .add(Pair(cellKeyValue, cellDataValue))
                                colNum++
                            }
                        }
                    }
                }
            }

            // The final push runs in ascending column order. The flush on a heading follows the
            // map's insertion order instead.
            Log.i("Got ${colDataMap.size} columns of data from file ${file.name}")
            // Push the resulting data into source data model
            colDataMap.toSortedMap().forEach { (_, kvs) ->
                kvs.forEach { (key, value) ->
                    sourceData.addDataValue(key, value)
                }
            }

        } catch (ex: Exception) {
            // Sections pushed before the exception stay in sourceData.
            return Result.failure(ex)
        }

        // Finalising runs after every file, so it sees the data from all files loaded so far in
        // this pass.
        sourceData.finaliseBusinessData()
        return Result.success(Unit)
    }


    /**
     * Load the set of key-values from the input workbooks.
     */
    suspend fun loadWorkbook(filePair: FilePair): Result<Unit> {

        val dataFile = File(filePair.fileName)
        // A stored password that decrypts to null is passed on as an empty string.
        val password = encryptor.decrypt(filePair.enc_password) ?: ""

        when (val result = loadWorkbooks(dataFile, password)) {
            is FileLoadResult.Success -> {
                // Only workbook loads send messages or update timestamps; CSV loads report nothing
                // through the flows.
                val msg = "Created source data model from sheet ${filePair.fileName} and NINO"
                AppMessage.info(_appMessageFlow, msg)
            }

            is FileLoadResult.Encrypted -> {
                // A workbook that needs a password is reported by file name and counted as
                // success, so the remaining files still load. No update timestamp is emitted for
                // it.
                _passwordProtectedFileFlow.emit(filePair.fileName)
                return Result.success(Unit)
            }

            is FileLoadResult.Failure -> {
                val msg = "Failed to load data from ${filePair.fileName}\n\n${result.error.message}"
                AppMessage.warn(_appMessageFlow, msg)
                return Result.failure(result.error)
            }
        }

        // Notify listeners that the data sources were updated
        _dataSourcesUpdatedFlow.emit(System.currentTimeMillis())

        return Result.success(Unit)
    }

    /**
     * Store the file-name with its encrypted password in the Settings data sources
     */
    fun setExcelPassword(fileName: String, pwd: String) {
        val encPwd = encryptor.encrypt(pwd)
        settingsManager.addDataSource(FilePair(fileName, encPwd))
    }

    /**
     * Create a VatReturn object from the input sheet(s).
     */
    fun createVatReturn(ob: VatObligations.VatObligation) = VatDataModel.createVatReturn(sourceData, ob)

    /**
     * Create a SE period submission from the input sheet(s).
     */
    fun createSePeriodSubmission(pd: IEReturnProcessData) =
        SelfEmployedDataModel.createSePeriodSubmission(sourceData, pd)

    /**
     * Create a SE annual allowances and adjustments wrapper
     */
    fun createSEAnnualAllowAndAdjust(seAAPD: AAAProcessData) =
        SelfEmployedDataModel.createSEAnnualAllowAndAdjust(sourceData, seAAPD)

    /**
     * Create a SE balancing-statements wrapper
     */
    fun createSEBSAdjustments(
        bsProcessData: SEBSASProcessData,
        declareZeroAdjustments: Boolean
    ) = SelfEmployedDataModel.createSEBSAdjustments(sourceData, bsProcessData, declareZeroAdjustments)

    /**
     * Create a UK-Property period submission from the input sheet(s).
     */
    fun createUKPPeriodSubmission(ierpd: IEReturnProcessData) =
        UkPropertyDataModel.createUkPropertyPeriodSubmission(sourceData, ierpd)
    /**
     * Create a UK-Property annual allowances and adjustments wrapper
     */
    fun createUKPAnnualAllowAndAdjust(ukpAAPD: AAAProcessData) =
        UkPropertyDataModel.createUKPAnnualAllowAndAdjust(sourceData, ukpAAPD)

    /**
     * Create a UK-Property balancing-statements wrapper
     */
    fun createUKPBSAdjustments(
        bsProcessData: UKPBSASProcessData,
        declareZeroAdjustments: Boolean
    ) = UkPropertyDataModel.createUKPBSAdjustments(sourceData, bsProcessData, declareZeroAdjustments)

    /**
     * Create a F-Property period submission from the input sheet(s).
     */
    fun createForeignPropPeriodSubmission(pd: IEReturnProcessData, foreignPropertyDetails: List<ForeignPropertyDetail>) =
        ForeignPropertyDataModel(sourceData, foreignPropertyDetails).let { fpDM ->
            fpDM.createForeignPropertyPeriodSubmission(pd)
        }

    /**
     * Create a F-Property annual allowances and adjustments wrapper
     */
    fun createFPAnnualAllowAndAdjust(fpAAPD: AAAProcessData) =
        ForeignPropertyDataModel(sourceData, fpAAPD.fPropertyDetails).let { fpDM ->
            fpDM.createFPAnnualAllowAndAdjust(fpAAPD.taxYear)
        }

    /**
     * Create a F-Property balancing-statements wrapper
     */
    fun createFPBSAdjustments(
        bsProcessData: FPBSASProcessData,
        declareZeroAdjustments: Boolean
    ) = ForeignPropertyDataModel(sourceData, bsProcessData.fPropertyDetails).let { fpDM ->
        fpDM.createFPBSAdjustments(bsProcessData, declareZeroAdjustments)
    }


    /**
     * Load an Excel workbook into an internally managed map keyed on the Excel file's absolute path.
     *
     * Named ranges and sheets matching "mtd_" are then loaded into the SourceData model.
     *
     * Key-Values are found by matching each mapped name and its aliases against the workbook's range-names.
     */
    private fun loadWorkbooks(
        dataFile: File,
        password: String?
    ): FileLoadResult {
        Log.i("Loading sheet $dataFile")
        try {
            // The workbook is kept in the map by absolute path, so loading the same file again
            // replaces the earlier entry.
            dataFile.inputStream().use { fis ->
                workbooks[dataFile.absolutePath] = WorkbookFactory.create(fis, password)
                val res = loadKeyValues(dataFile)
                if (res.isFailure) {
                    val e = res.exceptionOrNull() ?: Exception("Unknown error")
                    return FileLoadResult.Failure(e)
                } else {
                    return FileLoadResult.Success

                }
            }
        } catch (e: EncryptedDocumentException) {
            // This covers both a missing and a wrong password. The path carried here is not used
            // by loadWorkbook, which emits the name from the FilePair.
            return FileLoadResult.Encrypted(dataFile.absolutePath)
        } catch (e: Exception) {
            val errMsg = "Error loading ${dataFile.name}\n\n${e.message}"
            return FileLoadResult.Failure(Exception(errMsg))
        }
    }

    /**
     * Load field key-values from workbook's names (from SourceDataMapping names) and its mtd_ sheets.
     */
    private fun loadKeyValues(dataFile: File): Result<Unit> {
        val path = dataFile.absolutePath
        val wb = workbooks[path] ?: return Result.failure(Exception("Failed to find workbook $path"))
        try {
            // Find all special named values
            SourceDataMapping.rangeNamesMap.mMap.forEach { (fieldName, valueMap) ->

                (setOf(valueMap.name) + valueMap.aliases).forEach { rangeName ->

                    val rangeValues = wb.getNames(rangeName)
                    // A name that is not defined is skipped. A name defined more than once fails
                    // the whole workbook. When both a name and one of its aliases exist, both
                    // values are added under the same field key.
                    if (rangeValues.size == 1) {
                        // Only the top-left cell of the named area is read. A missing row or cell
                        // gives no value. A missing sheet throws, and the catch below turns that
                        // into a failure of the whole workbook.
                        val aref = AreaReference(rangeValues[0].refersToFormula, wb.spreadsheetVersion)
                        val cref = aref.firstCell
                        val cell = wb.getSheet(cref.sheetName)
                            .getRow(cref.row)
                            ?.getCell(cref.col.toInt())

                        cell?.let { createCellValue(it, path) }?.let { data ->
                            // Push this value into the source data model
                            sourceData.addDataValue(
                                fieldName.filter { char -> char.isLetterOrDigit() }.lowercase(),
                                data
                            )
                        }
                    } else if (rangeValues.size > 1) {
                        return Result.failure(
                            Exception("Found multiple ranges in wb for name ${valueMap.name} : $rangeValues")
                        )
                    }
                }
            }

            // Add detailed MTD-Sheet key-values
            wb.sheetIterator().asSequence().filter { sheet ->
                sheet.sheetName.lowercase().startsWith("mtd_")
            }.forEach { sheet ->

                // Transposed datastore of mtd-col -> kv
                val colDataMap = mutableMapOf<Int, MutableList<Pair<String, IDataValueType>>>()

                val rowsIter = sheet.rowIterator()
                while (rowsIter.hasNext()) {
                    val row = rowsIter.next()

                    // row.lastCellNum is one past the last defined cell in the row, and columns from
                    // 0 up to it are scanned. Null cells are skipped but still advance colNum,
                    // so values keep their column.
                    val noOfCols = row.lastCellNum.toInt()
                    var colNum = 0
                    while (colNum < noOfCols) {
                        row.getCell(colNum++)?.let {
                            // Only string cells can act as a heading or key; a number in a key
                            // position is ignored.
                            if (it.cellType == CellType.STRING) {
                                val cellKeyValue =
                                    it.stringCellValue.filter { char -> char.isLetterOrDigit() }.lowercase()
                                if (sourceDataMapping.isSectionHeading(cellKeyValue)) {
                                    // Found a new mtd-col so flush all previous values
                                    Log.i("Adding ${colDataMap.size} columns of data from sheet ${sheet.sheetName}")
                                    // Push the resulting data into source data model
                                    colDataMap.forEach { (_, kvs) ->
                                        kvs.forEach { (key, value) ->
                                            sourceData.addDataValue(key, value)
                                        }
                                    }
                                    colDataMap.clear()

                                    // Add in the mtd_xxxxxx value
                                    createCellValue(it, path)?.let { data ->
                                        colDataMap.getOrPut(colNum) { mutableListOf() }.add(Pair(cellKeyValue, data))
                                    }
                                } else if (sourceDataMapping.isKnownKey(cellKeyValue)) {
                                    while (colNum < noOfCols) {
                                        row.getCell(colNum)?.let { cell ->
                                            createCellValue(cell, path)?.let { data ->
                                                colDataMap.getOrPut(colNum) { mutableListOf() }
                                                    .add(Pair(cellKeyValue, data))
                                            }
                                        }
                                        colNum++
                                    }
                                }
                            }
                        }
                    }
                }

                Log.i("Got ${colDataMap.size} columns of data from sheet ${sheet.sheetName}")
                // Push the resulting data into source data model
                colDataMap.toSortedMap().forEach { (_, kvs) ->
                    kvs.forEach { (key, value) ->
                        sourceData.addDataValue(key, value)
                    }
                }
            }

        } catch (ex: Exception) {
            return Result.failure(ex)
        }

        sourceData.finaliseBusinessData()
        return Result.success(Unit)
    }

    /**
     * Create a cell data holder of proper data-type.
     */
    private fun createCellValue(
        cell: Cell,
        path: String,
    ): IDataValueType? {
        val cellref = CellReference(cell).formatAsString(true)
        when (cell.cellType) {
            CellType.STRING -> return StringDataValueType(
                cell.stringCellValue,
                cellref,
                path,
            )

            // BigDecimal.valueOf takes the value as written, and HALF_UP acts on that. 10.126
            // becomes 10.13, and 1.005 becomes 1.01.
            CellType.NUMERIC -> {
                // Round any 2/3dp values to 2dp value for ease of processing.
                val twoDPValue = BigDecimal.valueOf(cell.numericCellValue).setScale(2, RoundingMode.HALF_UP)
                return DoubleDataValueType(
                    twoDPValue.toDouble(),
                    cellref,
                    path,
                )
            }

            CellType.BOOLEAN -> return BooleanDataValueType(cell.booleanCellValue, cellref, path)
            // The cached result is read as saved; the formula is not recalculated here. Error or
            // blank cached results give null, so the cell is skipped.
            CellType.FORMULA -> {
                // Use the formula's cached result value
                when (cell.cachedFormulaResultType) {
                    CellType.STRING -> return StringDataValueType(
                        cell.stringCellValue,
                        cellref,
                        path,
                    )

                    CellType.NUMERIC -> {
                        // Round any 2/3dp values to 2dp value for ease of processing.
                        val twoDPValue = BigDecimal.valueOf(cell.numericCellValue).setScale(2, RoundingMode.HALF_UP)
                        return DoubleDataValueType(
                            twoDPValue.toDouble(),
                            cellref,
                            path,
                        )
                    }

                    CellType.BOOLEAN -> return BooleanDataValueType(
                        cell.booleanCellValue,
                        cellref,
                        path,
                    )

                    else -> return null
                }
            }

            else -> return null
        }
    }

    /**
     * Quick check for some data
     */
    fun checkForAnyData() = sourceData.hasAnyData()

    /**
     * Check if we 'may' have some valid data for this BusinessSummary
     */
    fun hasValidDataSource(businessSummary: BusinessSummary) = sourceData.hasValidDataFor(businessSummary)

    /**
     * Result of processing a file
     */
    sealed class FileLoadResult {
        data object Success : FileLoadResult()
        data class Encrypted(val path: String) : FileLoadResult()
        data class Failure(val error: Throwable) : FileLoadResult()
    }

    /**
     * Result of processing a data struct
     */
    sealed class DataStructLoadResult {
        data class Success(val dataStructs: List<DataStruct>) : DataStructLoadResult()
        data class Failure(val error: Throwable) : DataStructLoadResult()
    }

    companion object {

        /**
         * Robustly splits a CSV string into a list of strings,
         * correctly handling delimiters inside quotes and escaped quotes.
         *
         * @param line The CSV line string.
         * @param delimiter The delimiter character (e.g., "," or "\t"); "," is used when empty.
         * @return A list of parsed column values.
         */
        fun parseCsvLine(line: String, delimiter: String): List<String> {
            val result = mutableListOf<String>()
            var currentField = StringBuilder()
            var inQuotes = false
            // Only the first character of the delimiter is used, so a multi-character delimiter
            // splits on its first character alone.
            val delimChar = if (delimiter.isNotEmpty()) delimiter[0] else ',' // Only the first char is used

            var i = 0
            while (i < line.length) {
                val c = line[i]

                // A quote opens quoting anywhere in a field, not only at its start, so x"a,b"y
                // gives one field, xa,by. An unclosed quote runs to the end of the line. Because
                // lines are read one at a time, a quoted field cannot span lines.
                if (inQuotes) {
                    // Inside quotes a doubled quote is a literal quote: "a""b" gives a"b.
                    if (c == '"') {
                        // Check for an escaped quote ("")
                        if (i + 1 < line.length && line[i + 1] == '"') {
                            currentField.append('"')
                            i++ // Skip the next quote
                        } else {
                            // This is the closing quote
                            inQuotes = false
                        }
                    } else {
                        currentField.append(c)
                    }
                } else {
                    // Not in a quote
                    when (c) {
                        '"' -> inQuotes = true
                        // Trimming covers the whole field, so spaces inside quotes at its ends are
                        // removed too.
                        delimChar -> {
                            // Column break
                            result.add(currentField.toString().trim())
                            currentField = StringBuilder()
                        }

                        else -> currentField.append(c)
                    }
                }
                i++
            }

            // Add the last field
            result.add(currentField.toString().trim())

            // The last field is always added, so the result is never empty. An empty line gives
            // [""], and "a,b," gives ["a", "b", ""].
            return result
        }
    }
}

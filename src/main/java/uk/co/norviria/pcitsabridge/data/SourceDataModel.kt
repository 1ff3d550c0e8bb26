package uk.co.norviria.pcitsabridge.data

import SelbeVan.FilePair
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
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
import uk.co.norviria.pcitsabridge.model.AppModel
import uk.co.norviria.pcitsabridge.model.BooleanDataValueType
import uk.co.norviria.pcitsabridge.model.DataStruct
import uk.co.norviria.pcitsabridge.model.DateDataValueType
import uk.co.norviria.pcitsabridge.model.DoubleDataValueType
import uk.co.norviria.pcitsabridge.model.IDataValueType
import uk.co.norviria.pcitsabridge.model.SourceDataMapping
import uk.co.norviria.pcitsabridge.model.StringDataValueType
import uk.co.norviria.pcitsabridge.model.lenientMatches
import uk.co.norviria.pcitsabridge.settings.SettingsManager
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode

class SourceDataModel(
    val sourceDataMapping: SourceDataMapping,
    private val settingsManager: SettingsManager,
    private val encryptor: Encryptor
) {

    private var sourceData = SourceData()

    private val _passwordProtectedFileFlow = MutableSharedFlow<String>() // Emits file path
    val passwordProtectedFileFlow: SharedFlow<String> = _passwordProtectedFileFlow.asSharedFlow()

    // Flow that the UI collects to display messages
    private val _appMessageFlow = MutableSharedFlow<AppMessage>()
    val appMessageFlow: SharedFlow<AppMessage> = _appMessageFlow.asSharedFlow()

    private val _dataSourcesUpdatedFlow = MutableSharedFlow<Long>()
    val dataSourcesUpdatedFlow: SharedFlow<Long> = _dataSourcesUpdatedFlow.asSharedFlow()

    /**
     * The data source files of the active account. Whenever they change, the first file that no
     * longer exists is reported on the app model's data source error flow. Called from AppModel's
     * constructor, so it touches only appModelScope and _dataSourceErrorFlow, which stand above the
     * call there.
     */
    fun errorChecking(appModel: AppModel): StateFlow<List<FilePair>?> =
        settingsManager.dataSourcePathsFlow.onEach { files ->
            files.firstOrNull { !File(it.fileName).exists() }?.let { missing ->
                appModel._dataSourceErrorFlow.value =
                    AppModel.SourceDataError("Missing data file", "Cannot find ${missing.fileName}")
            }
        }.stateIn(appModel.appModelScope, SharingStarted.Eagerly, settingsManager.dataSourcePathsFlow.value)

    suspend fun reloadDataSources() {
        loadDataSource(settingsManager.dataSourcePathsFlow.value)
    }

    /**
     * Loads data from a *.xlsx file or else a collection pair lines of key value separated tab (*.tsv) or comma (*.csv).
     */
    suspend fun loadDataSource(files: List<FilePair>): Result<Unit> {
        // Each load starts from empty data, so only the files in this call contribute.
        sourceData = SourceData() // Clear any loaded data
        // The NINO is read once, so every file in this load is checked against the same value. It is
        // read from the active account, which is already set when its data source paths arrive.
        val nino = settingsManager.activeAccountFlow.value?.nino ?: ""
        // The first file that fails stops the loop; files before it stay loaded and the whole call
        // returns that failure.
        return runCatching {
            for (filePair in files) {
                val file = File(filePair.fileName)
                // Any extension other than csv or tsv, including none, is treated as an Excel
                // workbook.
                if (!listOf("csv", "tsv").contains(file.extension.lowercase())) {
                    loadExcelFile(nino, filePair).getOrThrow()
                } else {
                    val delimiter = when (file.extension.lowercase()) {
                        "csv" -> ","
                        else -> "\t"
                    }
                    loadCSVFile(nino, file, delimiter).getOrThrow()
                    _dataSourcesUpdatedFlow.emit(System.currentTimeMillis())
                }
                val msg = "Loaded data ${filePair.fileName} with NINO ${nino}"
                AppMessage.info(_appMessageFlow, msg)
            }
        }
    }

    //
    // CSV or TSV file
    //

    fun loadCSVFile(nino: String, file: File, delimiter: String): Result<Unit> = runCatching {
        val lines = file.readLines()
        val colDataMap = LinkedHashMap<Int, MutableList<Pair<String, IDataValueType>>>()
        var otherNino = false

        lines.forEachIndexed { rowIndex, line ->
            val cells = parseCsvLine(line, delimiter)
            // Rows whose first field is blank are skipped whole, as is the rest of a file of another NINO.
            if (!otherNino && cells.isNotEmpty() && cells[0].isNotBlank()) {
                val colCount = cells.size
                var colIndex = 0

                while (colIndex < colCount) {
                    val cell = cells[colIndex++]
                    // Keys are compared with everything but letters and digits removed and
                    // lowercased, so "VAT Box 1:" becomes "vatbox1".
                    val cellKeyValue = cell.filter { it.isLetterOrDigit() }.lowercase()
                    if (sourceDataMapping.isNinoFilterField(cellKeyValue)) {
                        // Check NINO
                        val fileNino = cells.getOrNull(colIndex) ?: ""
                        if (fileNino.isNotBlank()) {
                            if (!lenientMatches(fileNino, nino)) {
                                Log.i { "Ignoring file ${file.name} because NI number is $fileNino c.f. $nino" }
                                otherNino = true
                                break
                            }
                            Log.i { "Including file ${file.name} because NI $fileNino matches" }
                        }
                        // Once the NINO row has been checked, the rest of the row is not read.
                        colIndex = colCount
                    } else if (sourceDataMapping.isSectionHeading(cellKeyValue)) {
                        //Flush any accumulated data, effectively this section starts now
                        Log.i { "Adding ${colDataMap.size} columns of data from file ${file.name}" }
                         // The flush uses the order columns were first seen, before the new
                         // section begins.
                         colDataMap.values.forEach { it.forEach { kv -> sourceData.addDataValue(kv.first, kv.second) } }
                        colDataMap.clear()
                        // First column
                        val cellRef = "${file.name}!\$${'A' + (colIndex - 1)}\$${rowIndex + 1}"
                        val cellValue = StringDataValueType(cell, cellRef, file.parent)
                        colDataMap.getOrPut(colIndex) { mutableListOf() }
                            .add(Pair(cellKeyValue, cellValue))
                        //TODO got a section name on the first column do I need subsequent values on the row?
                    } else if (sourceDataMapping.isKnownKey(cellKeyValue)) {
                        //Simple (!) case, key value matches
                        while (colIndex < colCount) {
                            val vCell = cells[colIndex]
                            val cellRef = "${file.name}!\$${'A' + colIndex}\$${rowIndex + 1}"
                            val cellValue = StringDataValueType(vCell, cellRef, file.parent)
                            colDataMap.getOrPut(colIndex) { mutableListOf() }
                                .add(Pair(cellKeyValue, cellValue))
                            colIndex++
                        }
                    }
                }
            }
        }
        Log.i { "Got ${colDataMap.size} columns of data from file ${file.name}" }
        // Columns left over at the end are added left to right; within a column, values keep row
        // order.
        colDataMap.toSortedMap().values.forEach { it.forEach { kv -> sourceData.addDataValue(kv.first, kv.second) } }
        // Business data is finalised once per file, after all rows are added.
        sourceData.finaliseBusinessData()
    }

    companion object {
        // Helper to handle quoted fields in CSVs
        fun parseCsvLine(line: String, delimiter: String): List<String> {
            val result = mutableListOf<String>()
            var currentField = StringBuilder()
            var inQuotes = false
            // An empty delimiter falls back to a comma; only the first character of a longer one
            // is used.
            val delimChar = if (delimiter.isEmpty()) ',' else delimiter[0] // Usually a comma
            var i = 0
            while (i < line.length) {
                val c = line[i]
                if (inQuotes) {
                    if (c == '\"') {
                        // Check for escaped double quote ("")
                        if (i + 1 < line.length && line[i + 1] == '\"') {
                            currentField.append('\"')
                            i++ // Skip next quote
                        } else {
                            inQuotes = false
                        }
                    } else {
                        currentField.append(c)
                    }
                } else {
                    if (c == '\"') {
                        inQuotes = true
                    } else if (c == delimChar) {
                        result.add(currentField.toString().trim())
                        currentField = StringBuilder()
                    } else {
                        currentField.append(c)
                    }
                }
                i++
            }
            result.add(currentField.toString().trim()) // Add last field
            return result
        }
    }

    //
    // Excel file (*.xlsx)
    //

    /**
     * Loads data from an Excel file. The loaded data is located by name and by label.
     *
     * Named values are loaded first, then any data from sheets with prefix "mtd_".
     *
     * If the file is encrypted, then emits a flow event with the file path for a user password provided.
     */
    suspend fun loadExcelFile(nino: String, filePair: FilePair): Result<Unit> {
        val file = File(filePair.fileName)
        // With no stored password (or none that decrypts), an empty one is tried, which still
        // opens unprotected workbooks.
        val pwd = encryptor.decrypt(filePair.enc_password) ?: ""
        val result = loadWorkbook(nino, file, pwd)
        return when (result) {
            FileLoadResult.Success -> {
                // Listeners are told with the load time only when the workbook loaded fully.
                _dataSourcesUpdatedFlow.emit(System.currentTimeMillis())
                Result.success(Unit)
            }
            is FileLoadResult.Encrypted -> {
                // A missing or wrong password is not an error here: loading carries on with the
                // next file and the UI is asked for a password.
                _passwordProtectedFileFlow.emit(filePair.fileName)
                Result.success(Unit)
            }
            is FileLoadResult.Failure -> {
                // The warning is shown here; the returned failure then stops loadDataSource.
                val msg = "Failed to load data from ${filePair.fileName}\n\n${result.error.message}"
                AppMessage.warn(_appMessageFlow, msg)
                Result.failure(result.error)
            }
        }
    }

    fun setExcelPassword(fileName: String, pwd: String) {
        // Only the encrypted form of the password is stored in the settings.
        val encPwd = encryptor.encrypt(pwd)
        settingsManager.addDataSource(FilePair(fileName, encPwd))
    }

    fun createVatReturn(ob: VatObligations.VatObligation): Result<VatReturn> = sourceData.createVatReturn(ob)

    fun createLossesAndClaims(bs: BusinessSummary): Result<LossesAndClaims> = BusinessDataModel.createLossesAndClaims(sourceData, bs)

    fun createTaxLiabilityAdjustments() = TaxLiabilityDataModel.createTaxLiabilityAdjustments(sourceData)

    fun createSePeriodSubmission(pd: IEReturnProcessData) =
        SelfEmployedDataModel.createSePeriodSubmission(sourceData, pd)

    fun createSEAnnualAllowAndAdjust(seAAPD: AAAProcessData) =
        SelfEmployedDataModel.createSEAnnualAllowAndAdjust(sourceData, seAAPD)

    fun createSEBSAdjustments(bsProcessData: SEBSASProcessData, declareZeroAdjustments: Boolean) =
        SelfEmployedDataModel.createSEBSAdjustments(sourceData, bsProcessData, declareZeroAdjustments)

    fun createUKPPeriodSubmission(ierpd: IEReturnProcessData) =
        UkPropertyDataModel.createUkPropertyPeriodSubmission(sourceData, ierpd)

    fun createUKPAnnualAllowAndAdjust(ukpAAPD: AAAProcessData) =
        UkPropertyDataModel.createUKPAnnualAllowAndAdjust(sourceData, ukpAAPD)

    fun createUKPBSAdjustments(bsProcessData: UKPBSASProcessData, declareZeroAdjustments: Boolean): Result<UKPBSAdjustments> =
        UkPropertyDataModel.createUKPBSAdjustments(sourceData, bsProcessData, declareZeroAdjustments)

    // TODO - Foreign property data getting initialised repeatedly
    fun createForeignPropPeriodSubmission(pd: IEReturnProcessData, foreignPropertyDetails: List<ForeignPropertyDetail>) : Result<FPPeriodSubmission> {
        // A new model is built from the current source data on every call.
        val fpDataModel = ForeignPropertyDataModel(sourceData, foreignPropertyDetails)
        return fpDataModel.createForeignPropertyPeriodSubmission(pd)
    }

    fun createFPAnnualAllowAndAdjust(fpAAPD: AAAProcessData) : Result<Pair<FPAnnualAllowAndAdjust, String>> {
        val fPropertyDataModel = ForeignPropertyDataModel(sourceData, fpAAPD.fPropertyDetails)
        return fPropertyDataModel.createFPAnnualAllowAndAdjust(fpAAPD.taxYear)
    }

    fun createFPBSAdjustments(bsProcessData: FPBSASProcessData, declareZeroAdjustments: Boolean) : Result<Pair<FPBSAdjustments, String>> {
        val fPropertyDataModel = ForeignPropertyDataModel(sourceData, bsProcessData.fPropertyDetails)
        return fPropertyDataModel.createFPBSAdjustments(bsProcessData, declareZeroAdjustments)
    }

    /**
     * Loads the given Excel workbook and scans it's sheets for data as a map of key value pairs. Only sheets with
     * the prefix "mtd_" are scanned for labelled data.
     * Checks for a NINO, if one is present then ensure it matches the setting.
     */
    private fun loadWorkbook(
        nino: String,
        dataFile: File,
        password: String
    ): FileLoadResult {
        return try {
            // The return inside onFailure is a non-local return from loadWorkbook, so a failed
            // step still leaves through use and closes the stream.
            dataFile.inputStream().use { fis ->
                val wb = WorkbookFactory.create(fis, password)

                // Load then Share named value data
                loadNamedRangeKeyValues(wb, dataFile.absolutePath)
                    .onFailure { return FileLoadResult.Failure(it) }

                // Load then Loop through labelled tables of data
                loadLabelledKeyValues(nino, wb, dataFile.absolutePath)
                    .onFailure { return FileLoadResult.Failure(it) }

                FileLoadResult.Success
            }
        } catch (e: EncryptedDocumentException) {
            FileLoadResult.Encrypted(dataFile.absolutePath)
        } catch (e: Exception) {
            val errMsg = "Error loading ${dataFile.name}\n\n${e.message}"
            // Only the message is kept; the original exception type is not passed on.
            FileLoadResult.Failure(Exception(errMsg))
        }
    }

    /**
     * Extracts the known VAT named values from the given workbook. Names containing "PERIOD" are treated as dates.
     */
    private fun loadNamedRangeKeyValues(wb: Workbook, path: String): Result<Unit> {
        // loadDataSource starts each load from empty data, so every workbook's names are kept.
        // The empty prefix gives the plain names, e.g. "VAT_BOX1" alongside "Q1_VAT_BOX1"; 5
        // prefixes by 9 names gives 45 names.
        val vatPrefixes = listOf("Q1_", "Q2_", "Q3_", "Q4_", "")
        val knownRangeNames = mutableListOf<String>().apply {
            vatPrefixes.forEach { prefix ->
                add(prefix + "VAT_PERIOD_END")
                add(prefix + "VAT_PERIOD_START")
                add(prefix + "VAT_BOX1")
                add(prefix + "VAT_BOX2")
                add(prefix + "VAT_BOX4")
                add(prefix + "VAT_BOX6")
                add(prefix + "VAT_BOX7")
                add(prefix + "VAT_BOX8")
                add(prefix + "VAT_BOX9")
            }
        }

        knownRangeNames.forEach { name ->
            val rangeValues = wb.getNames(name)
            // An absent name, or one whose reference was deleted, is ignored, but a name defined
            // more than once fails the whole workbook.
            if (rangeValues.size == 1 && !rangeValues[0].isDeleted) {
                val aref = AreaReference(rangeValues[0].refersToFormula, wb.spreadsheetVersion)
                val cref = aref.firstCell
                // Only the first cell of the named area is read.
                val cell = wb.getSheet(cref.sheetName).getRow(cref.row)?.getCell(cref.col.toInt())
                val type = cell?.let { createCellValue(it, path) }
                type?.also {
                    // Both VAT_PERIOD_START and VAT_PERIOD_END names are wrapped as dates.
                    sourceData.rangeNameDataMap[name] = if (name.contains("PERIOD")) DateDataValueType(it) else it
                }
            } else if (rangeValues.size > 1) {
                return Result.failure(Exception("Found multiple ranges in wb for name $name : $rangeValues"))
            }
        }
        return Result.success(Unit)
    }

    /**
     * Iterates over the sheets with a "mtd_" prefix and extracts data as key value pairs, where a label cell is
     * followed on the same row by data cells. Only labels known to the source data mapping are used.
     */
    private fun loadLabelledKeyValues(nino: String, wb: Workbook, path: String): Result<Unit> {
        // The prefix check ignores case, so "MTD_Sales" is read too.
        val sheets = wb.sheetIterator().asSequence()
            .filter { it.sheetName.lowercase().startsWith("mtd_") }
        sheets.forEach { sheet ->
            // Collect data per column at the end of the sheet
            val colDataMap = LinkedHashMap<Int, MutableList<Pair<String, IDataValueType>>>()

            // Iterate over rows
            val rows = sheet.rowIterator()
            rowLoop@ while (rows.hasNext()) {
                val row = rows.next()

                // Iterate over col cells
                val colCount = row.lastCellNum.toInt()
                var colIndex = 0
                while (colIndex < colCount) {
                    val cell = row.getCell(colIndex++)
                    // Only text cells are labels; numeric and empty cells are passed over.
                    if (cell != null && cell.cellType == CellType.STRING) {
                        val cellKeyValue = cell.stringCellValue.filter { it.isLetterOrDigit() }.lowercase()
                        if (sourceDataMapping.isNinoFilterField(cellKeyValue)) {
                            row.getCell(colIndex)?.let { cell ->
                                createCellValue(cell, path)?.let { type ->
                                    val fileNino = type.toString()
                                    // Check NINO, a mismatch skips the rest of the sheet
                                    if (fileNino.isNotBlank()) {
                                        if (!lenientMatches(fileNino, nino)) {
                                            Log.i { "Ignoring sheet ${sheet.sheetName} because NI number is $fileNino c.f. $nino" }
                                            break@rowLoop
                                        }
                                        Log.i { "Including sheet ${sheet.sheetName} because NI $fileNino matches" }
                                    }
                                }
                            }
                            // Once the NINO row has been checked, the rest of the row is not read.
                            colIndex = colCount
                        } else if (sourceDataMapping.isSectionHeading(cellKeyValue)) {
                            //Flush any accumulated data, effectively this section starts now
                            Log.i { "Adding ${colDataMap.size} columns of data from sheet ${sheet.sheetName}" }
                             colDataMap.values.forEach { it.forEach { kv -> sourceData.addDataValue(kv.first, kv.second) } }
                            colDataMap.clear()
                            // First column
                            createCellValue(cell, path)?.also { type ->
                                colDataMap.getOrPut(colIndex) { mutableListOf() }
                                    .add(Pair(cellKeyValue, type))
                            }
                            //TODO got a section name on the first column do I need subsequent values on the row?
                        } else if (sourceDataMapping.isKnownKey(cellKeyValue)) {
                            //Key value, continue until no further cells available
                            while (colIndex < colCount) {
                                row.getCell(colIndex)?.also { cell ->
                                    createCellValue(cell, path)?.also { type ->
                                        colDataMap.getOrPut(colIndex) { mutableListOf() }
                                            .add(Pair(cellKeyValue, type))
                                    }
                                }
                                colIndex++
                            }
                        }
                    }
                }
            }
            Log.i { "Got ${colDataMap.size} columns of data from sheet ${sheet.sheetName}" }
            // Each sheet's columns are added left to right once the sheet is done.
            colDataMap.toSortedMap().values.forEach { it.forEach { kv -> sourceData.addDataValue(kv.first, kv.second) } }
        }
        // Business data is finalised once, after every mtd_ sheet is read.
        sourceData.finaliseBusinessData()
        return Result.success(Unit)
    }

    private fun createCellValue(cell: Cell, path: String): IDataValueType? {
        // An absolute reference with the sheet name, e.g. mtd_data!$B$4, recorded so values can be
        // traced back.
        val cellRef = CellReference(cell).formatAsString(true)
        return when (cell.cellType) {
            CellType.STRING -> StringDataValueType(cell.stringCellValue, cellRef, path)
            CellType.NUMERIC -> DoubleDataValueType(
                BigDecimal.valueOf(cell.numericCellValue).setScale(2, RoundingMode.HALF_UP).toDouble(),
                cellRef,
                path
            )

            CellType.BOOLEAN -> BooleanDataValueType(cell.booleanCellValue, cellRef, path)
            CellType.FORMULA -> when (cell.cachedFormulaResultType) {
                // The value cached in the file is used; formulas are not re-evaluated, and error
                // or blank results give null so the cell is skipped.
                CellType.STRING -> StringDataValueType(cell.stringCellValue, cellRef, path)
                CellType.NUMERIC -> DoubleDataValueType(
                    BigDecimal.valueOf(cell.numericCellValue).setScale(2, RoundingMode.HALF_UP).toDouble(),
                    cellRef,
                    path
                )

                CellType.BOOLEAN -> BooleanDataValueType(cell.booleanCellValue, cellRef, path)
                else -> null
            }

            else -> null
        }
    }

    fun checkForAnyData() = sourceData.hasAnyData()

    sealed class FileLoadResult {
        data object Success : FileLoadResult()
        data class Encrypted(val path: String) : FileLoadResult()
        data class Failure(val error: Throwable) : FileLoadResult()
    }

    sealed class DataStructLoadResult {
        data class Success(val dataStructs: List<DataStruct>) : DataStructLoadResult()
        data class Failure(val error: Throwable) : DataStructLoadResult()
    }
}

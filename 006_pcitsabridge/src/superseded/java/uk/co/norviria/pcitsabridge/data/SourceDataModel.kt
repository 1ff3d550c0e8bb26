/*
 * Builds one in-memory SourceData from CSV, TSV and spreadsheet workbook files, then passes it to
 * per-domain builders that create VAT, self-employed, property, losses and tax liability
 * submissions. loadDataSource replaces sourceData with a fresh instance and loads each file in
 * list order: CSV and TSV files go to loadCSVFile, and all other files go to loadExcelFile and
 * loadWorkbook, which read named ranges and then labelled rows. Both readers scan for a NINO
 * filter field, section headings and known keys, and collect values per column in colDataMap
 * before flushing them, in column order, into sourceData. Results reach callers through three
 * flows: info and warning messages, the name of a file that needs a password, and a timestamp
 * after each workbook loads. Every create method reads whatever sourceData currently holds, so it
 * reflects the most recent load.
 */
package uk.co.norviria.pcitsabridge.data

import java.io.File
import java.io.FileInputStream
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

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
import uk.co.norviria.pcitsabridge.model.DateDataValueType
import uk.co.norviria.pcitsabridge.model.DoubleDataValueType
import uk.co.norviria.pcitsabridge.model.IDataValueType
import uk.co.norviria.pcitsabridge.model.SourceDataMapping
import uk.co.norviria.pcitsabridge.model.StringDataValueType
import uk.co.norviria.pcitsabridge.model.lenientMatches
import uk.co.norviria.pcitsabridge.settings.SettingsManager

/**
 * The implementation for the model of source data from spreadsheets or CSV files.
 */
class SourceDataModel(
    val sourceDataMapping: SourceDataMapping,
    private val settingsManager: SettingsManager,
    private val encryptor: Encryptor,
) {
    /**
     * Shared target of every reader and source of every create method; replacing it at the start
     * of each load keeps data from an earlier load out of the new one.
     */
    private var sourceData = SourceData() // this gets recreated on each loadDataSource call

    /**
     * Holds the name of a workbook that needs a password, or an empty string when no prompt is
     * pending; setExcelPassword and ignorePasswordProtectedFile both reset it to empty.
     */
    private val _passwordProtectedFileFlow = MutableStateFlow("")
    val passwordProtectedFileFlow: StateFlow<String> = _passwordProtectedFileFlow.asStateFlow()

    private val _appMessageFlow = MutableSharedFlow<AppMessage>()
    val appMessageFlow: SharedFlow<AppMessage> = _appMessageFlow.asSharedFlow()

    /**
     * Emits the millisecond clock time after each workbook loads successfully; CSV and TSV loads
     * never emit here.
     */
    private val _dataSourcesUpdatedFlow = MutableSharedFlow<Long>()
    val dataSourcesUpdatedFlow: SharedFlow<Long> = _dataSourcesUpdatedFlow.asSharedFlow()

    suspend fun reloadDataSources() {
        // Uses the paths currently held in settings; if loadDataSource itself fails, the failure
        // becomes a one-message list so it is reported the same way as ordinary warnings.
        val failResult = loadDataSource(settingsManager.dataSourcePathsFlow.value)
            .fold(
                onSuccess = { it },
                onFailure = { listOf("Uncaught exception on reloadDataSource : ${it.message}") },
            )
        if (failResult.isEmpty()) {
            // no action required
        } else {
            // All warnings go out as one message joined by newlines; an empty list sends nothing.
            AppMessage.warn(_appMessageFlow, failResult.joinToString("\n"))
        }
    }

    /**
     * Each file's failure is turned into a warning rather than thrown, so one unreadable file does
     * not stop the rest. The NINO is read once and applies to every file in this load.
     */
    suspend fun loadDataSource(files: List<FilePair>): Result<List<String>> {
        sourceData = SourceData() // start again

        val nino = settingsManager.ninoFlow.value
        return runCatching {
            val warnings = mutableListOf<String>()
            for (filePair in files) {
                val file = File(filePair.fileName)
                val ext = file.extension.lowercase()
                // The extension is lowercased first, so "Data.CSV" is read as CSV; any other
                // extension, or none, takes the workbook path.
                if (ext in listOf("csv", "tsv")) {
                    val delim = if (ext == "csv") ',' else '\t'
                    loadCSVFile(nino, file, delim)
                        .fold(
                            onSuccess = {
                                AppMessage.info(
                                    _appMessageFlow,
                                    "Loaded data ${filePair.fileName} with NINO ${nino}"
                                )
                                warnings.addAll(it)
                            },
                            onFailure = { e ->
                                warnings.add("Failed to load data from ${file.name} : ${e.message} ")
                            },
                        )
                } else {
                    // loadExcelFile has already sent its own message or password prompt before
                    // failing; here the failure is also recorded as a warning.
                    loadExcelFile(nino, filePair)
                        .fold(
                            onSuccess = {
                                AppMessage.info(
                                    _appMessageFlow,
                                    "Loaded data ${filePair.fileName} with NINO ${nino}"
                                )
                                warnings.addAll(it)
                            },
                            onFailure = { e ->
                                warnings.add("Failed to load data from ${file.name} : ${e.message} ")
                            },
                        )
                }
            }

            warnings
        }
    }

    /**
     * Loads a CSV file into the [sourceData] from file [file] using [delimiter] as a
     * delimiter.
     * Only lines whose first entry is not blank are processed. Values following a known key
     * or a section heading are collected per column and added to the source data in column order.
     *
     * @return a [Result] where a successful result is a list of warning messages reported as
     * the file was loaded
     */
    fun loadCSVFile(nino: String, file: File, delimiter: Char): Result<List<String>> {
        return runCatching {
            val warnings = mutableListOf<String>()
            val lines = file.readLines()

            // Starts true so a file with no NINO field is included. A NINO line sets it for that
            // line and all later lines until another NINO line changes it.
            var ninoMatch = true

            // values are collected per column index, so that multiple columns
            // sharing the same key end up in a stack ready to be added to the
            // source data lookup lists
            val colDataMap = mutableMapOf<Int, MutableList<Pair<String, IDataValueType>>>()

            lines.forEachIndexed { index, rawLine ->
                try {
                    // remove trailing delimiters
                    val line = rawLine.trim().dropLastWhile { it == delimiter }
                    val values = parseCsvLine(line, delimiter)
                    // Lines whose first field is blank are skipped entirely, including empty
                    // lines, which parse to a single empty field.
                    if (values.isNotEmpty() && values[0].isNotBlank()) {
                        val colCount = values.size
                        var colIdx = 0
                        while (colIdx < colCount) {
                            val colValue = values[colIdx++]
                            // Keys are normalised to lowercase letters and digits, so "VAT Box 1"
                            // and "vat_box_1" both become "vatbox1".
                            val keyName = colValue.filter { it.isLetterOrDigit() }.lowercase()
                            if (sourceDataMapping.isNinoFilterField(keyName)) {
                                // colIdx has already moved past the label, so this is the field
                                // right after it; it is null when the label ends the line.
                                val fileNino = values.getOrNull(colIdx)
                                if (!fileNino.isNullOrBlank()) {
                                    ninoMatch = lenientMatches(fileNino, nino)
                                    if (!ninoMatch) {
                                        Log.i {
                                            "Ignoring file ${file.name} from line ${index + 1}" +
                                                    " because NI number is ${fileNino} c.f. ${nino}"
                                        }
                                        // Stops reading this line; later lines also stop at the
                                        // check below until another NINO line matches.
                                        break
                                    } else {
                                        Log.i {
                                            "Including file ${file.name} from line ${index + 1}" +
                                                    " as NI ${fileNino} matches"
                                        }
                                    }
                                }
                                // The rest of a NINO line is never read as data. A blank NINO
                                // value leaves ninoMatch as it was.
                                colIdx = colCount
                                continue
                            }

                            // if the NINO filter didn't match then this line is uninteresting
                            if (!ninoMatch) {
                                break
                            }
                            if (sourceDataMapping.isSectionHeading(keyName)) {
                                // A new heading flushes the columns gathered for the previous
                                // section, so each section is added as its own group; toSortedMap
                                // adds the columns in ascending column index.
                                if (colDataMap.isNotEmpty()) {
                                    Log.i { "Adding ${colDataMap.size} columns of data from file ${file.name} for ${colDataMap[1]?.getOrNull(0)?.first}" }
                                    for (column in colDataMap.toSortedMap().values) {
                                        sourceData.addDataPairs(column)
                                    }
                                    colDataMap.clear()
                                }
                                // The letter is 65 ('A') plus the heading's zero-based column;
                                // colIdx was already advanced, hence the minus one, so a heading
                                // in the first column gives 'A'.
                                val cellRef = file.name + "!" + "$${index + 1}$" + (65 + colIdx - 1).toChar()
                                val cellValue = StringDataValueType(colValue, cellRef, file.parent)
                                val keyValuePair = Pair(keyName, cellValue)
                                // The heading is filed under the index of the column to its right,
                                // where its values sit. It therefore heads that column's stack,
                                // which is what the log line reads from colDataMap[1].
                                colDataMap.getOrPut(colIdx) { mutableListOf() }.add(keyValuePair)
                            } else if (sourceDataMapping.isKnownKey(keyName)) {
                                // A known key takes every remaining field on the line, each filed
                                // under its own column. For example, "vatbox1,10,20" adds
                                // ("vatbox1","10") to column 1 and ("vatbox1","20") to column 2. A
                                // key that is neither a heading nor known is passed over, and the
                                // next field is tried.
                                while (colIdx < colCount) {
                                    val vColValue = values[colIdx]
                                    val cellRef = file.name + "!" + "$${index + 1}$" + (65 + colIdx).toChar()
                                    val cellValue = StringDataValueType(vColValue, cellRef, file.parent)
                                    val keyValuePair = Pair(keyName, cellValue)
                                    colDataMap.getOrPut(colIdx) { mutableListOf() }.add(keyValuePair)
                                    colIdx++
                                }
                            }
                        }
                    }
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so a cancelled coroutine is not reported as a bad
                    // line.
                    throw e
                } catch (e: Exception) {
                    // Any other error on a line becomes a warning with its 1-based line number,
                    // and reading continues with the next line.
                    warnings.add("Failed to parse line ${index + 1}:'${rawLine}' in file ${file.name} : ${e.message}")
                }
            }

            // Flushes the last section, since flushing otherwise happens only when the next
            // heading appears.
            if (colDataMap.isNotEmpty()) {
                Log.i { "Adding ${colDataMap.size} columns of data from file ${file.name} for ${colDataMap[1]?.getOrNull(0)?.first}" }
                for (column in colDataMap.toSortedMap().values) {
                    sourceData.addDataPairs(column)
                }
            }

            // Runs once, after every column of the file has been added.
            sourceData.finaliseBusinessData()
            warnings
        }
    }

    /**
     * The stored password is decrypted for opening the workbook; when decrypt returns null, an
     * empty password is used. On success, the warnings are returned and a timestamp is emitted.
     */
    suspend fun loadExcelFile(nino: String, filePair: FilePair): Result<List<String>> {
        return runCatching {
            val file = File(filePair.fileName)
            val dataFileLoadResult =
                loadWorkbook(
                    nino,
                    file,
                    encryptor.decrypt(filePair.encPassword) ?: "",
                )

            // Both failure branches rethrow, so runCatching returns a failure after the UI has
            // been told. A password failure only raises the prompt, and any other failure also
            // sends a warning.
            dataFileLoadResult.fold(
                onSuccess = {
                    _dataSourcesUpdatedFlow.emit(System.currentTimeMillis())
                    it
                },
                onFailure = { e ->
                    if (e is EncryptedDocumentException) {
                        _passwordProtectedFileFlow.emit(filePair.fileName)
                    } else {
                        AppMessage.warn(
                            _appMessageFlow,
                            "Failed to load data from ${filePair.fileName}\n\n${e.message}"
                        )
                    }
                    throw e
                },
            )
        }
    }

    /**
     * Only stores the encrypted password with the file name in settings; a later reload is what
     * opens the file with it.
     */
    fun setExcelPassword(fileName: String, pwd: String) {
        // ensure the password protected dialog isn't displayed again
        _passwordProtectedFileFlow.value = ""

        // store the encrypted password with this filename
        val encPwd = encryptor.encrypt(pwd)
        settingsManager.addDataSource(FilePair(fileName, encPwd))
    }

    /**
     * Clears the pending prompt and removes the file from the data sources kept in settings.
     */
    fun ignorePasswordProtectedFile(fileName: String) {
        // ensure the password protected dialog isn't displayed again
        _passwordProtectedFileFlow.value = ""

        // ensure this file is not included as a data source
        settingsManager.removeDataSource(fileName)
    }

    /**
     * Each create method passes the current sourceData to its builder, so calling one before any
     * load works on an empty SourceData.
     */
    fun createVatReturn(ob: VatObligations.VatObligation) = sourceData.createVatReturn(ob)

    fun createLossesAndClaims(bs: BusinessSummary) = BusinessDataModel.createLossesAndClaims(sourceData, bs)

    fun createTaxLiabilityAdjustments() = TaxLiabilityDataModel.createTaxLiabilityAdjustments(sourceData)

    fun createSePeriodSubmission(pd: IEReturnProcessData, isTestMode: Boolean) =
        SelfEmployedDataModel.createSePeriodSubmission(sourceData, pd, isTestMode)

    fun createSEAnnualAllowAndAdjust(seAAPD: AAAProcessData) =
        SelfEmployedDataModel.createSEAnnualAllowAndAdjust(sourceData, seAAPD)

    fun createSEBSAdjustments(bsProcessData: SEBSASProcessData, declareZeroAdjustments: Boolean) =
        SelfEmployedDataModel.createSEBSAdjustments(sourceData, bsProcessData, declareZeroAdjustments)

    fun createUKPPeriodSubmission(ierpd: IEReturnProcessData, isTestMode: Boolean) =
        UkPropertyDataModel.createUkPropertyPeriodSubmission(sourceData, ierpd, isTestMode)

    fun createUKPAnnualAllowAndAdjust(ukpAAPD: AAAProcessData) =
        UkPropertyDataModel.createUKPAnnualAllowAndAdjust(sourceData, ukpAAPD)

    fun createUKPBSAdjustments(bsProcessData: UKPBSASProcessData, declareZeroAdjustments: Boolean) =
        UkPropertyDataModel.createUKPBSAdjustments(sourceData, bsProcessData, declareZeroAdjustments)

    fun createForeignPropPeriodSubmission(
        pd: IEReturnProcessData,
        foreignPropertyDetails: List<ForeignPropertyDetail>,
        isTestMode: Boolean
    ) = run {
        // A new ForeignPropertyDataModel is built on each call from the current sourceData and the
        // given property details.
        val fpDataModel = ForeignPropertyDataModel(sourceData, foreignPropertyDetails)
        fpDataModel.createForeignPropertyPeriodSubmission(pd, isTestMode)
    }

    fun createFPAnnualAllowAndAdjust(fpAAPD: AAAProcessData) = run {
        val fPropertyDataModel = ForeignPropertyDataModel(sourceData, fpAAPD.fPropertyDetails)
        fPropertyDataModel.createFPAnnualAllowAndAdjust(fpAAPD)
    }

    fun createFPBSAdjustments(bsProcessData: FPBSASProcessData, declareZeroAdjustments: Boolean) = run {
        val fPropertyDataModel = ForeignPropertyDataModel(sourceData, bsProcessData.fPropertyDetails)
        fPropertyDataModel.createFPBSAdjustments(bsProcessData, declareZeroAdjustments)
    }

    /**
     * Loads the named range and labelled key values from the workbook in [dataFile].
     *
     * @return a [Result] where a successful result is the list of warnings from loading
     * the named ranges followed by those from loading the labelled values
     */
    private fun loadWorkbook(nino: String, dataFile: File, password: String): Result<List<String>> {
        return runCatching {
            // use closes the stream even when parsing fails.
            FileInputStream(dataFile).use { fis ->
                val wb = WorkbookFactory.create(fis, password)

                // getOrThrow makes a failure in either reader fail the whole workbook. On success,
                // named-range warnings come before labelled-value warnings.
                val warnings = loadNamedRangeKeyValues(wb, dataFile.absolutePath).getOrThrow()

                warnings + loadLabelledKeyValues(nino, wb, dataFile.absolutePath).getOrThrow()
            }
        }
    }

    /**
     * This will try to parse values specified by range names. For example,
     * "VAT_BOX1" or "Q1_VAT_BOX1". There can only be one range with a given name. If more are
     * found, then a warning would be yielded and no data would be loaded using such a name.
     */
    private fun loadNamedRangeKeyValues(wb: Workbook, path: String): Result<List<String>> {
        // Cleared on every workbook, so after loading several workbooks the map holds only the
        // ranges of the last one read.
        sourceData.rangeNameDataMap.clear()
        // Five prefixes times nine names gives 45 names, such as "Q2_VAT_BOX6" and the unprefixed
        // "VAT_BOX6".
        val vatPrefixes = listOf(
            "Q1_", "Q2_", "Q3_", "Q4_", ""
        )
        val knownRangeNames = mutableListOf<String>()
        vatPrefixes.forEach {
            knownRangeNames.add("${it}VAT_PERIOD_END")
            knownRangeNames.add("${it}VAT_PERIOD_START")
            knownRangeNames.add("${it}VAT_BOX1")
            knownRangeNames.add("${it}VAT_BOX2")
            knownRangeNames.add("${it}VAT_BOX4")
            knownRangeNames.add("${it}VAT_BOX6")
            knownRangeNames.add("${it}VAT_BOX7")
            knownRangeNames.add("${it}VAT_BOX8")
            knownRangeNames.add("${it}VAT_BOX9")
        }

        return runCatching {
            val warnings = mutableListOf<String>()
            knownRangeNames.forEach { rangeName ->
                val rangeValues = wb.getNames(rangeName)
                // Only a name defined exactly once is read; a name with no definition is skipped
                // without a warning.
                if (rangeValues.size == 1) {
                    val ref = rangeValues[0].refersToFormula
                    // A formula ending in "#REF!" in any letter case points at a deleted target,
                    // so no cell is looked up.
                    if (ref == null || ref.endsWith("#ref!", ignoreCase = true)) {
                        warnings.add("Range $rangeName is ignored as the reference is invalid")
                    } else {
                        val aref = AreaReference(ref, wb.getSpreadsheetVersion())
                        // Only the top-left cell of a multi-cell area is read.
                        val cref = aref.firstCell // get a cellReference
                        val sheet = wb.getSheet(cref.sheetName)
                        // A missing sheet, row or cell yields no value and no warning.
                        if (sheet != null) {
                            val row = sheet.getRow(cref.row)
                            if (row != null) {
                                val cell = row.getCell(cref.col.toInt())
                                if (cell != null) {
                                    createCellValue(cell, path)?.let {
                                        sourceData.rangeNameDataMap.put(
                                            rangeName,
                                            if (rangeName.contains("PERIOD")) {
                                                DateDataValueType(it)
                                            } else {
                                                it
                                            }
                                        )
                                    }
                                }
                            }
                        }
                    }
                } else if (rangeValues.size > 1) {
                    warnings.add("Ignored multiple cell range definition $rangeName in sheet $path")
                }
            }

            warnings
        }
    }

    /**
     * This will try to parse values in the cells to the right of any label identified as either
     * a business data section header (e.g. self-employment) or a value identified as a key value
     * (e.g. VAT_BOX_1 or VAT_PERIOD_END).
     */
    private fun loadLabelledKeyValues(
        nino: String,
        wb: Workbook,
        path: String
    ) = runCatching {
        // Warnings stay empty here, so this reader reports problems only by failing.
        val warnings = mutableListOf<String>()
        // only sheets starting with mtd_ are searched
        val sheets = wb.sheetIterator()
            .asSequence()
            .filter { sheet ->
                sheet.sheetName.lowercase().startsWith("mtd_")
            }

        // Only sheets whose name starts with "mtd_", in any letter case, are read. ninoMatch and
        // colDataMap are set up again for each sheet, so a NINO mismatch on one sheet does not
        // carry over to the next.
        sheets.forEach { sheet ->

            var ninoMatch = true
            // values are collected per column index, so that multiple columns
            // sharing the same key end up in a stack ready to be added to the
            // source data lookup lists
            val colDataMap = mutableMapOf<Int, MutableList<Pair<String, IDataValueType>>>()

            sheet.rowIterator().asSequence().forEachIndexed { rowIdx, row ->
                val colCount = row.lastCellNum.toInt()
                var colIdx = 0
                while (colIdx < colCount) {
                    val cell = row.getCell(colIdx++)
                    // Only text cells can act as labels; numbers, booleans and formulas are passed
                    // over.
                    if (cell?.cellType == CellType.STRING) {
                        val keyName = cell.stringCellValue.filter { it.isLetterOrDigit() }.lowercase()
                        if (sourceDataMapping.isNinoFilterField(keyName)) {
                            // The NINO is taken from the cell right of the label, whatever its
                            // type, via createCellValue and toString.
                            row.getCell(colIdx)?.let { ninoCell ->
                                createCellValue(ninoCell, path)?.let { ninoCellValue ->
                                    val fileNino = ninoCellValue.toString()
                                    if (fileNino.isNotBlank()) {
                                        ninoMatch = lenientMatches(fileNino, nino)
                                        if (ninoMatch) {
                                            Log.i {
                                                "Including sheet ${sheet.sheetName} from row ${rowIdx}" +
                                                        " as NI ${fileNino} matches"
                                            }
                                        } else {
                                            Log.i {
                                                "Ignoring sheet ${sheet.sheetName} from row ${rowIdx}" +
                                                        " because NI number is ${fileNino} c.f. ${nino}"
                                            }
                                        }
                                    }
                                }
                            }
                            // The rest of a NINO row is never read as data.
                            colIdx = colCount
                            continue
                        }

                        // if the NINO filter didn't match then this cell is uninteresting
                        if (!ninoMatch) {
                            // Unlike the CSV reader, a mismatch skips only this cell, so a later
                            // NINO label on the same row can still switch reading back on.
                            continue
                        }

                        if (sourceDataMapping.isSectionHeading(keyName)) {
                            if (colDataMap.isNotEmpty()) {
                                Log.i { "Adding ${colDataMap.size} columns of data from sheet ${sheet.sheetName} for ${colDataMap[1]?.getOrNull(0)?.first}" }
                                for (column in colDataMap.toSortedMap().values) {
                                    sourceData.addDataPairs(column)
                                }
                                colDataMap.clear()
                            }
                            // As in the CSV reader, the heading is filed under the index of the
                            // column to its right.
                            createCellValue(cell, path)?.let { value ->
                                val keyValuePair = Pair(keyName, value)
                                colDataMap.getOrPut(colIdx) { mutableListOf() }.add(keyValuePair)
                            }
                        } else if (sourceDataMapping.isKnownKey(keyName)) {
                            // Empty cells add nothing but still advance the index, so values keep
                            // their column positions across rows.
                            while (colIdx < colCount) {
                                val vCell = row.getCell(colIdx)
                                if (vCell != null) {
                                    createCellValue(vCell, path)?.let { value ->
                                        val keyValuePair = Pair(keyName, value)
                                        colDataMap.getOrPut(colIdx) { mutableListOf() }.add(keyValuePair)
                                    }
                                }
                                colIdx++
                            }
                        }
                    }
                }
            }

            // Flushes the last section of each sheet.
            if (colDataMap.isNotEmpty()) {
                Log.i { "Adding ${colDataMap.size} columns of data from sheet ${sheet.sheetName} for ${colDataMap[1]?.getOrNull(0)?.first}" }
                for (column in colDataMap.toSortedMap().values) {
                    sourceData.addDataPairs(column)
                }
            }
        }

        // Runs once, after all matching sheets have been added.
        sourceData.finaliseBusinessData()

        warnings
    }

    private fun createCellValue(
        cell: Cell,
        path: String
    ): IDataValueType? {
        // The reference includes the sheet name, so each value can be traced to its source cell.
        val cellRef = CellReference(cell).formatAsString(true)

        return when {
            cell.cellType == CellType.STRING -> {
                StringDataValueType(cell.stringCellValue, cellRef, path)
            }

            // BigDecimal.valueOf uses the double's decimal form, so 12.345 rounds half up to 12.35
            // rather than 12.34.
            cell.cellType == CellType.NUMERIC -> {
                // MTD data must be 2DP
                val twoDPValue = BigDecimal.valueOf(cell.numericCellValue)
                    .setScale(2, RoundingMode.HALF_UP)
                DoubleDataValueType(twoDPValue.toDouble(), cellRef, path)
            }

            cell.cellType == CellType.BOOLEAN -> {
                BooleanDataValueType(cell.booleanCellValue, cellRef, path)
            }

            // Formulas are not recalculated; the result cached in the file is used. An error or
            // blank result gives null.
            cell.cellType == CellType.FORMULA -> {
                when {
                    cell.cachedFormulaResultType == CellType.STRING -> {
                        StringDataValueType(cell.stringCellValue, cellRef, path)
                    }

                    cell.cachedFormulaResultType == CellType.NUMERIC -> {
                        val twoDPValue = BigDecimal.valueOf(cell.numericCellValue)
                            .setScale(2, RoundingMode.HALF_UP)
                        DoubleDataValueType(twoDPValue.toDouble(), cellRef, path)
                    }

                    cell.cachedFormulaResultType == CellType.BOOLEAN -> {
                        BooleanDataValueType(cell.booleanCellValue, cellRef, path)
                    }

                    else -> {
                        null
                    }
                }
            }

            else -> null
        }
    }

    /**
     * Delegates to SourceData, so the result reflects only the most recent load.
     */
    fun checkForAnyData() = sourceData.hasAnyData()

    /**
     * Either the loaded DataStruct list or the error that stopped loading.
     */
    sealed class DataStructLoadResult {
        data class Success(val dataStructs: List<DataStruct>) : DataStructLoadResult()
        data class Failure(val error: Throwable) : DataStructLoadResult()
    }

    companion object {
        /**
         * Splits one line on delimChar, honouring double quotes. Inside quotes the delimiter is
         * kept as text and a doubled quote gives one quote. Every field is trimmed, including
         * quoted ones, so "\" a \",2" gives ["a","2"]. A quote left unclosed runs to the end of
         * the line.
         */
        fun parseCsvLine(line: String, delimChar: Char): List<String> {
            val result = mutableListOf<String>()
            var currentField = StringBuilder()
            var inQuotes = false
            var i = 0

            while (i < line.length) {
                val c = line[i]
                if (inQuotes) {
                    if (c == '\"') {
                        if (i + 1 < line.length && line[i + 1] == '\"') {
                            // Escaped double quote
                            currentField.append('\"')
                            // Steps over the second quote of the pair so it does not end the
                            // field.
                            i++
                        } else {
                            // End of quoted field
                            inQuotes = false
                        }
                    } else {
                        currentField.append(c)
                    }
                } else {
                    when (c) {
                        '\"' -> inQuotes = true
                        delimChar -> {
                            // End of field
                            result.add(currentField.toString().trim())
                            currentField = StringBuilder()
                        }

                        else -> currentField.append(c)
                    }
                }
                i++
            }

            // The last field is always added, even when empty, so "a," gives ["a",""] and an empty
            // line gives one empty field.
            result.add(currentField.toString().trim())
            return result
        }
    }
}

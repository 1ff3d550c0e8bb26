package uk.co.norviria.pcitsabridge.model

import SelbeVan.DataType
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.plus

class DateDataValueType(value: Double, cellReference: String, path: String) :
    DataValueType<Double>(value, cellReference, path) {

    constructor(value: String, cellReference: String, path: String) : this(value.toDateDouble(), cellReference, path)

    constructor(iDataValueType: IDataValueType) : this(
        if (iDataValueType.dataType() == DataType.STRING) iDataValueType.toString().toDateDouble() else iDataValueType.toDouble(),
        iDataValueType.cellReference,
        iDataValueType.path
    )

    override fun toString(): String {

        // 0.0 is what toDateDouble returns for blank or unparseable text, so it prints empty.
        if (value == 0.0)
            return ""

        // Convert Excel epoch (December 31, 1899) to Unix epoch (January 1, 1970)
        val excelEpochDifference = 25569  // Number of days between Dec 31, 1899 and January 1, 1970

        // Convert Excel date to days since the Unix epoch
        val daysSinceUnixEpoch = (value - excelEpochDifference).toInt()

        // Create a LocalDate from the daysSinceUnixEpoch
        val unixEpoch = LocalDate(1970, 1, 1)
        // toInt truncates any fraction, so 25570.9 still prints 1970-01-02.
        val date = unixEpoch.plus(daysSinceUnixEpoch, DateTimeUnit.DAY)

        return date.toString()
    }

    override fun deepClone(): IDataValueType {
        return DateDataValueType(this.value, cellReference, path)
    }
}

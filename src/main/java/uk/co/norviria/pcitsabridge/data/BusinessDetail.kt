/*
 * Gives a typed, read-only view of one business's details, which are held in a generic DataStruct.
 * By default that struct is a fresh "BusinessDetail" struct from SourceDataMapping. Plain fields
 * are read by key through getStringValue. Nested groups (latency details, accounting periods,
 * quarterly choice) are looked up as struct values and wrapped in their own types on each access.
 * Nothing is cached, so every getter reads the struct as it stands, and values written through the
 * IDataStruct members at the end show up in later reads. This is a data class with one constructor
 * property, so equality and hashing depend on dataStruct alone.
 */
package uk.co.norviria.pcitsabridge.data

import SelbeVan.ValueMap

import io.fluidsonic.country.Country
import io.fluidsonic.country.CountryCode
import io.fluidsonic.i18n.name

import uk.co.norviria.pcitsabridge.model.AddDataResult
import uk.co.norviria.pcitsabridge.model.DataStruct
import uk.co.norviria.pcitsabridge.model.DataStructValueType
import uk.co.norviria.pcitsabridge.model.IDataStruct
import uk.co.norviria.pcitsabridge.model.IDataValueType
import uk.co.norviria.pcitsabridge.model.ListDataValueType
import uk.co.norviria.pcitsabridge.model.SourceDataMapping

data class BusinessDetail(val dataStruct: DataStruct = SourceDataMapping.createDataStruct("BusinessDetail")) : IDataStruct {
    val businessId: String get() {
        return this.getStringValue("businessId")
    }

    val typeOfBusiness: String get() {
        return this.getStringValue("typeOfBusiness")
    }

    val tradingName: String get() {
        return this.getStringValue("tradingName")
    }

    val yearOfMigration: String get() {
        return this.getStringValue("yearOfMigration")
    }

    fun getFirstAccountingPeriodStartDate(): String {
        return this.getStringValue("firstAccountingPeriodStartDate")
    }

    fun getFirstAccountingPeriodEndDate(): String {
        return this.getStringValue("firstAccountingPeriodEndDate")
    }

    val latencyDetails: LatencyDetails? get() {
        // A new LatencyDetails wraps the nested struct on every read. The result is null when the
        // key is missing, or when it holds a value that is not a DataStructValueType, because the
        // safe cast turns that into null.
        val latencyDetailsStruct = this.dataStruct.getDataValue("latencyDetails") as? DataStructValueType
        return latencyDetailsStruct?.value?.let { LatencyDetails(it) }
    }

    fun getAccountingPeriods(): List<AccountingPeriod> {
        // A missing or non-list "accountingPeriods" value gives an empty list. In a list that is
        // present, every item must be a DataStructValueType, or the hard cast throws
        // ClassCastException.
        val accountingPeriodsValue = this.dataStruct.getDataValue("accountingPeriods") as? ListDataValueType
        return accountingPeriodsValue?.value?.map { AccountingPeriod((it as DataStructValueType).value) }
            ?: emptyList()
    }

    val quarterlyTypeChoice: QuarterlyTypeChoice? get() {
        val quarterlyTypeChoiceStruct = this.dataStruct.getDataValue("quarterlyTypeChoice") as? DataStructValueType
        return quarterlyTypeChoiceStruct?.value?.let { QuarterlyTypeChoice(it) }
    }

    /**
     * The result comes from the quarterly choice. When "quarterlyTypeChoice" is absent,
     * ReportingType.find receives null, so the result in that case depends on find.
     */
    val reportingType: ReportingType get() {
        return ReportingType.find(this.quarterlyTypeChoice?.quarterlyPeriodType)
    }

    val accountingType: String get() {
        return this.getStringValue("accountingType")
    }

    val commencementDate: String get() {
        return this.getStringValue("commencementDate")
    }

    val cessationDate: String get() {
        return this.getStringValue("cessationDate")
    }

    val businessAddressLineOne: String get() {
        return this.getStringValue("businessAddressLineOne")
    }

    val businessAddressLineTwo: String get() {
        return this.getStringValue("businessAddressLineTwo")
    }

    val businessAddressLineThree: String get() {
        return this.getStringValue("businessAddressLineThree")
    }

    val businessAddressLineFour: String get() {
        return this.getStringValue("businessAddressLineFour")
    }

    /**
     * Keeps the four lines in their order and drops empty or whitespace-only ones; for example, "1
     * High St", "", "Town", " " gives ["1 High St", "Town"].
     */
    val addressLines: List<String> get() {
        return listOf(
            businessAddressLineOne,
            businessAddressLineTwo,
            businessAddressLineThree,
            businessAddressLineFour
        ).filter { it.isNotBlank() }
    }

    val postcode: String get() {
        return this.getStringValue("businessAddressPostcode")
    }

    fun getCountryCode(): String {
        return this.getStringValue("businessAddressCountryCode")
    }

    /**
     * The stored code is matched against ISO 3166 alpha-2 codes, as HMRC gives them. Every call
     * scans the whole country list.
     */
    val country: String get() {
        // The comparison calls getCountryCode again for each country tried, and the first country
        // whose alpha-2 code equals the stored text is taken.
        val cc: Country? = Country.all.find { value ->
            value.code(CountryCode.Format.iso3166_alpha2) == this.getCountryCode()
        }
        // When nothing matches, such as a missing code or a code in another format, the result is
        // an empty string rather than null.
        return cc?.name ?: ""
    }

    /**
     * The IDataStruct members from here on forward to dataStruct unchanged. Reading or writing
     * through this wrapper therefore acts on the same struct that the typed getters read.
     */
    override fun hasData(): Boolean {
        return this.dataStruct.hasData()
    }

    override fun getDataValue(name: String): IDataValueType? {
        return this.dataStruct.getDataValue(name)
    }

    override fun getStringOrNull(name: String): String? {
        return this.dataStruct.getStringOrNull(name)
    }

    override fun getStringValue(name: String): String {
        return this.dataStruct.getStringValue(name)
    }

    override fun getDoubleOrNull(name: String): Double? {
        return this.dataStruct.getDoubleOrNull(name)
    }

    override fun getDoubleValue(name: String): Double {
        return this.dataStruct.getDoubleValue(name)
    }

    override fun getBooleanOrNull(name: String): Boolean? {
        return this.dataStruct.getBooleanOrNull(name)
    }

    override fun getListDataStruct(name: String): List<DataStruct> {
        return this.dataStruct.getListDataStruct(name)
    }

    override fun getDataEntry(name: String): MutableMap.MutableEntry<ValueMap, IDataValueType?>? {
        return this.dataStruct.getDataEntry(name)
    }

    override fun getDataEntries(): MutableSet<MutableMap.MutableEntry<ValueMap, IDataValueType?>> {
        return this.dataStruct.getDataEntries()
    }

    override fun tryAddStringValue(name: String, newVal: String, cellReference: String, path: String): AddDataResult {
        return this.dataStruct.tryAddStringValue(name, newVal, cellReference, path)
    }

    override fun tryAddDataValue(name: String, newVal: IDataValueType): AddDataResult {
        return this.dataStruct.tryAddDataValue(name, newVal);
    }

    override fun removeDataValue(name: String): Boolean {
        return this.dataStruct.removeDataValue(name)
    }

}

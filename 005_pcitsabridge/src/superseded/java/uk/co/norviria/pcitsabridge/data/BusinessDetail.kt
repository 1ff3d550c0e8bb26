/*
 * Wraps a DataStruct built from the "BusinessDetail" mapping and exposes its fields as typed,
 * read-only properties. Because IDataStruct calls are delegated to that same struct, values added
 * through the interface show up in these properties. Every property is a getter, so each read
 * looks the value up again instead of caching it.
 */
package uk.co.norviria.pcitsabridge.data

import io.fluidsonic.country.Country
import io.fluidsonic.country.CountryCode
import io.fluidsonic.i18n.getName
import uk.co.norviria.pcitsabridge.model.DataStruct
import uk.co.norviria.pcitsabridge.model.DataStructValueType
import uk.co.norviria.pcitsabridge.model.IDataStruct
import uk.co.norviria.pcitsabridge.model.ListDataValueType
import uk.co.norviria.pcitsabridge.model.SourceDataMapping

data class BusinessDetail(val dataStruct: DataStruct = SourceDataMapping.createDataStruct("BusinessDetail") ) : IDataStruct by dataStruct {
    val businessId get() = getStringValue("businessId")
    val typeOfBusiness get() = getStringValue("typeOfBusiness")
    val tradingName get() = getStringValue("tradingName")
    val yearOfMigration get() = getStringValue("yearOfMigration")
    val firstAccountingPeriodStartDate get() = getStringValue("firstAccountingPeriodStartDate")
    val firstAccountingPeriodEndDate get() = getStringValue("firstAccountingPeriodEndDate")
    /**
     * A missing entry, or one that is not a struct value, gives null rather than an error.
     */
    val latencyDetails get() = (dataStruct.getDataValue("latencyDetails") as? DataStructValueType)?.value?.let { LatencyDetails(it) }
    /**
     * Missing or non-list data yields an empty list, so callers can iterate without checking for
     * null.
     */
    val accountingPeriods get() = (dataStruct.getDataValue("accountingPeriods") as? ListDataValueType)?.value?.map { AccountingPeriod((it as DataStructValueType).value) } ?: listOf()
    val quarterlyTypeChoice get() = (dataStruct.getDataValue("quarterlyTypeChoice") as? DataStructValueType)?.value?.let { QuarterlyTypeChoice(it) }
    val reportingType get() =  ReportingType.find(quarterlyTypeChoice?.quarterlyPeriodType)
    val commencementDate get() = getStringValue("commencementDate")
    val cessationDate get() = getStringValue("cessationDate")
    val businessAddressLineOne get() = getStringValue("businessAddressLineOne")
    val businessAddressLineTwo get() = getStringValue("businessAddressLineTwo")
    val businessAddressLineThree get() = getStringValue("businessAddressLineThree")
    val businessAddressLineFour get() = getStringValue("businessAddressLineFour")
    /**
     * Blank lines are dropped so a formatted address has no gaps; if all four are blank the list
     * is empty.
     */
    val addressLines get() = listOf(businessAddressLineOne, businessAddressLineTwo, businessAddressLineThree, businessAddressLineFour).filter { it.isNotBlank() }
    val postcode get() = getStringValue("businessAddressPostcode")
    val countryCode get() = getStringValue("businessAddressCountryCode")
    /**
     * Only ISO 3166 alpha-3 codes match, e.g. "GBR"; a two-letter code or an unknown code gives an
     * empty string.
     */
    val country get() = Country.all.firstOrNull { it.code(CountryCode.Format.iso3166_alpha3) == countryCode }?.let { it.getName() } ?: ""

}

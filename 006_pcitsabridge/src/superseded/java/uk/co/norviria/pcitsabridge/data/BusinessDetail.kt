/*
 * Holds one business's details as a serializable record of plain strings, with getters that derive
 * its reporting type, non-blank address lines and country name on each read.
 */
package uk.co.norviria.pcitsabridge.data

import io.fluidsonic.country.Country
import io.fluidsonic.country.CountryCode
import io.fluidsonic.i18n.name
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys missing from decoded input come back as empty strings,
 * null or an empty list.
 */
@Serializable
data class BusinessDetail(
    val businessId: String = "",
    val typeOfBusiness: String = "",
    val tradingName: String = "",

    val yearOfMigration: String = "",
    val firstAccountingPeriodStartDate: String = "",
    val firstAccountingPeriodEndDate: String = "",

    val latencyDetails: LatencyDetails? = null,
    val accountingPeriods: List<AccountingPeriod> = emptyList(),
    val quarterlyTypeChoice: QuarterlyTypeChoice? = null,

    val commencementDate: String = "",
    val cessationDate: String = "",
    val businessAddressLineOne: String = "",
    val businessAddressLineTwo: String = "",
    val businessAddressLineThree: String = "",
    val businessAddressLineFour: String = "",
    val postcode: String = "",
    val countryCode: String = "",
) {

    val reportingType: ReportingType get() = ReportingType.find(
        quarterlyTypeChoice?.quarterlyPeriodType
    )

    /**
     * Keeps the original order; for example "1 High St", "", " ", "Leeds" gives ["1 High St",
     * "Leeds"].
     */
    val addressLines: List<String> get() = listOf(
        businessAddressLineOne,
        businessAddressLineTwo,
        businessAddressLineThree,
        businessAddressLineFour,
    ).filter { it.isNotBlank() }

    /**
     * Compares countryCode exactly against ISO 3166 alpha-3 codes such as "GBR"; an unmatched or
     * blank code yields "".
     */
    val country: String get() = Country.all
        .find { it.code(CountryCode.Format.iso3166_alpha3) == countryCode }
        ?.name
        .orEmpty()
}

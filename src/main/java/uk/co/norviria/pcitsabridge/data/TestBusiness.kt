/*
 * Holds one business record as kotlinx.serialization data classes, with latency and
 * quarterly-period details nested as their own serializable types. Every property is a nullable
 * String or nested object defaulting to null, so a decoder can build an instance when any key is
 * absent.
 */
package uk.co.norviria.pcitsabridge.data

import kotlinx.serialization.Serializable

/**
 * Dates, codes and address parts stay raw strings; nothing here parses or checks their format.
 */
@Serializable
data class TestBusiness(
    val typeOfBusiness: String? = null,
    val tradingName: String? = null,
    val firstAccountingPeriodStartDate: String? = null,
    val firstAccountingPeriodEndDate: String? = null,
    val latencyDetails: LatencyDetails? = null,
    val quarterlyTypeChoice: QuarterlyTypeChoice? = null,
    val accountingType: String? = null,
    val commencementDate: String? = null,
    val cessationDate: String? = null,
    val businessAddressLineOne: String? = null,
    val businessAddressLineTwo: String? = null,
    val businessAddressLineThree: String? = null,
    val businessAddressLineFour: String? = null,
    val businessAddressPostcode: String? = null,
    val businessAddressCountryCode: String? = null,
) {
    /**
     * Two numbered tax-year and indicator pairs, each field optional on its own.
     */
    @Serializable
    data class LatencyDetails(
        val latencyEndDate: String? = null,
        val taxYear1: String? = null,
        val latencyIndicator1: String? = null,
        val taxYear2: String? = null,
        val latencyIndicator2: String? = null,
    )

    /**
     * Either choice field may be missing independently of the other.
     */
    @Serializable
    data class QuarterlyTypeChoice(
        val quarterlyPeriodType: String? = null,
        val taxYearOfChoice: String? = null,
    )
}

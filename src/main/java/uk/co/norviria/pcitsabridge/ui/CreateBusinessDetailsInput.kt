/*
 * Holds the text of a business-details form as one immutable value, with every field defaulting to
 * an empty string so a blank instance needs no arguments.
 */
package uk.co.norviria.pcitsabridge.ui

/**
 * Dates, tax years and indicators are all kept as unparsed strings, so nothing here validates
 * them; as a data class, changing one field means using copy to make a new instance.
 */
data class CreateBusinessDetailsInput(
    val typeOfBusiness: String = "",

    val tradingName: String = "",

    val firstMtdTaxYear: String = "",

    val accountingType: String = "",

    val commencementDate: String = "",

    val cessationDate: String = "",

    val businessAddressLineOne: String = "",

    val businessAddressLineTwo: String = "",

    val businessAddressLineThree: String = "",

    val businessAddressLineFour: String = "",

    val businessAddressPostcode: String = "",

    val businessAddressCountryCode: String = "",

    val latencyEndDate: String = "",

    val taxYear1: String = "",

    val latencyIndicator1: String = "",

    val taxYear2: String = "",

    val latencyIndicator2: String = "",

    val quarterlyPeriodType: String = "",

    val taxYearOfChoice: String = "",

)

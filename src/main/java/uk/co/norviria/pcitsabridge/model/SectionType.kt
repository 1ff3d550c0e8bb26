/*
 * Gives each section type a lowercase string key, and lets a type be found again from its key.
 */
package uk.co.norviria.pcitsabridge.model

enum class SectionType(
    val key: String
) {
    BUSINESS_DETAIL("typeofbusiness"),
    QUARTERLY_UPDATES("quarterlyupdates"),
    ANNUAL_SUMMARY("annualsummary"),
    LOSSES_AND_CLAIMS("lossesandclaims"),
    BSAS_DATA("businesssourceadjustablesummary"),
    TAX_LIABILITY_ADJUSTMENTS("taxliabilityadjustments"),
    VAT_RETURNS("vatreturns");

    companion object {
        /**
         * Matching is exact and case-sensitive, so an unknown key such as "VATRETURNS" returns
         * null.
         */
        fun fromKey(key: String): SectionType? =
            entries.find { it.key == key }
    }
}

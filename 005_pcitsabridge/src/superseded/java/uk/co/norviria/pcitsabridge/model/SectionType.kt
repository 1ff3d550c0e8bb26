/*
 * Lists six section kinds, from business detail to VAT returns.
 */
package uk.co.norviria.pcitsabridge.model

enum class SectionType {
    BUSINESS_DETAIL,
    QUARTERLY_UPDATES,
    ANNUAL_SUMMARY,
    LOSSES_AND_CLAIMS,
    BSAS_DATA,
    VAT_RETURNS
}

/*
 * Lists the section kinds that a SectionDataValueType can carry as a heading value.
 */
package uk.co.norviria.pcitsabridge.model

enum class SectionType {
    BUSINESS_DETAIL,
    QUARTERLY_UPDATES,
    ANNUAL_SUMMARY,
    BSAS_DATA,
    VAT_RETURNS
}

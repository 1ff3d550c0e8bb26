/*
 * Holds a business summary and tax year; the other three fields default to null or an empty list.
 */
package uk.co.norviria.pcitsabridge.data

data class AAAProcessData(
    val businessSummary: BusinessSummary,
    val taxYear: String,
    val fpAAA: FPAnnualAllowAndAdjust? = null,
    val fPropertyDetails: List<ForeignPropertyDetail> = emptyList(),
    val ukpAAA: UKPAnnualAllowAndAdjust? = null
)

/*
 * Bundles nino, a business summary and one return detail into a single value.
 */
package uk.co.norviria.pcitsabridge.data

data class IEReturnProcessData(
    val nino: String,
    val businessSummary: BusinessSummary,
    val ieReturn: IEReturnDetail,
)

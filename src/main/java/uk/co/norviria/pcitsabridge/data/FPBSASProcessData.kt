/*
 * Groups an adjustable summary, a business name and foreign property details into one value.
 */
package uk.co.norviria.pcitsabridge.data

data class FPBSASProcessData(
    val fpBSAdjustableSummary: FPBSAdjustableSummary,
    val businessName: String,
    val fPropertyDetails: List<ForeignPropertyDetail>
) {
    /**
     * Empty when the metadata or its tax year is null.
     */
    val taxYear: String
        get() = fpBSAdjustableSummary.metadata?.taxYear ?: ""
}

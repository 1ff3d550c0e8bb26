/*
 * Bundles a summary with a business name; taxYear defaults to empty.
 */
package uk.co.norviria.pcitsabridge.data

data class SEBSASProcessData(
    val seBSAdjustableSummary: SEBSAdjustableSummary,
    val businessName: String
) {
    val taxYear: String
        get() = seBSAdjustableSummary.metadata?.taxYear ?: ""
}

/*
 * Bundles an adjustable summary with its business name; the tax year falls back to an empty
 * string.
 */
package uk.co.norviria.pcitsabridge.data

data class UKPBSASProcessData(val ukpBSAdjustableSummary: UKPBSAdjustableSummary,
                              val businessName: String)
{
    /** tax year from the metadata.  */
    fun getTaxYear(): String = this.ukpBSAdjustableSummary.metadata?.taxYear ?: ""
}

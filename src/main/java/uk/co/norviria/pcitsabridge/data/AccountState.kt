/*
 * Holds an account's return details, VAT obligations and final declaration obligations as one
 * serializable snapshot, and reports whether any of them falls due soon.
 */
package uk.co.norviria.pcitsabridge.data

import kotlin.time.Clock
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.serialization.Serializable
import uk.co.norviria.util.PeriodUtil

@Serializable
data class AccountState(
    val bsToIEReturnDetails: Map<String, List<IEReturnDetail>>? = null,
    val vatObligations: List<VatObligations.VatObligation>? = null,
    val finalDeclarationObligations: List<FinalDeclarationObligations>? = null
) {
    /**
     * True if any unfulfilled return, open VAT obligation or final declaration
     * obligation falls due before the given number of days from now.
     */
    fun dueInDays(days: Int): Boolean {
        // With days = 7, the cutoff is now plus seven days; a due date must fall strictly before
        // it.
        val horizon = Clock.System.now() + days.toDuration(DurationUnit.DAYS)

        // Return details from every map key are checked together; a null map counts as nothing
        // due.
        val bsDue = bsToIEReturnDetails?.values?.flatten()?.any {
            !it.isFulfilled && PeriodUtil.instantFromIsoDate(it.dueByIso) < horizon
        } ?: false
        if (bsDue) return true

        val vatDue = vatObligations?.any {
            it.open && PeriodUtil.instantFromIsoDate(it.due) < horizon
        } ?: false
        if (vatDue) return true

        // Unlike the earlier checks, no open or fulfilled flag is tested here, so any listed due
        // date before the cutoff counts.
        val finalDue = finalDeclarationObligations?.any { ob ->
            ob.obligations.any { PeriodUtil.instantFromIsoDate(it.dueDate) < horizon }
        } ?: false

        return finalDue
    }
}

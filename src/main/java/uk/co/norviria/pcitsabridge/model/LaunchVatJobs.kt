/*
 * Starts four concurrent VAT requests as child coroutines of the receiver scope; it returns no
 * Job, so completion can only be tracked through that scope.
 */
package uk.co.norviria.pcitsabridge.model

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import uk.co.norviria.util.PeriodUtil

internal fun CoroutineScope.launchVatJobs(model: AppModel, vrn: String) {
    // Computed once, so the obligations, payments and liabilities calls all use the same date
    // range.
    val (fromLD, toLD) = PeriodUtil.yearToNow()
    launch { model.getVatObligations(vrn, fromLD.toString(), toLD.toString()) }
    launch { model.getVatPayments(vrn, fromLD.toString(), toLD.toString()) }
    launch { model.getVatLiabilities(vrn, fromLD.toString(), toLD.toString()) }
    launch { model.getVatPenalties(vrn) }
}

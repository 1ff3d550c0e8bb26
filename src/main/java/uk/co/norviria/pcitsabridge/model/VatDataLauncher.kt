/*
 * Starts five VAT fetches for one VRN in a scope the caller supplies, and returns nothing to wait
 * on.
 */
package uk.co.norviria.pcitsabridge.model

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import uk.co.norviria.util.PeriodUtil

internal class VatDataLauncher(
    private val model: AppModel,
    private val vrn: String,
) {
    /**
     * Each launch is its own coroutine, so the fetches run concurrently and may finish in any
     * order.
     */
    fun launchIn(scope: CoroutineScope) {
        scope.launch { VatCustomerInfoFetch(model, vrn).fetch() }

        // One call gives the obligations, payments and liabilities fetches the same window.
        val (fromLD, toLD) = PeriodUtil.yearToNow()

        scope.launch { model.fetchVatObligations(vrn, fromLD, toLD) }
        scope.launch { VatPaymentsFetch(model, vrn, fromLD, toLD).fetch() }
        scope.launch { VatLiabilitiesFetch(model, vrn, fromLD, toLD).fetch() }
        scope.launch { VatPenaltiesFetch(model,vrn).fetch() }
    }
}

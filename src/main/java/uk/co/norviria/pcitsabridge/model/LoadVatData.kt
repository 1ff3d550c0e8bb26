/*
 * Fetches customer info, obligations, payments, liabilities and penalties for a vrn, each in its
 * own coroutine, and returns only when all five have finished.
 */
package uk.co.norviria.pcitsabridge.model

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

import uk.co.norviria.util.PeriodUtil

internal suspend fun AppModel.loadVatData(
    ac: ActiveAccount, vrn: String
) {
    // If any fetch fails, coroutineScope cancels the others and rethrows the failure.
    coroutineScope {
        launch {
            fetchVatCustomerInfo(vrn)
        }
        // One date range, taken from the account's tax year, is shared by the three date-bounded
        // fetches.
        val (fromLD, toLD) = PeriodUtil.datesFromTaxYear(ac.taxYear, true)
        launch {
            fetchVatObligations(vrn, fromLD, toLD)
        }
        launch {
            fetchVatPayments(vrn, fromLD, toLD)
        }
        launch {
            fetchVatLiabilities(vrn, fromLD, toLD)
        }
        launch {
            fetchVatPenalties(vrn)
        }
    }
}

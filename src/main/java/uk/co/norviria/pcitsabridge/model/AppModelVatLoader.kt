/*
 * Launches five independent VAT loads for one vrn in the caller's scope. Obligations, payments and
 * liabilities share one date range, while penalties and info take only vrn.
 */
package uk.co.norviria.pcitsabridge.model

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import uk.co.norviria.util.PeriodUtil

internal class AppModelVatLoader(
    private val model: AppModel,
    private val vrn: String,
) {
    fun CoroutineScope.loadVat() {
        // The range is computed once before any launch, so all three dated loaders get the same
        // bounds; loadVat returns without waiting.
        val (fromLD, toLD) = PeriodUtil.yearToNow()
        launch { AppModelVatObligationsLoader(model, vrn, fromLD, toLD).invoke() }
        launch { AppModelVatPaymentsLoader(model, vrn, fromLD, toLD).invoke() }
        launch { AppModelVatLiabilitiesLoader(model, vrn, fromLD, toLD).invoke() }
        launch { AppModelVatPenaltiesLoader(model, vrn).invoke() }
        launch { AppModelVatInfoLoader(model, vrn).invoke() }
    }
}

package uk.co.norviria.pcitsabridge.model

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import uk.co.norviria.util.PeriodUtil

class VrnJobsLauncher(private val appModel: AppModel, private val vrn:String) :suspend (CoroutineScope) -> Unit {

    //START FLOW FROM HERE AFTER THE VRN is KNOWN.....
    override suspend operator fun invoke(scope: CoroutineScope){

        // Jobs run concurrently; launch order does not order completion, and invoke returns
        // without waiting.
        scope.launch { appModel.fetchVatCustomerInfo(vrn) }

        // period from the start of the year up to today
        val (fromLD, toLD) = PeriodUtil.yearToNow()

        // The range is computed once, so all three period jobs query the same dates.
        scope.launch { appModel.fetchVatObligations(vrn, fromLD, toLD) }
        scope.launch { appModel.fetchVatPayments(vrn, fromLD, toLD) }
        scope.launch { appModel.fetchVatLiabilities(vrn, fromLD, toLD) }

        scope.launch { appModel.fetchVatPenalties(vrn) }

    }
}

/*
 * Pairs a tax year with its business summaries only when the scope grants ITSA access. A null
 * scope, a blank year or null summaries give null.
 */
package uk.co.norviria.pcitsabridge.model

import uk.co.norviria.pcitsabridge.data.BusinessSummary
import uk.co.norviria.pcitsabridge.network.HmrcAccessScope

internal class SummaryPairing {

    operator fun invoke(
        access: HmrcAccessScope?,
        taxYear: String,
        summaries: List<BusinessSummary>?,
    ): Pair<String, List<BusinessSummary>>? =
        if (access?.itsaAccess != true) null
        else if (taxYear.isNotBlank() && summaries != null) Pair(taxYear, summaries)
        else null
}

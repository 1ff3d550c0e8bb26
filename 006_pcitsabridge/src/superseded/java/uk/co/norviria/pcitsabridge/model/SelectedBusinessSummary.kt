/*
 * Finds the first summary whose type or trading name leniently matches the tab, or whose id equals
 * it exactly; otherwise the result is null.
 */
package uk.co.norviria.pcitsabridge.model

import uk.co.norviria.pcitsabridge.data.BusinessSummary

internal fun selectedBusinessSummary(businessSummaries: List<BusinessSummary>?, selectedTab: String) =
    businessSummaries?.find { s ->
        selectedTab.lenientMatches(s.typeOfBusiness)
                || selectedTab.lenientMatches(s.tradingName)
                || selectedTab == s.businessId
    }

/*
 * Returns the first summary, in list order, whose type of business or trading name equals the
 * selected tab, or null for a null list or no match.
 */
package uk.co.norviria.pcitsabridge.model

import uk.co.norviria.pcitsabridge.data.BusinessSummary

internal fun selectedBusinessSummary(
    businessSummaries: List<BusinessSummary>?,
    selectedTab: String?,
): BusinessSummary? =
    businessSummaries?.firstOrNull { summary ->
        summary.typeOfBusiness == selectedTab || summary.tradingName == selectedTab
    }

/*
 * Finds the detail for the selected summary's businessId, giving null when the summary or id is
 * null or the key is absent.
 */
package uk.co.norviria.pcitsabridge.model

import uk.co.norviria.pcitsabridge.data.BusinessDetail
import uk.co.norviria.pcitsabridge.data.BusinessSummary

internal fun selectedBusinessDetail(
    businessSummary: BusinessSummary?,
    businessDetails: Map<String, BusinessDetail>,
): BusinessDetail? = businessSummary?.businessId?.let(businessDetails::get)

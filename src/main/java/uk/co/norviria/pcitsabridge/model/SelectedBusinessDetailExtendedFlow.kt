/*
 * Builds an extended business record from a business detail and lookups keyed by its businessId. A
 * null detail or a missing accounting type gives null. Periods of account and late accounting date
 * rule may be absent.
 */
package uk.co.norviria.pcitsabridge.model

import uk.co.norviria.pcitsabridge.data.BusinessDetail
import uk.co.norviria.pcitsabridge.data.BusinessDetailExtended
import uk.co.norviria.pcitsabridge.data.LateAccountingDateRule
import uk.co.norviria.pcitsabridge.data.PeriodsOfAccount

internal fun selectedBusinessDetailExtended(
    businessDetail: BusinessDetail?,
    accountingTypeMap: Map<String, String>,
    periodsOfAccountMap: Map<String, PeriodsOfAccount>,
    lateAcDateRuleMap: Map<String, LateAccountingDateRule>
): BusinessDetailExtended? {
    if (businessDetail == null) return null
    return BusinessDetailExtended(
        businessDetail = businessDetail,
        accountingType = accountingTypeMap[businessDetail.businessId] ?: return null,
        periodsOfAccount = periodsOfAccountMap[businessDetail.businessId],
        lateAcDateRule = lateAcDateRuleMap[businessDetail.businessId]
    )
}

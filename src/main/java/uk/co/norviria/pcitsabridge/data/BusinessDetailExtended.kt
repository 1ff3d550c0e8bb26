/*
 * Groups a BusinessDetail with accounting type, optional periods of account and late-date rule.
 */
package uk.co.norviria.pcitsabridge.data

data class BusinessDetailExtended(
    val businessDetail: BusinessDetail,
    val accountingType: String,
    val periodsOfAccount: PeriodsOfAccount?,
    val lateAcDateRule: LateAccountingDateRule? = null
)

/*
 * Serializable record of whether periods of account apply, when submitted, and their optional date
 * ranges.
 */
package uk.co.norviria.pcitsabridge.data

import kotlinx.serialization.Serializable

@Serializable
data class PeriodsOfAccount(
    val submittedOn:String? = null,
    val periodsOfAccount: Boolean,
    val periodsOfAccountDates:List<PeriodOfAccountDate>?=null

){
    /**
     * Dates stay plain strings, unparsed and unchecked here.
     */
    @Serializable
    data class PeriodOfAccountDate(
        val startDate: String,
        val endDate: String,
    )
}

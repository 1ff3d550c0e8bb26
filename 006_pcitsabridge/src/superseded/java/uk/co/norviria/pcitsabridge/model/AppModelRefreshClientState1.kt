/*
 * Rebuilds the stored account state of every client that has ITSA authority, after an initial
 * delay. For each of the client's businesses it fetches the business detail and the last periodic
 * submission. It then builds that business's return details, either from live obligations or, in
 * test mode, from a computed schedule. The per-business lists are wrapped in an AccountState and
 * upserted one client at a time for the active account. The refresh flag is cleared in a finally
 * block whatever the outcome.
 */
package uk.co.norviria.pcitsabridge.model

import java.time.Duration
import kotlinx.coroutines.delay
import kotlinx.datetime.LocalDate
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.time.Duration.Companion.milliseconds
import uk.co.norviria.common.log.Log
import uk.co.norviria.pcitsabridge.data.AccountState
import uk.co.norviria.pcitsabridge.data.BusinessType
import uk.co.norviria.pcitsabridge.data.ClientSettings
import uk.co.norviria.pcitsabridge.data.IEReturnDetail
import uk.co.norviria.pcitsabridge.data.ReportingType
import uk.co.norviria.pcitsabridge.data.createReturnDetails
import uk.co.norviria.pcitsabridge.data.itsaSignupDetails
import uk.co.norviria.pcitsabridge.data.vatSignupDetails
import uk.co.norviria.util.PeriodUtil

internal suspend fun AppModel.refreshClientState(
    delayMillis: Long,
    clients: List<ClientSettings>,
    activeAccount: ActiveAccount,
) {
    // The try/finally resets the flag even when the delay is cancelled or a call throws, but the
    // exception still propagates and stops the remaining clients.
    try {

        delay(delayMillis.milliseconds)

        // Clients whose ITSA signup details are null or lack authority are skipped, so their
        // stored state is left unchanged.
        clients.filter { it.itsaSignupDetails?.hasAuthority == true }.forEach { client ->

            val taxYearDates = PeriodUtil.datesFromTaxYear(client.activeTaxYear)
            val fromLD = taxYearDates.first
            val toLD = taxYearDates.second
            val fromDate = fromLD.toString()
            val toDate = toLD.toString()

            // Results are keyed by the business's uniqueDescription, while submissionPeriodMap
            // below is keyed by businessId.
            val bsToIEReturnDetails = mutableMapOf<String, List<IEReturnDetail>>()

            // A failed business-list call gives null, so no businesses are processed and the
            // client is saved with an empty details map.
            val bsList = hmrcService.getBusinessList(client.nino, govTestScenario = "STATEFUL").getOrNull()
            val submissionPeriodMap = mutableMapOf<String, Pair<String, String>>()
            // A business whose detail call fails gets no entry at all in the details map.
            bsList?.forEach { bs ->
                hmrcService.getBusinessDetail(client.nino, bs.businessId, govTestScenario = "STATEFUL")
                    .getOrNull()?.let { bd ->
                        val type = BusinessType.find(bs.typeOfBusiness)
                        // Only these three business types look up a last periodic submission;
                        // every other type yields null.
                        val lastSubmissionPeriod = when (type) {
                            BusinessType.SELF_EMPLOYMENT -> hmrcService.getSEPeriodSubmission(
                                client.nino,
                                bs.businessId,
                                client.activeTaxYear,
                                govTestScenario = "STATEFUL"
                            ).getOrNull()?.let { it.fromDate to it.toDate }

                            BusinessType.UK_PROPERTY -> hmrcService.getUKPPeriodSubmission(
                                client.nino,
                                bs.businessId,
                                client.activeTaxYear,
                                govTestScenario = "STATEFUL"
                            ).getOrNull()?.let { it.fromDate to it.toDate }

                            BusinessType.FOREIGN_PROPERTY -> hmrcService.getForeignPropPeriodSubmission(
                                client.nino,
                                bs.businessId,
                                client.activeTaxYear,
                                govTestScenario = "STATEFUL"
                            ).getOrNull()?.let { it.fromDate to it.toDate }

                            else -> null
                        }

                        Log.i("Last submission period for ${bs.description} is ${lastSubmissionPeriod}")
                        // Only businesses with a known submission get a map entry, so a missing
                        // entry later means a status is never replaced with "partial".
                        lastSubmissionPeriod?.let { submissionPeriodMap[bd.businessId] = it }

                        if (!isTestMode) {
                            // The obligations call is made once per business with the same
                            // client-wide dates. A failure posts a warning and yields an empty
                            // list, which leaves this business with no details.
                            val obligations = hmrcService.getItsaIncomeAndExpendObligations(
                                client.nino,
                                fromDate,
                                toDate
                            ).fold(
                                onSuccess = { ieObs ->
                                    Log.i("Received client obligations list of size: ${ieObs.obligations.size}")
                                    ieObs.obligations.forEach { obligation ->
                                        Log.d("Received client obligations for business ${obligation.businessId} for periods ${obligation.obligationDetails.joinToString { it.period }}")
                                    }
                                    ieObs.obligations
                                },
                                onFailure = { e ->
                                    postWarningMessage("Failed to get client obligations while refreshing client '${client.nino}' : $e")
                                    emptyList()
                                }
                            )

                            val result = mutableListOf<IEReturnDetail>()
                            val now = System.currentTimeMillis()
                            var earliestOpenQuarter = Int.MAX_VALUE
                            var latestFulfilledQuarter = 0
                            obligations.filter { it.businessId == bd.businessId }.forEach { obligation ->
                                obligation.obligationDetails.forEach { od ->
                                    val millisStart = PeriodUtil.millisFromIsoDate(od.periodStartDate)
                                    // Periods that have not started yet are left out of the
                                    // result.
                                    if (now > millisStart) {
                                        val millisEnd = PeriodUtil.millisFromIsoDate(od.periodEndDate)
                                        val months = Duration.ofMillis(millisEnd - millisStart).toDays() / 30.0
                                        // The quarter is the period length in 30-day months
                                        // divided by three and rounded. A start and end 90 days
                                        // apart gives 3.0 months and quarter 1; 180 days gives
                                        // quarter 2. Any period shorter than about 45 days rounds
                                        // to quarter 0.
                                        val quarter = (months / 3.0).roundToInt()

                                        // If there is already a submission for this business in this quarter
                                        // then substitute the status with "partial"
                                        val previousSubmission = submissionPeriodMap[bd.businessId]
                                        // Only an open obligation in the same quarter as the last
                                        // submission becomes "partial"; every other obligation
                                        // keeps its own status.
                                        val status = if (
                                            od.open
                                            && previousSubmission != null
                                            && PeriodUtil.isSameQuarter(previousSubmission, od.periodStartDate to od.periodEndDate)
                                        ) {
                                            "partial"
                                        } else {
                                            od.status
                                        }

                                        if (od.open) {
                                            // earliestOpenQuarter starts at Int.MAX_VALUE, so if
                                            // nothing is open it matches no detail in the filter
                                            // below.
                                            earliestOpenQuarter = min(earliestOpenQuarter, quarter)
                                        }

                                        if (od.fulfilled) {
                                            // latestFulfilledQuarter starts at 0, so with nothing
                                            // fulfilled it matches only quarter-0 details.
                                            latestFulfilledQuarter = max(latestFulfilledQuarter, quarter)
                                        }

                                        result.add(IEReturnDetail(
                                            quarter,
                                            od.periodStartDate,
                                            od.periodEndDate,
                                            od.dueDate,
                                            status
                                        ))
                                    }
                                }
                            }

                            bsToIEReturnDetails[bs.uniqueDescription] = result
                                .sortedBy { it.quarter }
                                .filter {
                                // At most two quarters survive. For example, with quarters 1 and 2
                                // fulfilled and quarters 3 and 4 open, only the details for
                                // quarters 2 and 3 are kept.
                                it.quarter == latestFulfilledQuarter || it.quarter == earliestOpenQuarter
                            }
                        } else {
                            val quarterlyTypeChoice = bd.quarterlyTypeChoice
                            // A quarterly choice counts only when its tax year is the active tax
                            // year or earlier. If the active tax year cannot be parsed, ity is -1,
                            // so the difference is negative and the result is null.
                            val previousYearReportingType =
                                quarterlyTypeChoice?.let { quarterlyType ->
                                PeriodUtil.yearFromTaxYear(quarterlyType.taxYearOfChoice)?.let { year ->
                                    val ity = PeriodUtil.yearFromTaxYear(client.activeTaxYear) ?: -1

                                    // Only treat the quarterly reporting type as valid if the choice
                                    // was made in the active tax year or earlier
                                    if (ity - year >= 0){
                                        Log.d { "Previous reporting type was ${quarterlyType.quarterlyPeriodType}" }
                                        ReportingType.find(quarterlyType.quarterlyPeriodType)
                                    } else {
                                        null
                                    }
                                }
                            }

                            // The end date of the last submission is parsed as an ISO date. A
                            // malformed string throws here and aborts the whole refresh.
                            val date = lastSubmissionPeriod?.second?.let { LocalDate.parse(it) }

                            // The test-mode schedule comes only from the active tax year, the
                            // current and previous reporting types and the last submission end
                            // date.
                            bsToIEReturnDetails[bs.uniqueDescription] = PeriodUtil.createReturnDetails(
                                client.activeTaxYear,
                                bd.reportingType,
                                previousYearReportingType,
                                date
                            )
                        }
                    }
            }

            // Only perform VAT refresh if there is a VAT signup
            val vatObligations = if (client.vatSignupDetails?.hasAuthority == true) {
                // An empty list marks a client that has VAT authority, while null marks one
                // without it, so the saved state can tell the two cases apart.
                emptyList<Any>()
            } else {
                null
            }

            // The third component is always saved as an empty list.
            val newState = AccountState(
                bsToIEReturnDetails,
                vatObligations,
                emptyList()
            )
            // Each client is saved inside the loop, so clients processed before a later exception
            // keep their new state.
            settingsManager.upsertAvailableClient(
                client.copy(accountState = newState),
                activeAccount
            )
        }
    } finally {
        // The flag is set to false here, after a normal finish, an exception or a cancellation.
        _refreshAciveFlow.value = false
    }
}

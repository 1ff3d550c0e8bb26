/*
 * Turns a flow of active accounts into string flows, one carrying the VRN and one the tax year,
 * each emitting once per upstream account.
 */
package uk.co.norviria.pcitsabridge.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Clock
import uk.co.norviria.pcitsabridge.model.ActiveAccount
import uk.co.norviria.util.PeriodUtil

class SettingsManager {

    /**
     * A null account maps to an empty string rather than being skipped.
     */
    fun vrnFlow(accounts: Flow<ActiveAccount?>): Flow<String> =
        accounts.map { acc -> acc?.vrn ?: "" }
            
    /**
     * A blank taxYear falls back to PeriodUtil.taxYear for the current system-zone date-time,
     * evaluated again on each emission.
     */
    fun taxYearFlow(accounts: Flow<ActiveAccount>): Flow<String> =
        accounts.map { acc ->
            acc.taxYear.ifBlank {
                // fallback → derive from "now"
                PeriodUtil.taxYear(
                    Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault())
                )
            }
        }

}

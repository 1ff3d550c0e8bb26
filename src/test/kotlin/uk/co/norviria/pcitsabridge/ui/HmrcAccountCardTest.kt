/*
 * Renders HmrcAccountCard on its own, opens its tax year list, and checks which years are offered
 * and that a click hands the chosen year to the callback.
 */
package uk.co.norviria.pcitsabridge.ui

import SelbeVan.AccountSettings
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import java.time.LocalDate
import kotlin.test.Test
import kotlin.test.assertEquals
import uk.co.norviria.pcitsabridge.model.ActiveAccount

/** The tax years the Home card's HMRC account card offers, and the one picked. */
@OptIn(ExperimentalTestApi::class)
class HmrcAccountCardTest {
    @Test
    fun theCardOffersTaxYearsFrom2025To26UntilTheYearAfterNext() = runComposeUiTest {
        var chosen: String? = null
        val account = ActiveAccount(AccountSettings(name = "Ann", nino = "AB123456C", active_tax_year = "2025-26"), null)
        setContent { HmrcAccountCard(account, { chosen = it }, {}) }

        onNodeWithText("Select a new tax year to log in for").performClick()
        // The list runs from 2025-26 to the year starting next year. In 2026 that is 2025-26,
        // 2026-27 and 2027-28, while 2024-25 and 2028-29 must be absent.
        val lastStart = LocalDate.now().year + 1
        (2025..lastStart).forEach { onNodeWithText("$it-${(it + 1) % 100}").assertExists() }
        onNodeWithText("2024-25").assertDoesNotExist()
        onNodeWithText("${lastStart + 1}-${(lastStart + 2) % 100}").assertDoesNotExist()
        onNodeWithText("2025-26").performClick()
        assertEquals("2025-26", chosen)
    }
}

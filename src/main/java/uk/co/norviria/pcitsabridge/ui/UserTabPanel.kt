/*
 * Renders the user tab as four stacked cards: app account, HMRC account, data source and final
 * obligations. It also provides a table and row layout for listing final declaration obligations.
 * Every value arrives as a parameter and every user action leaves through a callback, so the
 * screen's state is owned by the caller. The only local state is whether a tax-year dropdown is
 * open, held in remembered or passed-in `MutableState`. The tax-year choices are not passed in;
 * they are computed from the system clock by `getTaxYearOptions`.
 */
package uk.co.norviria.pcitsabridge.ui

import SelbeVan.FilePair
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import uk.co.norviria.pcitsabridge.data.FinalDeclarationObligations
import uk.co.norviria.pcitsabridge.model.ActiveAccount
import uk.co.norviria.pcitsabridge.model.UserModel
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kotlin.time.Clock
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime
import uk.co.norviria.util.PeriodUtil
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.runtime.MutableState

// User tab layout: app account, HMRC account, data source and final obligations cards
// stacked in a width-limited column.
@Composable
fun UserTabPanel(
    user: UserModel?,
    activeAccount: ActiveAccount?,
    dataSourcePaths: List<FilePair>,
    finalObligations: FinalDeclarationObligations?,
    onLogout: () -> Unit,
    onSelectDataSource: () -> Unit,
    onSelectNewTaxYear: (String) -> Unit,
    onManageAccounts: () -> Unit,
    onSelectFinalObligation: (FinalDeclarationObligations.Obligation?) -> Unit,
) {
    // The outer box fills the available space and pins the column to the top centre, so on a wide
    // window the cards stay in a band of at most 1200dp.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(12.dp),
        contentAlignment = Alignment.TopCenter,
    ) {
        // `fillMaxHeight` gives the column the full height, which `SpaceEvenly` needs so it can
        // spread the cards' leftover space between them.
        Column(
            modifier = Modifier
                .widthIn(max = 1200.dp)
                .fillMaxHeight(),
            verticalArrangement = Arrangement.SpaceEvenly,
            horizontalAlignment = Alignment.Start,
        ) {
            // Each card gets only the data and callbacks it uses, and the cards appear in this
            // fixed order.
            AppAccountCard(
                user = user,
                activeAccount = activeAccount,
                onLogout = onLogout,
            )
            HmrcAccountCard(
                activeAccount = activeAccount,
                onSelectNewTaxYear = onSelectNewTaxYear,
                onManageAccounts = onManageAccounts,
            )
            DataSourceCard(
                dataSourcePaths = dataSourcePaths,
                onSelectDataSource = onSelectDataSource,
            )
            FinalObligationsCard(
                obligations = finalObligations,
                onSelectFinalObligation = onSelectFinalObligation,
            )
        }
    }
}

/**
 * The content composable is a `ColumnScope` extension, which is why it is called inside the `Card`
 * lambda, where that scope is available.
 */
@Composable
fun AppAccountCard(
    user: UserModel?,
    activeAccount: ActiveAccount?,
    onLogout: () -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp),
    ) {
        AppAccountCardContent(
            user = user,
            activeAccount = activeAccount,
            onLogout = onLogout,
        )
    }
}

@Composable
fun HmrcAccountCard(
    activeAccount: ActiveAccount?,
    onSelectNewTaxYear: (String) -> Unit,
    onManageAccounts: () -> Unit
    ) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        elevation = CardDefaults.cardElevation(4.dp),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(0.dp)
        ) {
            Text("HMRC Logged In Account", style = MaterialTheme.typography.headlineSmall)
            // This link calls `onManageAccounts`, not `onSelectNewTaxYear`, so the two entry
            // points into signing in for a year reach the caller by different callbacks.
            Text(
                "Sign in to new tax year",
                modifier = Modifier.clickable { onManageAccounts() },
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.primary
            )
            Spacer(Modifier.height(4.dp))
            // With no account, only the placeholder is shown, so the tax-year dropdown cannot be
            // opened.
            if (activeAccount == null) {
                Text("No logged in account configured.")
            } else {
                Text("Account: ${activeAccount.name}  NINO: ${activeAccount.nino}  VRN: ${activeAccount.vrn}")
                Text("User Type: ${if (activeAccount.isAgent) "Agent" else "Individual"}")
                // Accounts created in HMRC sandbox test mode carry their test user data.
                Text("Environment: ${if (activeAccount.testUserJson.isNotBlank()) "Sandbox" else "Live"}")
                Text("Tax Year: ${activeAccount.taxYear}")

                // The `expanded` flag is remembered inside the non-null branch, so it is dropped
                // and starts closed again whenever the account goes to null and comes back.
                getTaxYearOptions().let { years ->
                    var expanded by remember { mutableStateOf(false) }
                    Box(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Button(onClick = { expanded = true }) {
                            Text("Select a new tax year to log in for")
                        }

                        // Dismissing, for example by clicking outside, only closes the menu and
                        // reports nothing.
                        DropdownMenu(
                            expanded = expanded,
                            onDismissRequest = { expanded = false }
                        ) {
                            // A chosen year closes the menu first and then hands the year label to
                            // the caller.
                            years.forEach { year ->
                                DropdownMenuItem(
                                    text = { Text(year) },
                                    onClick = {
                                        expanded = false
                                        onSelectNewTaxYear(year)
                                    }
                                )
                            }
                        }
                    }
                }
            }
        }
    }

}

/**
 * Builds tax-year labels from a fixed first year up to the year two after the current calendar
 * year, newest first. In 2026, the stop date is 6 April 2028. The loop visits 6 April of 2025,
 * 2026 and 2027, so it yields three labels, which are then reversed.
 */
private fun getTaxYearOptions(): List<String> {
    // Only the calendar year of the local date is used, taken in the system default time zone.
    val now = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault())
    val currentYear = now.year

    // HMRC tax year starts April 6
    var start = LocalDate(2025, 4, 6)
    // The loop stops before `stop` because the test is strict. If the clock reads a year before
    // 2024, `stop` is not after `start` and the list comes back empty.
    val stop = LocalDate(currentYear + 2, 4, 6)

    val result = mutableListOf<String>()
    var date = start

    while (date < stop) {
        result.add(PeriodUtil.taxYear(date))
        // Adding one year to 6 April always lands on 6 April, so each label is built from the same
        // day of the year.
        date = date.plus(1, DateTimeUnit.YEAR)
    }

    // The list is reversed so the latest tax year is at the top of the dropdown.
    return result.reversed()
}

/**
 * Lists the selected data source files under a link that asks the caller to pick a file.
 */
@Composable
fun DataSourceCard(
    dataSourcePaths: List<FilePair>,
    onSelectDataSource: () -> Unit
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        elevation = CardDefaults.cardElevation(4.dp)
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(0.dp)
        ) {
            Text("Data Source", style = MaterialTheme.typography.headlineSmall)
            Text(
                "Click to select a data source file",
                modifier = Modifier.clickable { onSelectDataSource() },
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.primary
            )
            Spacer(Modifier.height(4.dp))
            // Every pair is listed with its file name. An empty list leaves only the header and
            // link.
            dataSourcePaths.forEach { pair ->
                Text("path: ${pair.fileName}")
            }
        }
    }
}

/**
 * The sync link calls `onSelectFinalObligation(null)`, while a row passes its own obligation. The
 * caller tells a sync request from a selection by whether the argument is null.
 */
@Composable
fun FinalObligationsCard(
    obligations: FinalDeclarationObligations?,
    onSelectFinalObligation: (FinalDeclarationObligations.Obligation?) -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        elevation = CardDefaults.cardElevation(
            defaultElevation = 4.dp
        )
    ) {

        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(0.dp)
        ) {
            Text("Final Obligations", style = MaterialTheme.typography.headlineSmall)
            Text(
                "Click to sync Final Obligations",
                modifier = Modifier.clickable { onSelectFinalObligation(null) },
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.primary
            )
            Spacer(Modifier.height(4.dp))
            // A null container and an empty list both lead to the same placeholder text.
            if ((obligations == null) || obligations.obligations.isEmpty()) {
                Text("No Final Obligations")
            } else {
                // Each row is clickable across its full width and has a primary-colour background,
                // drawn inside the click area because `background` comes after `clickable` in the
                // modifier chain.
                obligations.obligations.forEach { o ->
                    o.let { e ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // The clicked obligation is passed on as it is.
                                    onSelectFinalObligation(e)
                                }
                                .padding(0.dp)
                                .background(MaterialTheme.colorScheme.primary)
                        ) {
                            // The due date is formatted by `PeriodUtil.formatDate`, and the tax
                            // year is labelled separately by `PeriodUtil.taxYearLabel`.
                            Text("Due: ${PeriodUtil.formatDate(e.dueDate)}")
                            Spacer(Modifier.width(8.dp))
                            Text("Final Declaration for tax year: ${PeriodUtil.taxYearLabel(o.taxYear)}")
                        }
                    }
                }
            }
        }
    }
}

/**
 * A null container is treated as an empty list. Otherwise the obligations go into a lazy list,
 * where each row's button calls `onDoReturn` with that row's obligation.
 */
@Composable
fun FinalObligationTable(
    fdObligations: FinalDeclarationObligations?,
    onDoReturn: (FinalDeclarationObligations.Obligation) -> Unit
) {
    val obligations = fdObligations?.obligations ?: emptyList()

    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        if (obligations.isEmpty()) {
            Text("No matching Final obligations", fontSize = 18.sp)
        } else {
            // The right-hand padding leaves room beside the last column of the list.
            LazyColumn(
                Modifier.fillMaxWidth().padding(end = 16.dp),
                state = rememberLazyListState(),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // No key is given, so the lazy list tracks items by their position.
                items(obligations) { obligation ->
                    FinalObligationsRow(obligation) { onDoReturn(obligation) }
                }
            }
        }
    }
}

/**
 * All four header cells have weight 0.2, so each gets a quarter of the row. `FinalObligationsRow`
 * uses the same four weights, so its cells line up under these headers.
 */
@Composable
fun FinalObligationsTitleRow() {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text("Tax Year", Modifier.weight(0.2f), fontWeight = FontWeight.Bold)
        Text("Due by", Modifier.weight(0.2f), fontWeight = FontWeight.Bold)
        Text("Status", Modifier.weight(0.2f), fontWeight = FontWeight.Bold)
        Text("Action", Modifier.weight(0.2f), fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
    }
}

// The row that presents one final declaration obligation, with its tax year, due date,
// status and action button.
@Composable
fun FinalObligationsRow(obligationDetail: FinalDeclarationObligations.Obligation, onSelect: () -> Unit) {
    // The `fulfilled` flag drives both the status text and the button caption.
    val taxYear = obligationDetail.taxYear
    val hasPrevious = obligationDetail.fulfilled
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(taxYear, modifier = Modifier.weight(0.2f))
        // Due date is always 31st January, two years after the start of the tax year
        val dueByYear = 2 + (taxYear.take(4).toIntOrNull() ?: -2)
        Text("31st Jan $dueByYear", modifier = Modifier.weight(0.2f))
        val status: String = if (hasPrevious) "Declared" else "Undeclared"
        Text(status, modifier = Modifier.weight(0.2f))
        val buttonText = if (hasPrevious) "View / Amend" else "Prepare"
        // The button sits at the end of the last weighted cell.
        Box(
            modifier = Modifier.weight(0.2f),
            contentAlignment = Alignment.CenterEnd
        ) {
            // The fixed width gives every row's button the same size whichever caption it shows.
            Button(
                onClick = onSelect,
                modifier = Modifier.width(180.dp)
            ) {
                Text(buttonText)
            }
        }
    }
}

// Card content of the app account card: user details, licence label and logout button.
@Composable
private fun ColumnScope.AppAccountCardContent(
    user: UserModel?,
    activeAccount: ActiveAccount?,
    onLogout: () -> Unit
) {
    // The padding is uneven, with 32dp on the right and 16dp on the left, and the children are
    // spaced 12dp apart.
    Column(
        modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 32.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Until a user is present, only the waiting message is shown. The logout button appears
        // only once a user exists.
        if (user == null) {
            Text("Waiting for user login")
        } else {
            TitleLarge("100PcMTD User")
            Row (modifier=Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically){
                Text(text = "${user.name}  (${user.email})", fontSize = 18.sp)

                // The licence text depends on the active account. A non-blank NINO takes
                // precedence, and within that case an early-adopter licence swaps in its own text.
                // A non-blank VRN is checked only when there is no NINO. With neither, or with no
                // account, the label stays empty.
                var licType=""
                if (activeAccount?.nino?.isNotBlank() == true ) {
                    licType="Free Trial for Quarters 1, 2 and 3"
                    if (user.licenceType == "Free Early Adopter") licType="Early Adopter: First year free"

                } else if (activeAccount?.vrn?.isNotBlank() == true) {
                    licType="Free forever for VAT reporting"
                }

                // Weight 1 lets the licence text take the space between the user's name and the
                // button. The text is cut to one line with an ellipsis when it is too long.
                Text(modifier=Modifier.weight(1f),
                    text = licType,
                    fontSize = 18.sp,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                // The 180dp minimum width matches the fixed width of the obligation row buttons.
                Button(
                    modifier=Modifier.widthIn(min=180.dp),
                    onClick = { onLogout() }
                ) {
                    Text("Logout")
                }
            }
        }
    }
}

// Tax year entry text inside the HMRC account card.
@Composable
private fun HmrcTaxYearText(taxYear: String) {
    Text(taxYear)
}

// Tax year label of the HMRC account card's outlined button.
@Composable
private fun RowScope.HmrcTaxYearLabel(activeAccount: ActiveAccount) {
    Text("Tax Year: ${activeAccount.taxYear}", fontSize = 16.sp)
}

// Tax-year dropdown menu items; selecting one reports the year and collapses the menu.
@Composable
private fun ColumnScope.hmrcAccountCardTaxYearMenu(
    onSelectNewTaxYear: (String) -> Unit,
    expandedTY: MutableState<Boolean>,
) {
    // The options are recomputed on every composition. Keying `remember` on the callback and the
    // year reuses each item's click lambda until either of those changes.
    getTaxYearOptions().forEach { year ->
        val onSelectYear = remember(onSelectNewTaxYear, year) {
            {
                onSelectNewTaxYear(year)
                // Writing through the shared `MutableState` closes the menu for every composable
                // that reads the same state.
                hmrcAccountCardSetExpanded(expandedTY, false)
            }
        }
        DropdownMenuItem(
            text = { HmrcTaxYearText(year) },
            onClick = onSelectYear,
        )
    }
}

/**
 * Reading `.value` during composition subscribes the caller, so it recomposes when the flag
 * changes.
 */
private fun hmrcAccountCardIsExpanded(expandedTY: MutableState<Boolean>): Boolean = expandedTY.value

private fun hmrcAccountCardSetExpanded(
    expandedTY: MutableState<Boolean>,
    value: Boolean,
    ) {
    expandedTY.value = value
}

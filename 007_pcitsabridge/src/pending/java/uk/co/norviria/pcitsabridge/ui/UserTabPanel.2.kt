package uk.co.norviria.pcitsabridge.ui

import SelbeVan.FilePair
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.time.Clock
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime
import uk.co.norviria.pcitsabridge.data.FinalDeclarationObligations
import uk.co.norviria.pcitsabridge.model.ActiveAccount
import uk.co.norviria.util.PeriodUtil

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
            // This link calls onManageAccounts, not onSelectNewTaxYear, and it is shown even when
            // no account is configured.
            Text(
                "Sign in to new tax year",
                modifier = Modifier.clickable { onManageAccounts() },
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.primary
            )
            Spacer(Modifier.height(4.dp))
            if (activeAccount == null) {
                Text("No logged in account configured.")
            } else {
                Text("MTD Id: ${activeAccount.user.mtdId}")
                Text("User Type: ${activeAccount.user.userType}")
                Text("Environment: ${activeAccount.hmrcEnvironment}")
                Text("Basic Tax Year From: ${activeAccount.user.basicTaxYearFrom} To: ${activeAccount.user.genesisDate}")

                // The expiry check picks which message is shown. An expired token points the user
                // back to signing in.
                if (activeAccount.isExpired()) {
                    Text("Access token expired: Sign in to new tax year")
                } else {
                    Text("Access token expires: ${PeriodUtil.formatDate(activeAccount.expires)}")
                }

                PeriodUtil.taxYears(activeAccount.user.basicTaxYearFrom, activeAccount.user.genesisDate).let { years ->
                    var expanded by remember { mutableStateOf(false) }
                    Box(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Button(onClick = { expanded = true }) {
                            Text("Select a new tax year to log in for")
                        }

                        DropdownMenu(
                            expanded = expanded,
                            onDismissRequest = { expanded = false }
                        ) {
                            // The menu is closed before onSelectNewTaxYear runs, so a selection
                            // never leaves it open. An empty years list shows an empty menu.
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

private fun getTaxYearOptions(): List<String> {
    // The current year comes from the system default time zone, so around New Year the range can
    // differ between machines in different zones.
    val now = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault())
    val currentYear = now.year

    // HMRC tax year starts April 6
    var start = LocalDate(2025, 4, 6)
    // The last start date used is 6 April of the year after the current calendar year. If the
    // current year is Y, stop is 6 April of Y+2, so the last label added is for the year starting
    // in Y+1.
    val stop = LocalDate(currentYear + 2, 4, 6)

    val result = mutableListOf<String>()
    var date = start

    while (date < stop) {
        result.add(PeriodUtil.taxYear(date))
        // Adding one calendar year keeps every step on 6 April, so each loop adds exactly one tax
        // year.
        date = date.plus(1, DateTimeUnit.YEAR)
    }

    // Reversed so the newest tax year is listed first.
    return result.reversed()
}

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
            // Every pair is listed with its id and path. An empty list leaves only the header and
            // link.
            dataSourcePaths.forEach { pair ->
                Text("fid: ${pair.id}")
                Text("path: ${pair.path}")
            }
        }
    }
}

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
            // Null from this header means a sync request, as opposed to a row click, which always
            // passes an Obligation.
            Text(
                "Click to sync Final Obligations",
                modifier = Modifier.clickable { onSelectFinalObligation(null) },
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.primary
            )
            Spacer(Modifier.height(4.dp))
            // Null and empty obligations both show the same placeholder.
            if ((obligations == null) || obligations.obligations.isEmpty()) {
                Text("No Final Obligations")
            } else {
                obligations.obligations.forEach { o ->
                    for(e in o.declarations) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // The new Obligation holds only the clicked declaration e, so
                                    // the callback sees one declaration even when o has several.
                                    onSelectFinalObligation(
                                        FinalDeclarationObligations.Obligation(
                                            id = o.id, year = o.year, taxpayerObligations = setOf(e)
                                        )
                                    )
                                }
                                .padding(0.dp)
                                .background(MaterialTheme.colorScheme.primary)
                        ) {
                            Text("Due: ${PeriodUtil.formatDate(e.dueDate)}")
                            Spacer(Modifier.width(8.dp))
                            Text("Final Declaration for tax year: ${PeriodUtil.taxYearLabel(o.year)}")
                        }
                    }
                }
            }
        }
    }
}

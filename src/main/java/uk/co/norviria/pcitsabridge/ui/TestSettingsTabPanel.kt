/*
 * Lays out the test-settings tab as a column of titled cards, each wrapped by TestSettingsCard,
 * and turns what the user enters into calls on the caller's callbacks. Creating a business hands
 * over a CreateBusinessDetailsInput, setting a status hands over an
 * IndividualItsaStatus.StatusDetail, and deleting data goes through a confirmation dialog first.
 * All form state lives in remember blocks inside the composables, so the callbacks only ever see a
 * finished value. TestField and ChoiceField are stateless about their values: the caller holds the
 * string and updates it from the change or select callback.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import uk.co.norviria.pcitsabridge.data.IndividualItsaStatus
import uk.co.norviria.pcitsabridge.model.ActiveAccount
import uk.co.norviria.pcitsabridge.model.UserModel
import uk.co.norviria.util.PeriodUtil

/**
 * "Test Settings" tab (HMRC sandbox only): the test user, creating a test business, setting the
 * ITSA status for the active tax year and deleting the sandbox test data.
 */
@Composable
fun TestSettingsTabPanel(
    model: UserModel?,
    account: ActiveAccount?,
    onManageAccountDetails: () -> Unit,
    onStatusDetail: (IndividualItsaStatus.StatusDetail) -> Unit,
    onCreateBusiness: (CreateBusinessDetailsInput) -> Unit,
    onDeleteTestData: () -> Unit,
) {
    // The box fills the tab and pins the list to the top centre; the width cap on the list below
    // keeps the cards from stretching across very wide windows.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(12.dp),
        contentAlignment = Alignment.TopCenter
    ) {
        // Items of a LazyColumn are composed only while visible, so remembered state inside an
        // item, such as the business form, the ITSA status choices or confirmDelete, is dropped
        // when the item is disposed and starts again from its defaults.
        LazyColumn(
            modifier = Modifier.widthIn(max = 1200.dp),
            contentPadding = PaddingValues(vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            item {
                TestSettingsCard("Test User") {
                    // A null model shows "-" rather than failing, so the tab can render before a
                    // user is loaded.
                    Text("Signed in as ${model?.email ?: "-"}")
                    // Each account field falls back to "-" on its own, so a present account with a
                    // missing NINO or VRN still shows the other values.
                    Text("Account: ${account?.name ?: "-"}   NINO: ${account?.nino ?: "-"}   VRN: ${account?.vrn ?: "-"}   Tax Year: ${account?.taxYear ?: "-"}")
                    Button(onClick = onManageAccountDetails) { Text("Manage accounts") }
                }
            }
            item {
                TestSettingsCard("Create Test Business") {
                    // With no account the form gets an empty tax year, which becomes the initial
                    // First MTD tax year value the user must then fill in.
                    CreateTestBusinessForm(account?.taxYear ?: "", onCreateBusiness)
                }
            }
            item {
                // The title shows the active tax year, but the form itself does not pass a year;
                // the callback receives only the StatusDetail.
                TestSettingsCard("ITSA Status (${account?.taxYear ?: "-"})") {
                    ItsaStatusForm(onStatusDetail)
                }
            }
            item {
                TestSettingsCard("Test Data") {
                    // The flag is remembered inside this item, and the dialog below exists only
                    // while it is true.
                    var confirmDelete by remember { mutableStateOf(false) }
                    Text("Deletes all the test data stored at HMRC for this test user.")
                    Button(onClick = { confirmDelete = true }) { Text("Delete Test Data") }
                    if (confirmDelete) {
                        // Delete clears the flag before calling onDeleteTestData, so the dialog is
                        // gone by the time the deletion starts; Cancel and an outside dismiss only
                        // clear the flag and never call the callback.
                        AlertDialog(
                            onDismissRequest = { confirmDelete = false },
                            confirmButton = {
                                Button(onClick = {
                                    confirmDelete = false
                                    onDeleteTestData()
                                }) { Text("Delete") }
                            },
                            dismissButton = {
                                Button(onClick = { confirmDelete = false }) { Text("Cancel") }
                            },
                            title = { Text("Delete Test Data") },
                            text = { Text("Delete all the test data of ${account?.name ?: "this account"}?") }
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun TestSettingsCard(title: String, content: @Composable () -> Unit) {
    // Same elevation, padding and 12dp spacing as the card in TaxLiabilityAdjustmentsPanel, so
    // cards across the two screens line up.
    Card(
        modifier = Modifier.fillMaxWidth(),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        Column(
            modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 32.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            TitleLarge(title)
            // The content runs inside the Column, so everything it emits stacks under the title
            // with the 12dp spacing.
            content()
        }
    }
}

/**
 * The fields of CreateBusinessDetailsInput; blank fields are not sent.
 */
@Composable
private fun CreateTestBusinessForm(taxYear: String, onCreateBusiness: (CreateBusinessDetailsInput) -> Unit) {
    // Keying remember on taxYear rebuilds the whole input whenever the active tax year changes,
    // for example from 2024-25 to 2025-26, so trading name, dates and address typed so far are
    // discarded and the defaults come back with the new year.
    var input by remember(taxYear) {
        mutableStateOf(CreateBusinessDetailsInput(typeOfBusiness = "self-employment", firstMtdTaxYear = taxYear, accountingType = "CASH"))
    }
    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        // Every field replaces input with a copy holding one changed property; assigning a new
        // instance is what triggers recomposition, since the data object itself is never mutated.
        ChoiceField("Type of business", listOf("self-employment", "uk-property", "foreign-property"),
            input.typeOfBusiness, Modifier.weight(1f)) { input = input.copy(typeOfBusiness = it) }
        TestField("Trading name", input.tradingName, Modifier.weight(1f)) { input = input.copy(tradingName = it) }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        // The field starts from the active account's tax year but can be edited freely; only the
        // Create button's enabled check below looks at whether it parses.
        TestField("First MTD tax year (YYYY-YY)", input.firstMtdTaxYear, Modifier.weight(1f)) { input = input.copy(firstMtdTaxYear = it) }
        ChoiceField("Accounting type", listOf("CASH", "ACCRUALS"), input.accountingType, Modifier.weight(1f)) {
            input = input.copy(accountingType = it)
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        TestField("Commencement date (YYYY-MM-DD)", input.commencementDate, Modifier.weight(1f)) { input = input.copy(commencementDate = it) }
        TestField("Cessation date (YYYY-MM-DD)", input.cessationDate, Modifier.weight(1f)) { input = input.copy(cessationDate = it) }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        TestField("Address line 1", input.businessAddressLineOne, Modifier.weight(1f)) { input = input.copy(businessAddressLineOne = it) }
        TestField("Address line 2", input.businessAddressLineTwo, Modifier.weight(1f)) { input = input.copy(businessAddressLineTwo = it) }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        TestField("Address line 3", input.businessAddressLineThree, Modifier.weight(1f)) { input = input.copy(businessAddressLineThree = it) }
        TestField("Address line 4", input.businessAddressLineFour, Modifier.weight(1f)) { input = input.copy(businessAddressLineFour = it) }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        TestField("Postcode", input.businessAddressPostcode, Modifier.weight(1f)) { input = input.copy(businessAddressPostcode = it) }
        TestField("Country code", input.businessAddressCountryCode, Modifier.weight(1f)) { input = input.copy(businessAddressCountryCode = it) }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        TestField("Latency end date (YYYY-MM-DD)", input.latencyEndDate, Modifier.weight(1f)) { input = input.copy(latencyEndDate = it) }
        TestField("Latency tax year 1", input.taxYear1, Modifier.weight(1f)) { input = input.copy(taxYear1 = it) }
        // The empty option is listed first and shown as "(none)" in the menu; choosing it stores
        // an empty string in the input.
        ChoiceField("Indicator 1", listOf("", "A", "Q"), input.latencyIndicator1, Modifier.weight(1f)) { input = input.copy(latencyIndicator1 = it) }
        TestField("Latency tax year 2", input.taxYear2, Modifier.weight(1f)) { input = input.copy(taxYear2 = it) }
        ChoiceField("Indicator 2", listOf("", "A", "Q"), input.latencyIndicator2, Modifier.weight(1f)) { input = input.copy(latencyIndicator2 = it) }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        // As with the indicators, the blank choice stores an empty string rather than null.
        ChoiceField("Quarterly period type", listOf("", "standard", "calendar"), input.quarterlyPeriodType, Modifier.weight(1f)) {
            input = input.copy(quarterlyPeriodType = it)
        }
        TestField("Tax year of choice", input.taxYearOfChoice, Modifier.weight(1f)) { input = input.copy(taxYearOfChoice = it) }
    }
    // onCreateBusiness receives the current snapshot of input; the form is not reset afterwards,
    // so pressing again sends the same values.
    Button(
        onClick = { onCreateBusiness(input) },
        // createTestBusiness needs a tax year it can turn into the first accounting period.
        enabled = input.typeOfBusiness.isNotBlank() && PeriodUtil.yearFromTaxYear(input.firstMtdTaxYear) != null
    ) { Text("Create Business") }
}

/**
 * A status and reason for the active tax year, submitted now.
 */
@Composable
private fun ItsaStatusForm(onStatusDetail: (IndividualItsaStatus.StatusDetail) -> Unit) {
    // These defaults are not keyed on the account or tax year, so a changed account keeps the
    // previous choices while the item stays composed.
    var status by remember { mutableStateOf("MTD Mandated") }
    var statusReason by remember { mutableStateOf("Sign up - return available") }
    var income by remember { mutableStateOf("") }
    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        ChoiceField(
            "Status",
            listOf("No Status", "MTD Mandated", "MTD Voluntary", "Annual", "Non Digital", "Dormant", "MTD Exempt"),
            status, Modifier.weight(1f)
        ) { status = it }
        ChoiceField(
            "Status reason",
            listOf(
                "Sign up - return available", "Sign up - no return available", "ITSA final declaration",
                "ITSA Q4 declaration", "CESA SA return", "Complex", "Ceased income source", "Reinstated income source",
                "Rollover", "Income Source Latency Changes", "MTD ITSA Opt-Out", "MTD ITSA Opt-In", "Digitally Exempt"
            ),
            statusReason, Modifier.weight(1f)
        ) { statusReason = it }
        // Income is kept as raw text and converted only when the button is pressed.
        TestField("Business income 2 years prior", income, Modifier.weight(1f)) { income = it }
    }
    Button(onClick = {
        onStatusDetail(
            IndividualItsaStatus.StatusDetail(
                submittedOn = PeriodUtil.isoDateTimeNow(),
                status = status,
                statusReason = statusReason,
                businessIncome2YearsPrior = income.toDoubleOrNull()
            )
        )
    }) { Text("Set ITSA Status") }
}

@Composable
private fun TestField(label: String, value: String, modifier: Modifier, onValueChange: (String) -> Unit) {
    // Single-line field whose text is owned by the caller; typing only reaches the state through
    // onValueChange.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        singleLine = true,
        label = { Text(label) }
    )
}

@Composable
private fun ChoiceField(
    label: String,
    options: List<String>,
    value: String,
    modifier: Modifier,
    onSelect: (String) -> Unit
) {
    // Each ChoiceField keeps its own open flag, so opening one dropdown does not affect the
    // others.
    var expanded by remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(
        expanded = expanded,
        onExpandedChange = { expanded = it },
        modifier = modifier
    ) {
        // The field is read-only with a no-op change handler, so the value changes only through
        // onSelect; the PrimaryNotEditable anchor makes a click on the field open the menu. A
        // blank value shows as empty here, not as "(none)".
        OutlinedTextField(
            value = value,
            onValueChange = {},
            modifier = Modifier.menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable),
            readOnly = true,
            singleLine = true,
            label = { Text(label) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) }
        )
        ExposedDropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false }
        ) {
            // onSelect is called before the menu closes; the "(none)" label is display only and
            // the option passed back stays the empty string.
            options.forEach { option ->
                DropdownMenuItem(
                    text = { Text(option.ifBlank { "(none)" }) },
                    onClick = {
                        onSelect(option)
                        expanded = false
                    }
                )
            }
        }
    }
}

/*
 * Shows a business's foreign property records from the app model as a numbered list, with a
 * tax-year picker and a button to add a property. Choosing Edit or Add sets editIndex, which opens
 * a second dialog seeded from that record or from a default one. On Save, that dialog runs
 * validateData, which resolves the country by ISO alpha-3 code or by name, checks the name, its
 * uniqueness per country and the end date, and returns a Result. A success goes back to the list
 * dialog, which hands the new detail, the NINO, the business id and the chosen tax year to
 * appModel.updateForeignPropertyDetails and closes the form.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.fluidsonic.country.Country
import io.fluidsonic.country.CountryCode
import io.fluidsonic.i18n.name
import kotlin.math.max
import kotlin.time.Clock
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import uk.co.norviria.pcitsabridge.data.ForeignPropertyDetail
import uk.co.norviria.pcitsabridge.model.AppModel

@Composable
fun ManagePropertyDetailsDialog(
    appModel: AppModel,
    businessId: String,
    onDone: () -> Unit,
) {
    AppDialog(
        title = "Manage Foreign Properties",
        width = 800.dp,
        height = 700.dp,
        onDismiss = onDone
    ) {
        // Both flows are collected as state, so the list and the NINO used on save follow the
        // model's latest values.
        val propertyDetails by appModel.foreignPropertyDetailsFlow.collectAsState()
        val nino by appModel.ninoFlow.collectAsState()
        // editIndex == -1 for new property, null for cancel edit
        var editIndex by remember { mutableStateOf<Int?>(null) }
        // Tax year labels from the current UK tax year down to the base year
        val taxYears = remember {
            // The earliest start year offered; the list never goes below it, even when the clock
            // reads an earlier tax year.
            val baseStartYear = 2026
            val today = Clock.System.now()
                .toLocalDateTime(TimeZone.currentSystemDefault())
                .date
            // For example, on 2028-05-01 the current start year is 2028, so the labels are
            // "2028-29", "2027-28", "2026-27"; before 2027-04-06 only "2026-27" is offered.
            val currentStartYear = currentUkTaxYearStartYear(today)
            val maxStartYear = max(baseStartYear, currentStartYear)
            (maxStartYear downTo baseStartYear).map { toTaxYearLabel(it) }
        }
        // The newest tax year is first in the list, so it is preselected; the chosen label is what
        // gets sent with a saved detail.
        var taxYear by remember { mutableStateOf(taxYears.first()) }
        var taxYearExpanded by remember { mutableStateOf(false) }

        // A non-null editIndex overlays the edit form: -1 opens it for a new property, a list
        // index opens it for that record, and both Save and dismiss reset it to null to close the
        // form.
        editIndex?.let { index ->
            EditForeignPropertyDetailDialog(
                details = propertyDetails,
                editIndex = index,
                isNewProperty = index < 0,
                onSave = { foreignPropertyDetail ->
                    appModel.updateForeignPropertyDetails(
                        nino = nino,
                        businessId = businessId,
                        taxYear = taxYear,
                        newDetail = foreignPropertyDetail,
                    )
                    editIndex = null
                },
                onDismiss = { editIndex = null }
            )
        }

        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart
        ) {
            Column(
                modifier = Modifier.fillMaxSize().padding(16.dp),
                verticalArrangement = Arrangement.SpaceAround,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "Foreign Property Status",
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // The field is read-only and acts only as the anchor; clicking it toggles the
                    // menu, and picking a year or dismissing closes it.
                    ExposedDropdownMenuBox(
                        expanded = taxYearExpanded,
                        onExpandedChange = { taxYearExpanded = !taxYearExpanded },
                    ) {
                        OutlinedTextField(
                            value = taxYear,
                            onValueChange = {},
                            readOnly = true,
                            label = { Text("Tax Year") },
                            trailingIcon = {
                                ExposedDropdownMenuDefaults.TrailingIcon(expanded = taxYearExpanded)
                            },
                            singleLine = true,
                            colors = OutlinedTextFieldDefaults.colors(),
                            modifier = Modifier.menuAnchor(
                                ExposedDropdownMenuAnchorType.PrimaryNotEditable
                            ),
                        )
                        ExposedDropdownMenu(
                            expanded = taxYearExpanded,
                            onDismissRequest = { taxYearExpanded = false },
                        ) {
                            for (year in taxYears) {
                                DropdownMenuItem(
                                    text = { Text(year) },
                                    onClick = {
                                        taxYear = year
                                        taxYearExpanded = false
                                    },
                                )
                            }
                        }
                    }
                }

                if (propertyDetails.isEmpty()) {
                    Text(
                        "No foreign properties found.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyLarge
                    )
                } else {
                    LazyColumn(
                        modifier = Modifier.fillMaxWidth().weight(1f),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        contentPadding = PaddingValues(vertical = 8.dp)
                    ) {
                        // The index is part of the key so that two records with the same name and
                        // country code still get distinct keys, which LazyColumn requires.
                        itemsIndexed(
                            propertyDetails,
                            key = { i, pd -> "${pd.propertyName}:${pd.countryCode}:$i" }
                        ) { i, pd ->
                            PropertyDetailItem(
                                i = i,
                                pd = pd,
                                onEdit = { editIndex = i }
                            )
                        }
                    }
                }

                // -1 is outside the list, so the edit form falls back to a default-constructed
                // detail.
                OutlinedButton(
                    onClick = { editIndex = -1 },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Add New Foreign Property")
                }
            }
        }
    }
}

@Composable
fun EditForeignPropertyDetailDialog(
    details: List<ForeignPropertyDetail>,
    editIndex: Int,
    isNewProperty: Boolean,
    onSave: (ForeignPropertyDetail) -> Unit,
    onDismiss: () -> Unit,
) {
    // getOrNull gives null for -1 or any index past the end, which selects a fresh default record.
    val original = details.getOrNull(editIndex) ?: ForeignPropertyDetail()
    // Keyed on the record, so every field resets to its values whenever a different record (or
    // changed data) is passed in.
    var propertyName by remember(original) { mutableStateOf(original.propertyName) }
    var country by remember(original) { mutableStateOf(original.country) }
    // The checkbox starts ticked when the record already has an end date.
    var noLongerActive by remember(original) { mutableStateOf(original.endDate.isNotBlank()) }
    var endDate by remember(original) { mutableStateOf(original.endDate) }
    var endReason by remember(original) { mutableStateOf(original.endReason) }
    var errorMessage by remember(original) { mutableStateOf(value = "") }
    val allowedEndReasons = listOf(
        "disposal",
        "no-longer-renting-property-out",
    )
    val isNewEntry = editIndex < 0

    AppDialog(
        title = if (isNewEntry) "Add New Property" else "Edit Property",
        width = 600.dp,
        height = 800.dp,
        onDismiss = onDismiss,
        controlRow = {
            Row(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                DialogButton(
                    title = "Cancel",
                    onClick = onDismiss
                )
                Spacer(modifier = Modifier.width(24.dp))
                // A failed validation leaves the dialog open and shows the message; only a success
                // calls onSave, whose caller closes the form.
                DialogButton(
                    title = "Save",
                    enabled = true,
                    onClick = {
                        val result = validateData(
                            details,
                            original,
                            noLongerActive,
                            endDate,
                            endReason,
                            country,
                            propertyName
                        )
                        if (result.isSuccess)
                            onSave(result.getOrThrow())
                        result.exceptionOrNull()?.let { e ->
                            errorMessage = e.message ?: "Failed to save property details."
                        }
                    }
                )
                Spacer(modifier = Modifier.width(24.dp))
            }
        },
    ) {
        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Property name - required
            OutlinedTextField(value = propertyName, onValueChange = {
                propertyName = it
            },
                label = { Text("Property Name (Required)") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )

            // Country - required (disabled if not new property)
            OutlinedTextField(value = country, onValueChange = {
                country = it
            },
                label = { Text("Country (Required)") },
                enabled = isNewEntry,
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )

            // The end-of-rental controls appear only when editing an existing record, so for a new
            // entry noLongerActive keeps its initial value.
            if (!isNewEntry) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Text("Rental No longer active")
                    Spacer(modifier = Modifier.width(12.dp))
                    Checkbox(
                        checked = noLongerActive,
                        onCheckedChange = {
                            noLongerActive = it
                        }
                    )
                }

                // Unticking hides these fields but keeps what was typed; validateData clears the
                // end date and reason when noLongerActive is false.
                if (noLongerActive) {
                    // End Date - only validate format if non-blank
                    OutlinedTextField(value = endDate, onValueChange = {
                        endDate = it
                    },
                        label = { Text("End Date (YYYY-MM-DD)") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                    // End Reason (radio buttons)
                    Column(
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text("End reason")
                        for (option in allowedEndReasons) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.Start
                            ) {
                                // A saved reason outside allowedEndReasons leaves no radio button
                                // selected until one is clicked.
                                RadioButton(selected = (endReason == option), onClick = {
                                    endReason = option
                                })
                                Spacer(Modifier.width(8.dp))
                                Text(option)
                            }
                        }
                    }
                }
            }
            Text(
                text = errorMessage,
                color = MaterialTheme.colorScheme.error,
            )
        }
    }
}

// One foreign property of the list: its name, country and end details, with an edit button.
@Composable
private fun PropertyDetailItem(
    i: Int,
    pd: ForeignPropertyDetail,
    onEdit: () -> Unit,
) {
    OutlinedCard(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Numbers the list from 1 for display, while editIndex stays zero-based.
                Text("${i + 1}. ${pd.propertyName}", fontWeight = FontWeight.SemiBold)
                Text("Country: ${pd.country}")
                // An ended rental shows its end date and reason.
                if (pd.endDate.isNotBlank()) {
                    Text("Ended: ${pd.endDate} (${pd.endReason})", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            OutlinedButton(onClick = onEdit) {
                Text("Edit")
            }
        }
    }
}

/**
 * Appends the last two digits of the following year, e.g. 2026 gives "2026-27" and 2099 gives
 * "2099-00".
 */
private fun toTaxYearLabel(startYear: Int): String {
    val endTwoDigits = (startYear + 1) % 100
    return "%d-%02d".format(startYear, endTwoDigits)
}

/**
 * A UK tax year starts on 6 April: 2027-04-05 belongs to the year starting 2026, and 2027-04-06 to
 * the one starting 2027.
 */
private fun currentUkTaxYearStartYear(today: LocalDate): Int {
    val startThisYear = LocalDate(today.year, 4, 6)
    return if (today < startThisYear) today.year - 1 else today.year
}

// Centralised validation & update
private fun validateData(
    details: List<ForeignPropertyDetail>,
    original: ForeignPropertyDetail,
    noLongerActive: Boolean,
    endDate: String,
    endReason: String,
    country: String,
    propertyName: String
): Result<ForeignPropertyDetail> {
    var endDate1 = endDate
    var endReason1 = endReason
    // Clearing both when the rental is still active keeps end values typed before the box was
    // unticked from being saved.
    endDate1 = if (noLongerActive) endDate1.trim() else ""
    endReason1 = if (noLongerActive) endReason1.trim() else ""
    // Input of exactly three characters is matched as an ISO alpha-3 code ignoring case (e.g.
    // "fra" finds France); anything else is matched against the country name ignoring case.
    val foundCountry = if (country.length == 3)
        Country.all.find {
            it.code(CountryCode.Format.iso3166_alpha3).equals(other = country, ignoreCase = true)
        }
    else
        Country.all.find { it.name.equals(other = country, ignoreCase = true) }
    if (foundCountry != null) {
        // A country without an alpha-3 code falls through to the "Country not recognised" failure
        // below.
        foundCountry.code(CountryCode.Format.iso3166_alpha3)?.let { countryCode ->
            if (propertyName.isBlank()) {
                return Result.failure(IllegalArgumentException("Property name must be set"))
            }
            // A name clashes only for the same country code and ignoring case; the record with the
            // same propertyId as the one being edited is excluded, so re-saving an unchanged
            // record passes.
            val duplicate = details.any {
                it.propertyName.equals(other = propertyName, ignoreCase = true) &&
                        it.countryCode == countryCode && it.propertyId != original.propertyId
            }
            if (duplicate) {
                return Result.failure(IllegalArgumentException("Property name must be unique for country"))
            }
            // The regex checks the shape first, and LocalDate.parse then rejects shapes that are
            // not real dates, such as 2026-02-30.
            if (endDate1.isNotBlank()) {
                val isoDate = Regex("^\\d{4}-\\d{2}-\\d{2}$")
                if (!isoDate.matches(endDate1)) {
                    return Result.failure(IllegalArgumentException("End date must be YYYY-MM-DD format"))
                } else try {
                    LocalDate.parse(endDate1)
                } catch (e: Throwable) {
                    return Result.failure(IllegalArgumentException("End date is invalid for YYYY-MM-DD format"))
                }
            } else if (endReason1.isNotBlank()) {
                return Result.failure(IllegalArgumentException("End date must be specified"))
            }
            // copy keeps every other field of the original, such as propertyId; the country is
            // stored as its alpha-3 code and the name as typed, untrimmed.
            val newFPD = original.copy(
                propertyName = propertyName,
                countryCode = countryCode,
                endDate = endDate1,
                endReason = endReason1
            )
            return Result.success(newFPD)
        } ?: run {
            return Result.failure(IllegalArgumentException("Country not recognised"))
        }
    }
    // Reached when neither the code nor the name matched any country.
    return Result.failure(IllegalArgumentException("Country not recognised"))
}

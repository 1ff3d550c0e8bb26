package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@ExperimentalMaterial3Api
@Composable
private fun AmendAccountingTypeTrailingIcon(expanded: MutableState<Boolean>) {
    ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded.value)
}

// Content of the accounting-type dropdown box: a read-only field anchoring the menu of options.
@ExperimentalMaterial3Api
@Composable
private fun ExposedDropdownMenuBoxScope.AmendAccountingTypeMenuBox(
    selected: MutableState<String>,
    expanded: MutableState<Boolean>,
    options: List<String>,
) {
    // Reading the state here makes the field recompose whenever a new option is chosen.
    val selectedOption: String = selected.value

    OutlinedTextField(
        value = selectedOption,
        onValueChange = { amendAccountingTypeDialogOnValueChange(it) },
        modifier = Modifier
            .fillMaxWidth()
            .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable),
        readOnly = true,
        label = { Text(text = "Αγενής") },
        trailingIcon = {
            AmendAccountingTypeTrailingIcon(expanded = expanded)
        },
        singleLine = true,
        colors = OutlinedTextFieldDefaults.colors(),
    )
    ExposedDropdownMenu(
        expanded = expanded.value,
        onDismissRequest = { expanded.value = false },
    ) {
        // One item per option; an empty list opens an empty menu.
        options.forEach { option: String ->
            DropdownMenuItem(
                text = { amendAccountingTypeDialogItemContent(option) },
                onClick = { amendAccountingTypeDialogOnItemClick(option, selected, expanded) },
            )
        }
    }
}

@Composable
private fun AmendAccountingTypeActions(
    onDismissRequest: () -> Unit,
    onAmendType: (String) -> Unit,
    selected: MutableState<String>,
) {
    Row(modifier = Modifier
        .fillMaxWidth()
        .padding(16.dp),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.Top
    ) {
        DialogButton(
            labelText = "Cancel",
            onClick = onDismissRequest
        )
        Spacer(modifier = Modifier.width(24.dp))
        DialogButton(
            labelText = "Save",
            enabled = selected.value.isNotBlank(),
            onClick = { onAmendType(selected.value) }
        )
        // Keeps a 24dp gap after Save as well as the row padding.
        Spacer(modifier = Modifier.width(24.dp))
    }
}

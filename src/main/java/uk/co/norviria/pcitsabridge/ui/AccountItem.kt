package uk.co.norviria.pcitsabridge.ui

import SelbeVan.AccountSettings
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/**
 * One account card of the account picker. Clicking selects the account by name; the delete icon
 * only records the name for confirmation.
 */
@Composable
internal fun AccountItem(
    accountSettings: AccountSettings,
    isTestParam: Boolean,
    selectedAccountName: MutableState<String>,
    accountForDelete: MutableState<String>
) {
    val isSelected = selectedAccountName.value == accountSettings.name
    Card(
        onClick = remember(accountSettings) { SelectAccountOnSelect(accountSettings, selectedAccountName) },
        modifier = Modifier.fillMaxWidth(),
        // Test mode enables only accounts with test user data, live mode only those without
        enabled = (isTestParam xor accountSettings.test_user_json.isBlank()),
        colors = CardDefaults.cardColors(
            containerColor = if (isSelected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant
        )
    ) {
        SelectAccountCardContent(isSelected, accountSettings, accountForDelete)
    }
}

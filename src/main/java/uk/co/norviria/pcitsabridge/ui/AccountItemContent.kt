/*
 * Renders one account of a lazy list as a card whose click toggles that account's name in
 * caller-owned selection state, highlighting it when selected. The card body is delegated to
 * SelectAccountCardContent, which also receives the shared pending-delete state.
 */
package uk.co.norviria.pcitsabridge.ui

import SelbeVan.AccountSettings
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

private class AccountItemContent(
    private val items: List<AccountSettings>,
    private val isTestMode: Boolean,
    private val selectedAccount: MutableState<String?>,
    private val accountForDelete: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or this throws IndexOutOfBoundsException.
        val account = items[index]
        // Selection is matched by name, so accounts sharing a name highlight together.
        val isSelected = selectedAccount.value == account.name

        Card(
            onClick = remember(account) {
                {
                    // With "A" selected, clicking "A" clears the selection, while clicking "B"
                    // replaces it with "B".
                    selectedAccount.value =
                        if (selectedAccount.value == account.name) null
                        else account.name
                }
            },
            modifier = Modifier.fillMaxWidth(),
            // Test mode enables only accounts with test user data, live mode only those without
            enabled = (isTestMode xor account.test_user_json.isBlank()),
            colors = CardDefaults.cardColors(
                containerColor = if (isSelected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant
            )
        ) {
            SelectAccountCardContent(
                isSelected = isSelected,
                account = account,
                accountForDelete = accountForDelete
            )
        }
    }
}

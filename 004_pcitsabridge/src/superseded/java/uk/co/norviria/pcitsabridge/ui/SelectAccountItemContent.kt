/*
 * Draws one account from a list as a selectable card, with a radio mark on the left, the account
 * details in the middle and a delete button on the right. Which account is selected is held in one
 * MutableState holding the account's name. Every row reads that state to decide its highlight, and
 * clicking an enabled card overwrites it. Deletion is not done here: the row passes the account to
 * the caller's callback.
 */
package uk.co.norviria.pcitsabridge.ui

import SelbeVan.AccountSettings
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * An instance can serve as a lazy list's item content, because it is a composable taking a
 * LazyItemScope and an index; the index must be below items.size.
 */
internal class SelectAccountItemContent(
    private val items: List<AccountSettings>,
    private val isTestMode: Boolean,
    private val selectedAccount: MutableState<String>,
    private val onAccountDeleted: (AccountSettings) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val account = items[index]
        // Rows match by name, so two accounts with the same name would both show as selected.
        val isSelected = selectedAccount.value == account.name
        // Test mode accounts need test user data, live accounts must not have it
        val isEnabled = isTestMode xor account.test_user_json.isBlank()

        // A disabled card ignores clicks, so an account that breaks the mode rule cannot be
        // selected here.
        Card(
            onClick = {
                selectedAccount.value = account.name
            },
            colors = CardDefaults.cardColors(
                containerColor = if (isSelected)
                    MaterialTheme.colorScheme.primaryContainer
                else
                    MaterialTheme.colorScheme.surfaceVariant
            ),
            modifier = Modifier.fillMaxWidth(),
            enabled = isEnabled
        ) {
            // The radio button has a null onClick, so it only mirrors isSelected and taps land on
            // the card; the delete button is not given isEnabled, so it still calls
            // onAccountDeleted on a disabled card.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // LEFT - radio button
                RadioButton(
                    selected = isSelected,
                    modifier = Modifier,
                    onClick = null
                )


                // CENTER - account details (flexible to fill space)
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = 12.dp)
                ) {

                    TtText(text = "Name: ${account.name}", style = TtTextStyle.CardHeading)
                    TtText(text = "Username: ${account.username}", style = TtTextStyle.CardDetail)
                    // Only show the password asterisks if they have a valid password to actually show.
                    if (account.password.isNotBlank()) {
                        Row {
                            TtText(text = "Password: ", style = TtTextStyle.CardDetail)
                            // Draws one asterisk per character, so an eight character password
                            // shows as eight asterisks and its length is visible.
                            TtText(text = "*".repeat(account.password.length), style = TtTextStyle.CardDetail)
                        }
                    }
                    // Only show the client ID if they have a valid client id.
                    if (account.client_id.isNotBlank()) {
                        TtText(text = "Client ID: ${account.client_id}", style = TtTextStyle.CardDetail)
                    }

                }

                // RIGHT - delete button
                IconButton(
                    onClick = { onAccountDeleted(account) },
                    modifier = Modifier
                        .padding(start = 8.dp)
                ) {
                    Icon(
                        Icons.Default.Delete,
                        contentDescription = "Delete account",
                        tint = MaterialTheme.colorScheme.error
                    )
                }
            }
        }
    }

}

/*
 * Draws one account row inside a card: an optional check icon, the account name with an agent tag,
 * a comma-separated line of identifiers and a delete button. The selection flag, account and
 * delete callback are fixed when the object is built, so showing a changed selection takes a new
 * instance. The delete button passes only the account name to the callback.
 */
package uk.co.norviria.pcitsabridge.ui

import SelbeVan.AccountSettings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class SelectAccountRowContent(
    private val isSelected: Boolean,
    private val account: AccountSettings,
    private val onAccountDeleted: (kotlin.String) -> kotlin.Unit,
) : @Composable (ColumnScope) -> kotlin.Unit {
    @Composable
    override fun invoke(card: ColumnScope) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp).fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Show checkmark when selected
            if (isSelected) {
                // The 8dp end padding sits inside the 20dp size, which leaves a 12dp-wide area for
                // the glyph.
                Icon(
                    imageVector = Icons.Filled.Check,
                    contentDescription = "Selected",
                    modifier = Modifier.size(20.dp).padding(end = 8.dp),
                    tint = MaterialTheme.colorScheme.primary
                )
            }
            
            // Account name
            val acLabel = if (account.agent != null) "(Agent)" else ""
            // With no agent the label is empty, so an account named Main shows as "Main " with a
            // trailing space.
            Text(
                text = "${account.name} $acLabel",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.SemiBold
            )

            // Entries go in agent, NI, VRN order and blank fields are skipped; for example, an
            // account with only VRN 123 gives "VRN: 123", and an account with none of these gives
            // an empty string.
            val acDetails = buildList {
                if (account.agent != null) {
                    add("ASA: ${account.agent.asn}")
                }
                if (!account.nino.isBlank()) {
                    add("NI: ${account.nino}")
                }
                if (!account.vrn.isBlank()) {
                    add("VRN: ${account.vrn}")
                }
            }.joinToString(", ")
            // Both texts use weight 1f, so they split the width left over by the icons equally.
            Text(
                text = acDetails,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyLarge
            )
            // Delete icon button
            IconButton(
                onClick = { onAccountDeleted(account.name) }
            ) {
                Icon(Icons.Filled.Delete, contentDescription = "Delete account")
            }
        }
    }

}

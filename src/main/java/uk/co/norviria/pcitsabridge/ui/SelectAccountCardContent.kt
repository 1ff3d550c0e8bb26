/*
 * Draws one account row inside a column. The row holds a check mark when it is the selected row,
 * the account name tagged "(Agent)" when an agent is set, a comma-joined line of whichever
 * identifiers are present, and a delete button. The button's click handler comes from
 * SelectAccountOnDelete and only writes the account's name into accountForDelete; what happens to
 * that name is up to whoever reads that state.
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.SelectAccountCardContent(
    isSelected: Boolean,
    account: AccountSettings,
    accountForDelete: MutableState<String>
) {
    Row(
        modifier = Modifier
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (isSelected) {
            Icon(
                imageVector = Icons.Filled.Check,
                contentDescription = "Selected",
                modifier = Modifier
                    .size(20.dp)
                    .padding(end = 8.dp),
                tint = MaterialTheme.colorScheme.primary
            )
        }
        // Name and details each take weight 1f, so they split the width left after the icon and
        // button equally. A non-agent name keeps a trailing space.
        Text(
            "${account.name} ${if (account.agent != null) "(Agent)" else ""}",
            modifier = Modifier.weight(1f),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodyLarge
        )
        // Only the parts that are present are listed: an account with just a NINO gives "NI: ..."
        // with no commas, and with none the text is empty.
        val accountDetails = buildList {
            if (account.agent != null) {
                add("ASA: ${account.agent.asn}")
            }
            if (account.nino.isNotBlank()) {
                add("NI: ${account.nino}")
            }
            if (account.vrn.isNotBlank()) {
                add("VRN: ${account.vrn}")
            }
        }.joinToString(", ")
        Text(
            accountDetails,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyLarge
        )
        // Keyed on account, so the same handler is kept across recompositions until the account
        // changes.
        val onDelete = remember(account) { SelectAccountOnDelete(account, accountForDelete) }
        IconButton(onClick = onDelete) {
            Icon(Icons.Default.Delete, contentDescription = "Delete Account")
        }
    }
}

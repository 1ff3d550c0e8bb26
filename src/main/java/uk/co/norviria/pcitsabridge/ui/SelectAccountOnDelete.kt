/*
 * Builds a delete-click handler that marks an account for deletion by name.
 */
package uk.co.norviria.pcitsabridge.ui

import SelbeVan.AccountSettings
import androidx.compose.runtime.MutableState

internal fun SelectAccountOnDelete(account: AccountSettings, accountForDelete: MutableState<String>): () -> Unit =
    { accountForDelete.value = account.name }

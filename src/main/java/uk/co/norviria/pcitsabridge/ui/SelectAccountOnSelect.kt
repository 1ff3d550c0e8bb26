/*
 * Builds a click handler that records an account's name as the current selection.
 */
package uk.co.norviria.pcitsabridge.ui

import SelbeVan.AccountSettings
import androidx.compose.runtime.MutableState

internal fun SelectAccountOnSelect(account: AccountSettings, selectedAccount: MutableState<String>): () -> Unit =
    { selectedAccount.value = account.name }

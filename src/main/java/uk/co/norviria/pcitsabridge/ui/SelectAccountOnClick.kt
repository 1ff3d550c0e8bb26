/*
 * Click handler that selects its account by writing the account's name into the shared Compose
 * state.
 */
package uk.co.norviria.pcitsabridge.ui

import SelbeVan.AccountSettings
import androidx.compose.runtime.MutableState

internal class SelectAccountOnClick(
    private val account: AccountSettings,
    private val selectedAccount: MutableState<String>,
) : () -> kotlin.Unit {

    override fun invoke() {
        selectedAccount.value = account.name
    }

}

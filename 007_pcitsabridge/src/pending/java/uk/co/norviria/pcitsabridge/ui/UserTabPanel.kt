package uk.co.norviria.pcitsabridge.ui

import SelbeVan.FilePair
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import uk.co.norviria.pcitsabridge.data.FinalDeclarationObligations
import uk.co.norviria.pcitsabridge.model.ActiveAccount
import uk.co.norviria.pcitsabridge.model.UserModel

// User tab layout: app account, HMRC account, data source and final obligations cards
// stacked in a width-limited column.
@Composable
fun UserTabPanel(
    user: UserModel?,
    activeAccount: ActiveAccount?,
    dataSourcePaths: List<FilePair>,
    finalObligations: FinalDeclarationObligations?,
    onLogout: () -> Unit,
    onSelectDataSource: () -> Unit,
    onSelectNewTaxYear: (String) -> Unit,
    onManageAccounts: () -> Unit,
    onSelectFinalObligation: (FinalDeclarationObligations.Obligation) -> Unit,
) {
    // TopCenter centres the capped column once the window is wider than 1200dp plus padding.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(12.dp),
        contentAlignment = Alignment.TopCenter,
    ) {
        // The 1200dp cap keeps cards readable on wide windows. fillMaxHeight with SpaceEvenly
        // spreads the four cards over the full height with equal gaps rather than stacking them at
        // the top.
        Column(
            modifier = Modifier
                .widthIn(max = 1200.dp)
                .fillMaxHeight(),
            verticalArrangement = Arrangement.SpaceEvenly,
            horizontalAlignment = Alignment.Start,
        ) {
            // Null user or account values pass through unchanged, so each card must handle null
            // itself.
            AppAccountCard(
                user = user,
                activeAccount = activeAccount,
                onLogout = onLogout,
            )
            HmrcAccountCard(
                activeAccount = activeAccount,
                onSelectNewTaxYear = onSelectNewTaxYear,
                onManageAccounts = onManageAccounts,
            )
            DataSourceCard(
                dataSourcePaths = dataSourcePaths,
                onSelectDataSource = onSelectDataSource,
            )
            FinalObligationsCard(
                obligations = finalObligations,
                onSelectFinalObligation = onSelectFinalObligation,
            )
        }
    }
}

/**
 * fillMaxWidth makes every card as wide as the column, so all cards line up.
 */
@Composable
fun AppAccountCard(
    user: UserModel?,
    activeAccount: ActiveAccount?,
    onLogout: () -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp),
    ) {
        AppAccountCardContent(
            user = user,
            activeAccount = activeAccount,
            onLogout = onLogout,
        )
    }
}

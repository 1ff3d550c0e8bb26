package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uk.co.norviria.pcitsabridge.model.ActiveAccount
import uk.co.norviria.pcitsabridge.model.UserModel

// Card content of the app account card: user details, licence label and logout button.
@Composable
private fun ColumnScope.AppAccountCardContent(
    user: UserModel?,
    activeAccount: ActiveAccount?,
    onLogout: () -> Unit
) {
    Column(
        modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 32.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Until a user is set, no logout button is shown.
        if (user == null) {
            Text("Waiting for user login")
        } else {
            TitleLarge("100PcMTD User")
            Row (modifier=Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically){
                Text(text = "${user.name}  (${user.email})", fontSize = 18.sp)

                var licType=""
                // A non-blank nino takes precedence, so an account with both nino and vrn set gets
                // the trial label. A null account or blank ids leave the label empty.
                if (activeAccount?.nino?.isNotBlank() == true ) {
                    licType="Free Trial for Quarters 1, 2 and 3"
                    // Exact, case-sensitive match only, and checked only on the nino branch. A vrn
                    // account never shows the early adopter text.
                    if (user.licenceType == "Free Early Adopter") licType="Early Adopter: First year free"

                } else if (activeAccount?.vrn?.isNotBlank() == true) {
                    licType="Free forever for VAT reporting"
                }

                // The weight gives the label only the width left after the name and the button, so
                // long text is cut to one ellipsised line.
                Text(modifier=Modifier.weight(1f),
                    text = licType,
                    fontSize = 18.sp,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                Button(
                    modifier=Modifier.widthIn(min=180.dp),
                    onClick = { onLogout() }
                ) {
                    Text("Logout")
                }
            }
        }
    }
}

// Tax year entry text inside the HMRC account card.
@Composable
private fun HmrcTaxYearText(taxYear: String) {
    Text(taxYear)
}

// Tax year label of the HMRC account card's outlined button.
@Composable
private fun RowScope.HmrcTaxYearLabel(activeAccount: ActiveAccount) {
    Text("Tax Year: ${activeAccount.taxYear}", fontSize = 16.sp)
}

/*
 * Holds composable lambdas for the VAT tab: a red test-mode note drawn as a lazy list item, the
 * label for a details button, and a preview that renders VatTabPanel with fixed sample data. Each
 * is an internal var, so other code in the module can replace the content at runtime.
 */
package uk.co.norviria.pcitsabridge.ui

import SelbeVan.AccountSettings
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import uk.co.norviria.pcitsabridge.data.VatObligations
import uk.co.norviria.pcitsabridge.model.ActiveAccount
import uk.co.norviria.pcitsabridge.ui.theme.Red

object VatTabPanelContent {
  // Test mode warning shown as a list item
  internal var testModeNote: @Composable LazyItemScope.() -> Unit = @Composable {
    Row(verticalAlignment = Alignment.Top) {
      // The single SpanStyle covers the whole string, so the entire note is drawn in Red.
      Text(AnnotatedString("Note. In test mode, HMRC VAT responses are canned messages and do not reflect your other test mode submitted data.", SpanStyle(color = Red)))
    }
  }

  // Button content
  internal var detailsButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Text("Details")
  }

  // Panel filled with test data and no-op callbacks
  internal var vatTabPanelPreview: @Composable () -> Unit = @Composable {
    // Only customer info and obligations get sample data here; payments, liabilities and penalties
    // are passed as null.
    VatTabPanel(
        account = ActiveAccount(AccountSettings(name = "Test Agent", vrn = "1234567890"), null),
        isTestMode = true,
        vatCustomerInfo = VatObligations.testVatCustomerInfo,
        vatObligations = VatObligations(VatObligations.testVatObligations),
        vatPayments = null,
        vatLiabilities = null,
        vatPenalties = null,
        onViewDetails = {
        },
        onViewPenaltyDetails = {
        }
    )
  }
}

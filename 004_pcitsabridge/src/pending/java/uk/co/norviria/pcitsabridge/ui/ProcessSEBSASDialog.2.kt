package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import uk.co.norviria.pcitsabridge.data.SEBSAdjustableSummary
import uk.co.norviria.pcitsabridge.model.matches

// Draws the adjustable summary section, which lists source comparison rows after
// filtering out the entries excluded for the chosen print page.
@Composable
private fun AdjustableSummarySection(
    adjustable: SEBSAdjustableSummary.AdjustableSummaryCalculation?,
    adjusted: SEBSAdjustableSummary.AdjustedSummaryCalculation?,
    displayControl: DisplayControl,
    printPageNum: Int = 0
) {

    // Page 1 hides deduction, adjustment and profit rows and page 2 hides income, expense and
    // addition rows. Any other page, including the default 0, keeps every entry.
    val excludeList = when (printPageNum) {
        1 -> listOf("totalDeductions",
            "deductions",
            "totalAccountingAdjustments",
            "accountingAdjustments",
            "taxableProfit",
            "adjustedProfit",
            "outstandingBusinessIncome")

        2 -> listOf("totalIncome",
            "income",
            "totalExpenses",
            "expenses",
            "netProfit",
            "netLoss",
            "totalAdditions",
            "additions")

        else -> emptyList()
    }

    // An entry stays only if its key matches none of the excluded names. A missing adjustable
    // calculation gives an empty list.
    val entries =
        adjustable?.dataEntries?.filter { exclude -> excludeList.all {
            !(exclude.key.matches(it))
        } } ?: emptyList()
    // This uses the same filter, but a missing adjusted calculation leaves it null rather than
    // empty.
    val newEntries = adjusted?.dataEntries?.filter { exclude -> excludeList.all {
        !(exclude.key.matches(it))
    } }

    Column(
        modifier = Modifier.padding(start = 16.dp)
    ) {
        SourceComparisonRows(
            adjustable = entries,
            adjusted = newEntries,
            displayControl = displayControl
        )
    }
}

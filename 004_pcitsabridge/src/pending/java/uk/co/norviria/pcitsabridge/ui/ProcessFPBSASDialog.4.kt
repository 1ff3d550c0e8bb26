package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import uk.co.norviria.pcitsabridge.data.FPBSAdjustments
import uk.co.norviria.pcitsabridge.data.ForeignPropertyDetail
import uk.co.norviria.pcitsabridge.data.ForeignPropertyElement
import uk.co.norviria.pcitsabridge.model.matches

@Composable
private fun AdjustmentsSection(adjustments: FPBSAdjustments?, fpDetails: List<ForeignPropertyDetail>, displayControl: DisplayControl) {

    Text("Adjustments", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.primary)
    Column(modifier = Modifier.padding(start = 16.dp)) {

        when {
            // The null case comes first so the later branches can read adjustments without a null
            // check.
            adjustments == null -> {  // No adjustments
                Text("No adjustments have been made")
            } // End of no adjustments
            // This is checked before the property list, so a zero-adjustments flag hides any
            // property entries. If the entry is absent, only the heading shows.
            adjustments.zeroAdjustments -> { // Zero adjustments taken from adjustments
                SourceComparisonRows(entries = adjustments.getDataEntry("zeroAdjustments")?.let { listOf(it) } ?: emptyList(), rightHeader = null, displayControl = displayControl )
            } // End of zero adjustments
            else -> { // There are property adjustments

                // This tests the unfiltered list. If no propertyId has a match in fpDetails, this
                // false branch renders nothing and the message is not shown.
                when (adjustments.propertyLevelDetailList.isEmpty()) { // No property adjustments
                    true ->  {
                        Text("No property adjustments have been made")
                    } // end of No property adjustments
                    false -> { // There are property adjustments

                        // Only properties that have a matching detail entry are shown
                        adjustments.propertyLevelDetailList.filter { pld -> fpDetails.any{ it.propertyId == pld.propertyId } }.forEach { pld ->
                            // Show property name from fpDetails where the propertyId matches pld.propertyId
                            val propertyName = fpDetails.find { it.propertyId == pld.propertyId }?.propertyName ?: "???"
                            TitleLarge(title = "Property : $propertyName")

                            // Income Adjustment
                            pld.income?.let{ incomeAdjustments ->
                                Spacer(Modifier.height(8.dp))
                                SourceLabelRow(source = "Income", displayControl = displayControl)
                                SourceComparisonRows(entries = incomeAdjustments.dataEntries, rightHeader = null, displayControl = displayControl)

                            }

                            // Expenses Adjustment Either Consolidated or itemised
                            if ( pld.expenses?.isConsolidated() == true ) {
                                // Show consolidated expenses adjustments

                               pld.expenses?.let{ adj ->
                                    Spacer(Modifier.height(8.dp))
                                    SourceLabelRow(source = "Expenses", displayControl = displayControl)
                                    // This and the itemised branch use opposite filters with the
                                    // same key test. Consolidated properties show only the
                                    // consolidatedExpenses entry, and itemised ones show every
                                    // other entry.
                                    SourceComparisonRows(entries = adj.dataEntries.filter { it.key.matches("consolidatedExpenses") }, rightHeader = null, displayControl = displayControl)
                                }
                            }
                            else { // Expenses are itemised, list all non consolidated expenses adjustments
                                // A null expenses also lands here, because null == true is false.
                                // The expenses rows are skipped, but additions still show.
                                pld.expenses?.let{ adj ->
                                    Spacer(Modifier.height(8.dp))
                                    SourceLabelRow(source = "Expenses", displayControl = displayControl)
                                    SourceComparisonRows(entries = adj.dataEntries.filterNot { it.key.matches("consolidatedExpenses") }, rightHeader = null, displayControl = displayControl)
                                }

                                // Additional Adjustments if the expenses are not consolidated
                                pld.additions?.let { additionsAdj ->
                                    Spacer(Modifier.height(8.dp))
                                    SourceLabelRow(source = "Additions", displayControl = displayControl)
                                    SourceComparisonRows(entries = additionsAdj.dataEntries, rightHeader = null, displayControl = displayControl)
                                }
                            }
                            // This runs for every shown property, including the last one, even
                            // when no income, expenses or additions rows were drawn.
                            Spacer(modifier = Modifier.height(16.dp)) // Spacer between properties
                        }
                    } // end of there are property adjustments
                }
            } // end of zeroAdjustments if
        }
    } // end of column

}

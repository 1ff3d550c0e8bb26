package uk.co.norviria.pcitsabridge.ui

import SelbeVan.DataType
import SelbeVan.MapType
import SelbeVan.ValueMap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.AbstractMap
import uk.co.norviria.pcitsabridge.data.FPBSAdjustableSummary
import uk.co.norviria.pcitsabridge.data.ForeignPropertyDetail
import uk.co.norviria.pcitsabridge.data.SCRData
import uk.co.norviria.pcitsabridge.data.getScrDataList
import uk.co.norviria.pcitsabridge.model.IDataValueType
import uk.co.norviria.pcitsabridge.model.StringDataValueType

// Shows the adjustable or adjusted summary title and its source comparison rows,
// with property ids replaced by the matching property names.
@Composable
private fun AdjustableSummarySection(
    adjustable: FPBSAdjustableSummary.AdjustableSummaryCalculation?,
    adjusted: FPBSAdjustableSummary.AdjustedSummaryCalculation?,
    fpDetails: List<ForeignPropertyDetail>,
    displayControl: DisplayControl
) {
    Text(
        text = if (adjusted == null) "Adjustable Summary Calculation" else "Adjusted Summary Calculation",
        style = MaterialTheme.typography.titleLarge,
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.SemiBold
    )

    // Printing and screen display filter the data entries differently
    val someFilter = if (displayControl.isPrint()) {
        // Print keeps every entry except an empty data value whose key is a ValueMap with "-Col"
        // in its label, so label rows stay even when blank.
        remember {
            { dse: Map.Entry<*, *> ->
                val mapValue = (dse.key as? ValueMap)
                val probablyLabel = mapValue == null || !mapValue.label.contains("-Col")
                val dse2 = dse.value
                val dvt = (dse2 as? IDataValueType)
                val isEmpty = dvt != null && dvt.toString() == ""
                probablyLabel || !isEmpty
            }
        }
    } else {
        // Screen drops every data value that prints as empty, whatever its key; values of other
        // types, including null, are kept.
        remember<(Map.Entry<*, *>) -> Boolean> {
            {
                val dse2 = it.value
                val dvt = (dse2 as? IDataValueType)
                dvt == null || dvt.toString() != ""
            }
        }
    }
    // Null when there is no adjustable summary; toSet removes duplicate entries.
    val dse = adjustable?.dataEntries?.filter(someFilter)?.toSet()
    val dse2 = adjusted?.dataEntries?.filter(someFilter)?.toSet()

    Column(
        modifier = Modifier.padding(start = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        val sds = getScrDataList(dse, dse2, 0).toMutableList()
        // Row indexes paired with their property id entries
        val pidsDse = sds.mapIndexedNotNull { index, it ->
            it.anyExactMatch("propertyId").let { entry ->
                if (entry != null) index to entry
                else null
            }
        }

        // A null id value leaves the row unchanged.
        pidsDse.forEach { (index, dse) ->
            val value = dse.value as IDataValueType?
            if (value != null) {
                // The first property with this id wins; with no match the row keeps the raw id.
                val detail = fpDetails.find { it.propertyId == value.toString() }
                if (detail != null) {
                    // Replace in place by index so row order is kept. Clearing entry2 stops the
                    // adjusted side showing the raw id. The cell reference and path carry over
                    // from the id value.
                    sds[index] = sds[index].copy(
                        entry = AbstractMap.SimpleEntry(
                            ValueMap(
                                path = "propertyName",
                                type = MapType.LABEL,
                                dataType = DataType.STRING
                            ),
                            StringDataValueType(value = detail.propertyName, cellReference = value.cellReference, path = value.path)
                        ),
                        entry2 = null
                    )
                }
            }
        }

        SourceComparisonRows(sds, displayControl)
    }
}

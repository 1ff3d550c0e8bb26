/*
 * Builds a VatReturn for one obligation from ordered source key/value pairs. createVatReturn scans
 * the pairs of sourceData.vatData and feeds a VatReturnDS only while inside the period whose start
 * and end dates match the obligation. It then checks the required boxes, derives the totals and
 * records where each box came from. Any exception at either stage becomes a failed Result through
 * mapCatching.
 */
package uk.co.norviria.pcitsabridge.data

import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.abs
import kotlin.math.floor
import uk.co.norviria.pcitsabridge.model.AddDataResult
import uk.co.norviria.pcitsabridge.model.DateDataValueType
import uk.co.norviria.pcitsabridge.model.lenientMatches

class VatDataModel {
    companion object {

        fun createVatReturn(sourceData: SourceData, ob: VatObligations.VatObligation) : Result<VatReturn> =
            sourceData.vatData.mapCatching { data ->
                val vatReturn = VatReturnDS()
                // periodStartMatched is set when a periodStartDate equals ob.start; periodMatched
                // is set only when the periodEndDate that follows it equals ob.end.
                var periodStartMatched = false
                var periodMatched = false
                // Collect values from the period whose start and end dates match the obligation,
                // stopping when the next period starts.
                for ((sourcePath, value) in data) {
                if (sourcePath.lenientMatches("periodStartDate")) {
                    // A further periodStartDate after the matched period ends the scan, so later
                    // periods cannot overwrite its values.
                    if (periodMatched)
                        break
                    val periodStartIso = DateDataValueType(value).toString()
                    periodStartMatched = periodStartIso == ob.start
                    if (periodStartMatched) {
                        // The start date is added here because periodMatched is still false at
                        // this point.
                        when (val result = vatReturn.tryAddDataValue(sourcePath, value)) {
                            is AddDataResult.Failure -> throw result.error
                            else -> { /* Success, do nothing */
                            }
                        }
                    }
                }
                if (periodStartMatched && !periodMatched && sourcePath.lenientMatches("periodEndDate")) {
                    val periodEndIso = DateDataValueType(value).toString()
                    periodMatched = periodEndIso == ob.end
                    // A mismatched end date clears the start match, so this period's values are
                    // skipped until the next periodStartDate.
                    if (!periodMatched)
                        periodStartMatched = false
                }
                // periodMatched has just become true on the matching end date, so the end date
                // itself is added here, followed by every later value in the period.
                if (periodMatched) {
                    when (val result = vatReturn.tryAddDataValue(sourcePath, value)) {
                        is AddDataResult.Failure -> throw result.error
                        else -> { /* Success, do nothing */
                        }
                    }
                }
            }
            // Reaching the end of the data without a matching end date fails the Result.
            if (!periodMatched)
                throw Exception("No VAT data period found for period ${ob.period}")
            vatReturn
        }.mapCatching { vrDS : VatReturnDS ->
            if (vrDS.vatDueSales == null)
                throw Exception("Box 1 VAT due on sales not found")
            if (vrDS.vatReclaimedCurrPeriod == null)
                throw Exception("Box 4 VAT reclaimed on purchases not found")
            if (vrDS.totalValueSales == null)
                throw Exception("Box 6 Total value sales not found")
            if (vrDS.totalValuePurchases == null)
                throw Exception("Box 7 Total value purchases not found")
            // Box 3 is box 1 plus box 2, rounded half-up to 2 places through the Double's string
            // form, so 100.005 gives 100.01. Box 5 is the absolute value of the unrounded sum
            // minus box 4, so 120.00 against 150.50 gives 30.50. Boxes 6 to 9 are floored, so
            // 1234.99 gives 1234.0.
            val nvr = VatReturn(
                ob.periodKey,
                vrDS.vatDueSales!!,
                vrDS.vatDueAcquisitions ?: 0.0,
                (BigDecimal((vrDS.vatDueSales!! + (vrDS.vatDueAcquisitions ?: 0.0)).toString())
                    .setScale(2, RoundingMode.HALF_UP)).toDouble(),
                vrDS.vatReclaimedCurrPeriod!!,
                (BigDecimal(abs(vrDS.vatDueSales!! + (vrDS.vatDueAcquisitions ?: 0.0) - vrDS.vatReclaimedCurrPeriod!!).toString())
                    .setScale(2, RoundingMode.HALF_UP)).toDouble(),
                floor(vrDS.totalValueSales!!),
                floor(vrDS.totalValuePurchases!!),
                floor(vrDS.totalValueGoodsSuppliedExVAT ?: 0.0),
                floor(vrDS.totalAcquisitionsExVAT ?: 0.0),
                true
            )
            // Each source entry pairs a field with a path and a cell reference; fields supplied by
            // HMRC or calculated here get an empty path and a label instead.
            nvr.addSourceMap("periodKey", Pair("", "HMRC"))
            // A box gets a source entry only if its entry holds a value.
            vrDS.box1Entry?.value?.let { v1->
                nvr.addSourceMap("vatDueSales", Pair(v1.path, v1.cellReference))
            }
            vrDS.box2Entry?.value?.let { v1->
                nvr.addSourceMap("vatDueAcquisitions", Pair(v1.path, v1.cellReference))
            }
            nvr.addSourceMap("totalVatDue", Pair("", "Calculated"))
            vrDS.box4Entry?.value?.let { v1->
                nvr.addSourceMap("vatReclaimedCurrPeriod", Pair(v1.path, v1.cellReference))
            }
            nvr.addSourceMap("netVatDue", Pair("", "Calculated"))
            vrDS.box6Entry?.value?.let { v1->
                nvr.addSourceMap("totalValueSales", Pair(v1.path, v1.cellReference))
            }
            vrDS.box7Entry?.value?.let { v1->
                nvr.addSourceMap("totalValuePurchases", Pair(v1.path, v1.cellReference))
            }
            vrDS.box8Entry?.value?.let { v1->
                nvr.addSourceMap("totalValueGoodsSuppliedExVAT", Pair(v1.path, v1.cellReference))
            }
            vrDS.box9Entry?.value?.let { v1->
                nvr.addSourceMap("totalAcquisitionsExVAT", Pair(v1.path, v1.cellReference))
            }
            nvr
        }
    }
}

/*
 * Holds the figures of one VAT return as a serializable record, along with a map of per-field
 * sources that is kept out of serialization. addSourceMap sets a single key, while
 * setSourceMapping writes one pair under a fixed list of ten keys and replaces any earlier entries
 * for those keys.
 */
package uk.co.norviria.pcitsabridge.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class VatReturn(
    val periodKey: String,
    val vatDueSales: Double,
    val vatDueAcquisitions: Double,
    val totalVatDue: Double,
    val vatReclaimedCurrPeriod: Double,
    val netVatDue: Double,
    val totalValueSalesExVAT: Double,
    val totalValuePurchasesExVAT: Double,
    val totalValueGoodsSuppliedExVAT: Double,
    val totalAcquisitionsExVAT: Double,
    val finalised: Boolean? = null,

    @Transient
    val sourceMap: MutableMap<String, Pair<String, String>> = mutableMapOf()
) {
    fun addSourceMap(key: String, pair: Pair<String, String>) {
        sourceMap[key] = pair
    }

    fun setSourceMapping(pair: Pair<String, String>){
        // These keys are plain strings and are not checked against the property names.
        val fields = listOf(
            "periodKey",
            "vatDueSales",
            "vatDueAcquisitions",
            "totalVatDue",
            "vatReclaimedCurrPeriod",
            "netVatDue",
            "totalValueSales",
            "totalValuePurchases",
            "totalValueGoodsSuppliedExVAT",
            "totalAcquisitionsExVAT"
        )
        fields.forEach { sourceMap[it] = pair }
    }
}

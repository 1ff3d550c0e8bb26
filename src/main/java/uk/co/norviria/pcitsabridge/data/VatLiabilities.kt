/*
 * Models a list of VAT liabilities for kotlinx serialization, each holding a tax period, type,
 * amounts and an optional due value.
 */
package uk.co.norviria.pcitsabridge.data

import kotlinx.serialization.Serializable
import uk.co.norviria.util.PeriodUtil

@Serializable
data class VatLiabilities(
    val liabilities: List<Liability>,
) {

    @Serializable
    data class Liability(
        val taxPeriod: TaxPeriod,
        val type: String,
        val originalAmount: Double,
        val outstandingAmount: Double? = null,
        val due: String? = null,
    ) {
        /**
         * This getter has no backing field, so it is not serialized and is recomputed from the tax
         * period's bounds on each access.
         */
        val period: String
            get() = PeriodUtil.period(taxPeriod.from, taxPeriod.to)
    }

    @Serializable
    data class TaxPeriod(
        val from: String,
        val to: String,
    )
}

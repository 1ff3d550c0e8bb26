/*
 * Models a VAT financial details payload as nested kotlinx serializable data classes: account
 * totals, receivable interest totals and a list of documents, each with interest totals and line
 * items. Every property is nullable and defaults to null, so an input that omits a key decodes
 * with that property null instead of failing.
 */
package uk.co.norviria.pcitsabridge.data

import kotlinx.serialization.Serializable

/**
 * Amounts are Double and dates stay unparsed strings, so callers must parse dates and handle nulls
 * themselves.
 */
@Serializable
data class VatFinancialDetails(
    val totalisations: Totalisations? = null,
    val additionalReceivableTotalisations: AdditionalReceivableTotalisations? = null,
    val documentDetails: List<DocumentDetail>? = null
) {
    @Serializable
    data class Totalisations(
        val totalOverdue: Double? = null,
        val totalNotYetDue: Double? = null,
        val totalBalance: Double? = null,
        val totalCredit: Double? = null,
        val totalCleared: Double? = null
    )

    @Serializable
    data class AdditionalReceivableTotalisations(
        val interestPostedAmount: Double? = null,
        val interestAccruingAmount: Double? = null
    )

    @Serializable
    data class DocumentDetail(
        val postingDate: String? = null,
        val issueDate: String? = null,
        val documentInterestTotals: DocumentInterestTotals? = null,
        val documentTotalAmount: Double? = null,
        val documentClearedAmount: Double? = null,
        val documentOutstandingAmount: Double? = null,
        val lineItemDetails: List<LineItemDetail>? = null
    )

    /**
     * The posted and accruing interest pair repeats at account, document and line item level as
     * separate types.
     */
    @Serializable
    data class DocumentInterestTotals(
        val interestPostedAmount: Double? = null,
        val interestAccruingAmount: Double? = null
    )

    @Serializable
    data class LineItemDetail(
        val chargeDescription: String? = null,
        val periodFromDate: String? = null,
        val periodToDate: String? = null,
        val netDueDate: String? = null,
        val amount: Double? = null,
        val lineItemInterestDetails: LineItemInterestDetails? = null
    )

    /**
     * The rate is a plain Double, and the code sets no unit or scale for it.
     */
    @Serializable
    data class LineItemInterestDetails(
        val interestStartDate: String? = null,
        val currentInterestRate: Double? = null,
        val interestPostedAmount: Double? = null,
        val interestAccruingAmount: Double? = null
    )
}

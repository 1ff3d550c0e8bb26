/*
 * Collects key/value pairs in arrival order and groups them by section, where a key naming a
 * section header switches the current section and moves the pending pairs into the map under the
 * previous one. Call finaliseSectionData after the last addDataValue, or the final section's pairs
 * stay pending and getDataForSection cannot see them, although isNotEmpty still counts them.
 */
package uk.co.norviria.pcitsabridge.data

import uk.co.norviria.pcitsabridge.model.IDataValueType
import uk.co.norviria.pcitsabridge.model.SectionType
import java.util.NoSuchElementException

class SectionData {
    private val data = mutableMapOf<SectionType, List<Pair<String, IDataValueType>>>()
    /**
     * Pairs that arrive before any header key are filed under BUSINESS_DETAIL; a header key itself
     * is stored as the first pair of its new section.
     */
    private var candidateSectionType = SectionType.BUSINESS_DETAIL
    private val candidateData = mutableListOf<Pair<String, IDataValueType>>()
    fun addDataValue(key: String, cellValue: IDataValueType) {
        // Section header keys start a new section; data collected so far is stored under the previous one
        val newSectionType: SectionType? = when (key) {
            "annualsummary" -> SectionType.ANNUAL_SUMMARY
            "typeofbusiness" -> SectionType.BUSINESS_DETAIL
            "businesssourceadjustablesummary" -> SectionType.BSAS_DATA
            "quarterlyupdates" -> SectionType.QUARTERLY_UPDATES
            "vatreturns" -> SectionType.VAT_RETURNS
            else -> null
        }
        // A header for the section already current does not flush, so the key is simply appended
        // to the pending pairs.
        if (newSectionType != null && newSectionType != candidateSectionType) {
            finaliseSectionData()
            candidateSectionType = newSectionType
        }
        candidateData.add(Pair(key, cellValue) )
    }

    fun finaliseSectionData() {
        if (candidateData.isEmpty()) return
        // Appends rather than replaces, so a run A, B, A keeps both A runs in order; toList copies
        // before the clear below.
        data[candidateSectionType] = (data[candidateSectionType] ?: listOf()) + candidateData.toList()
        candidateData.clear()
    }

    /**
     * Only finalised pairs count here; a section with nothing stored yields a failure wrapping
     * NoSuchElementException.
     */
    fun getDataForSection(sectionType: SectionType): Result<List<Pair<String, IDataValueType>>> =
        data[sectionType]?.let {
            Result.success(it)
        } ?: Result.failure(NoSuchElementException("No data found for section $sectionType"))

    fun isNotEmpty() = data.isNotEmpty() || candidateData.isNotEmpty()
}

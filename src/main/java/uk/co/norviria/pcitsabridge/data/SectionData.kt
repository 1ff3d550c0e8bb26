package uk.co.norviria.pcitsabridge.data

import uk.co.norviria.pcitsabridge.model.IDataValueType
import uk.co.norviria.pcitsabridge.model.SectionType

class SectionData {
    private val data =
        mutableMapOf<SectionType, List<Pair<String, IDataValueType>>>()

    /**
     * Keys read before any section prefix belong to BUSINESS_DETAIL, which has no prefix.
     */
    private var candidateSectionType = SectionType.BUSINESS_DETAIL
    private val candidateData = mutableListOf<Pair<String, IDataValueType>>()
    fun addDataValue(key: String, cellValue: IDataValueType) {
        // from cell name (including prefix setting the section (except for business detail), add cell value to section data in order presented
        val newSectionType = SectionType.fromKey(key)
        // A key that maps to no section, or to the current one, stays in the current section.
        if (newSectionType != null && newSectionType != candidateSectionType) {
            finaliseSectionData()
            candidateSectionType = newSectionType
        }
        candidateData.add(Pair(key, cellValue))
    }

    fun finaliseSectionData() {
        if (candidateData.isEmpty()) {
            // Nothing to finalise
            return
        }
        // Finalise previous section data
        val currentSectionData = data[candidateSectionType] ?: emptyList()
        // This appends rather than replaces, so a section met twice keeps both runs in order.
        data[candidateSectionType] = (currentSectionData + candidateData.toList())
        // Clear candidate data after finalising
        candidateData.clear()
    }

    fun getDataForSection(sectionType: SectionType): Result<List<Pair<String, IDataValueType>>> {
        // Only finalised data is returned, so the last section needs finaliseSectionData first.
        return data[sectionType]?.let { Result.success(it) }
            ?: Result.failure<List<Pair<String, IDataValueType>>>(NoSuchElementException("No data found for section $sectionType"))
    }

    fun isNotEmpty(): Boolean {
        return data.isNotEmpty() || candidateData.isNotEmpty()
    }
}

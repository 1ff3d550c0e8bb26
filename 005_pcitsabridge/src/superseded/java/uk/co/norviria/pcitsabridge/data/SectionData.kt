package uk.co.norviria.pcitsabridge.data

import uk.co.norviria.pcitsabridge.model.IDataValueType
import uk.co.norviria.pcitsabridge.model.SectionType

class SectionData {
    private val data = mutableMapOf<SectionType, List<Pair<String, IDataValueType>>>()
    /**
     * Rows added before any section key are filed under BUSINESS_DETAIL.
     */
    private var candidateSectionType = SectionType.BUSINESS_DETAIL
    private val candidateData = mutableListOf<Pair<String, IDataValueType>>()

    fun addDataValue(key: String, cellValue: IDataValueType) {
        val newSectionType =
            when (key) {
                "typeofbusiness" -> SectionType.BUSINESS_DETAIL
                "annualsummary" -> SectionType.ANNUAL_SUMMARY
                "quarterlyupdates" -> SectionType.QUARTERLY_UPDATES
                "vatreturns" -> SectionType.VAT_RETURNS
                "lossesandclaims" -> SectionType.LOSSES_AND_CLAIMS
                "businesssourceadjustablesummary" -> SectionType.BSAS_DATA
                else -> null
            }

        // A key naming the current section does not split it; a different section key flushes
        // pending rows first, so that key opens the new section.
        if (newSectionType != null && newSectionType != candidateSectionType) {
            finaliseSectionData()
            candidateSectionType = newSectionType
        }

        candidateData.add(Pair(key, cellValue))
    }

    //Add any values held in the candidate data to the section's data
    fun finaliseSectionData() {
        // Skipping an empty batch creates no empty entry, so getDataForSection still fails for
        // that section.
        if (candidateData.isEmpty()) return
        val currentData = data[candidateSectionType] ?: emptyList()
        // Appends, so a section met twice keeps both batches in arrival order.
        data[candidateSectionType] = currentData + candidateData.toList()
        candidateData.clear()
    }

    /**
     * Retrieve cell data for section - result containing list of cellName->cellValue or an error*/
    fun getDataForSection(sectionType: SectionType): Result<List<Pair<String, IDataValueType>>> =
        data[sectionType]?.let { Result.success(it) }
        ?: Result.failure(NoSuchElementException("No data found for section $sectionType"))

    //True if any data is held, whether finalised or still a candidate
    fun isNotEmpty(): Boolean {
        return data.isNotEmpty() || candidateData.isNotEmpty()
    }
}

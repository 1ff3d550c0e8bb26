/*
 * Gives typed, read-only views of business source adjustable summaries on top of a generic
 * DataStruct, to which all IDataStruct calls are delegated. Each nested list getter rebuilds its
 * wrapper objects from the underlying list on every access, so the wrappers hold no state of their
 * own.
 */
package uk.co.norviria.pcitsabridge.data

import uk.co.norviria.pcitsabridge.model.BooleanDataValueType
import uk.co.norviria.pcitsabridge.model.DataStruct
import uk.co.norviria.pcitsabridge.model.DataStructValueType
import uk.co.norviria.pcitsabridge.model.IDataStruct
import uk.co.norviria.pcitsabridge.model.ListDataValueType
import uk.co.norviria.pcitsabridge.model.SourceDataMapping
import uk.co.norviria.util.PeriodUtil

class BSAdjustableSummaries(
    val dataStruct: DataStruct = SourceDataMapping.createDataStruct("BSAdjustableSummaries")
) : IDataStruct by dataStruct{

    /**
     * A missing or non-list value gives an empty list, but any element that is not a
     * DataStructValueType throws ClassCastException.
     */
    val businessSources: List<BusinessSource> get() = (dataStruct.getDataValue("businessSources") as? ListDataValueType)?.value?.map{ BusinessSource((it as DataStructValueType).dataStruct) } ?: emptyList()

    class BusinessSource(
        val dataStruct: DataStruct = SourceDataMapping.createDataStruct("businessSources")
    ): IDataStruct by dataStruct{
        val businessId:String get() = getStringValue("businessId")
        val typeOfBusiness: String get() = getStringValue("typeOfBusiness")
        val taxYear: String get() = getStringValue("taxYear")
        val summaries :List<BusinessSourceSummary> get() = (dataStruct.getDataValue("summaries") as? ListDataValueType)?.value?.map{ BusinessSourceSummary((it as DataStructValueType).dataStruct) } ?: emptyList()
    }

    class BusinessSourceSummary(
        val dataStruct: DataStruct = SourceDataMapping.createDataStruct("businessSources")
    ): IDataStruct by dataStruct{
        val calculationId : String get() = getStringValue("calculationId")
        /**
         * The raw string is passed through PeriodUtil.date before it is returned.
         */
        val requestedDateTime: String get() = PeriodUtil.date(getStringValue("requestedDateTime"))
        val summaryStatus: String get() = getStringValue("summaryStatus")
        /**
         * A missing or non-boolean value reads as false.
         */
        val adjustedSummary: Boolean get() = (dataStruct.getDataValue("adjustedSummary") as? BooleanDataValueType)?.value ?: false
        val adjustedDateTime: String get() = PeriodUtil.date(getStringValue("adjustedDateTime"))
    }
}

package uk.co.norviria.pcitsabridge.data

import uk.co.norviria.pcitsabridge.model.DataStruct
import uk.co.norviria.pcitsabridge.model.DataStructValueType
import uk.co.norviria.pcitsabridge.model.IDataStruct
import uk.co.norviria.pcitsabridge.model.SourceDataMapping

/**
 * Root view of a self-employment adjustable summary. The default struct comes from the
 * "SEBSAdjustableSummary" mapping, and each section is reached through the nullable getters below.
 */
class SEBSAdjustableSummary(val dataStruct: DataStruct = SourceDataMapping.createDataStruct("SEBSAdjustableSummary")) : IDataStruct by dataStruct {

    /**
     * Wraps the "metadata" section. A missing value reads as "".
     */
    class Metadata(val dataStruct: DataStruct = SourceDataMapping.createDataStruct("SEBSAdjustableSummary.metadata")) : IDataStruct by dataStruct {
        val calculationId get() = dataStruct.getDataValue("calculationId")?.toString() ?: ""
        val requestedDateTime get() = dataStruct.getDataValue("requestedDateTime")?.toString() ?: ""
        val adjustedDateTime get() = dataStruct.getDataValue("adjustedDateTime")?.toString() ?: ""
        val taxYear get() = dataStruct.getDataValue("taxYear")?.toString() ?: ""
        val summaryStatus get() = dataStruct.getDataValue("summaryStatus")?.toString() ?: ""
    }

    /**
     * Wraps the "inputs" section, with the same "" fallback as Metadata.
     */
    class Inputs(val dataStruct: DataStruct = SourceDataMapping.createDataStruct("SEBSAdjustableSummary.inputs")) : IDataStruct by dataStruct {
        val businessId get() = dataStruct.getDataValue("businessId")?.toString() ?: ""
        val businessName get() = dataStruct.getDataValue("businessName")?.toString() ?: ""
    }

    /**
     * The two summary calculations are read by name only.
     */
    class AdjustableSummaryCalculation(val dataStruct: DataStruct = SourceDataMapping.createDataStruct("SEBSAdjustableSummary.adjustableSummaryCalculation")) : IDataStruct by dataStruct

    class AdjustedSummaryCalculation(val dataStruct: DataStruct = SourceDataMapping.createDataStruct("SEBSAdjustableSummary.adjustedSummaryCalculation")) : IDataStruct by dataStruct

    /**
     * Each section getter builds a fresh wrapper on every read. It returns null when the key is
     * absent or its value is not a DataStructValueType.
     */
    val metadata get() = (dataStruct.getDataValue("metadata") as? DataStructValueType)?.value?.let { Metadata(it) }
    val inputs get() = (dataStruct.getDataValue("inputs") as? DataStructValueType)?.value?.let { Inputs(it) }
    val adjustableSummaryCalculation get() = (dataStruct.getDataValue("adjustableSummaryCalculation") as? DataStructValueType)?.value?.let { AdjustableSummaryCalculation(it) }
    val adjustments get() = (dataStruct.getDataValue("adjustments") as? DataStructValueType)?.value?.let { SEBSAdjustments(it) }
    val adjustedSummaryCalculation get() = (dataStruct.getDataValue("adjustedSummaryCalculation") as? DataStructValueType)?.value?.let { AdjustedSummaryCalculation(it) }
}

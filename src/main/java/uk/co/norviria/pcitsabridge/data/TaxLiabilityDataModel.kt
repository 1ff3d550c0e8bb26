/*
 * Builds a TaxLiabilityAdjustments object from the tax-liability-adjustments section of SourceData
 * and returns it wrapped in a Result. Each data pair is added to a fresh DataStruct-backed object.
 * The first failed add, or any message from the validity check, becomes a failure. The wrapper
 * classes expose typed getters over the delegated IDataStruct, and the nested carry-back class
 * wraps a nested DataStruct value.
 */
package uk.co.norviria.pcitsabridge.data

import uk.co.norviria.pcitsabridge.model.AddDataResult
import uk.co.norviria.pcitsabridge.model.DataStruct
import uk.co.norviria.pcitsabridge.model.DataStructValueType
import uk.co.norviria.pcitsabridge.model.IDataStruct
import uk.co.norviria.pcitsabridge.model.SectionType
import uk.co.norviria.pcitsabridge.model.SourceDataMapping
import uk.co.norviria.util.PeriodUtil

class TaxLiabilityDataModel {

    companion object {
        fun createTaxLiabilityAdjustments(
            sourceData: SourceData
        ): Result<TaxLiabilityAdjustments> {
            return sourceData.getSectionData(SectionType.TAX_LIABILITY_ADJUSTMENTS)
                .mapCatching { dataPairs ->
                    val tla = TaxLiabilityAdjustments()
                    dataPairs.forEach { dataPair ->
                        val result = tla.tryAddDataValue(dataPair.first, dataPair.second)
                        if (result is AddDataResult.Failure) {
                            // A failed add ends the whole call with that error
                            return Result.failure(result.error)
                        }
                    }
                    // A non-null message means the data is invalid; the thrown exception is caught
                    // by mapCatching and returned as Result.failure, so callers never see it
                    // thrown.
                    tla.validityCheck()?.let { errMsg ->
                        throw IllegalArgumentException(errMsg)
                    }
                    tla
                }
        }
    }


    class TaxLiabilityAdjustments(
        val dataStruct: DataStruct = SourceDataMapping.createDataStruct("TaxLiabilityAdjustments")
    ): IDataStruct by dataStruct {
        val submittedOn: String
            get() = getStringValue("submittedOn")

        /**
         * An empty submittedOn skips date formatting and yields the literal "undeclared".
         */
        val submittedOnTimeDate: String
            get() = submittedOn.let { isoDate ->
                if (isoDate.isNotEmpty()) PeriodUtil.datetime(isoDate) else "undeclared"
            }

        /**
         * Null when the key holds no value, when the value is not a DataStructValueType, or when
         * its inner value is null; otherwise a new wrapper is built on each read.
         */
        val carryBackLossesDecrease: CarryBackLossesDecrease?
            get() = dataStruct.getDataValue("carryBackLossesDecrease")
                .run { this as? DataStructValueType }?.value?.let { ds ->
                    CarryBackLossesDecrease(ds)
                }

        fun validityCheck(): String? {
            return  dataStruct.validityCheck()
        }

        class CarryBackLossesDecrease(
            val dataStruct: DataStruct
        ): IDataStruct by dataStruct {
            val incomeTax: Double?
                get() = getDoubleOrNull("incomeTax")

            val class4: Double?
                get() = getDoubleOrNull("class4")

            val capitalGainsTax: Double?
                get() = getDoubleOrNull("capitalGainsTax")
        }
    }
}

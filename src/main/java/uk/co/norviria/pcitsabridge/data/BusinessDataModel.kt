/*
 * Builds a LossesAndClaims record for one business. It fetches that business's losses-and-claims
 * section from SourceData, adds each pair to the record, then runs the record's own validity
 * check. Every outcome comes back as a Result rather than being thrown.
 */
package uk.co.norviria.pcitsabridge.data

import uk.co.norviria.pcitsabridge.model.AddDataResult
import uk.co.norviria.pcitsabridge.model.SectionType

class BusinessDataModel {
    companion object {
        fun createLossesAndClaims(sourceData: SourceData, businessSummary: BusinessSummary): Result<LossesAndClaims> {
            val businessType = businessSummary.typeOfBusiness
            val businessName = businessSummary.tradingName
            val result = sourceData.getSectionDataForBusiness(businessType, SectionType.LOSSES_AND_CLAIMS, businessName)

            if (result.isSuccess) {

                return try {
                    val data = result.getOrThrow()
                    val lac = LossesAndClaims()
                    data.forEach {
                        // The first Failure returns at once, so later pairs are never added.
                        val addResult = lac.tryAddDataValue(it.first, it.second)
                        if (addResult is AddDataResult.Failure) {
                            // First error ends the party
                            return Result.failure(addResult.error)
                        }
                    }
                    val validationResult = lac.validityCheck()
                    if (validationResult != null) {
                        // A non-null message means the record is invalid; throwing here lets the
                        // catch below turn it into a failed Result.
                        throw IllegalArgumentException(validationResult)
                    }
                    Result.success(lac)
                } catch (error: Throwable) {
                    Result.failure(error)
                }

            } else {
                // The lookup's own error is passed on unchanged.
                return Result.failure(result.exceptionOrNull()!!)
            }
        }
    }
}

package uk.co.norviria.pcitsabridge.network

import uk.co.norviria.pcitsabridge.data.AAAProcessData
import uk.co.norviria.pcitsabridge.data.FPBSAdjustableSummary
import uk.co.norviria.pcitsabridge.data.FPBSAdjustments
import uk.co.norviria.pcitsabridge.data.SEAnnualAllowAndAdjust
import uk.co.norviria.pcitsabridge.model.DataStruct

class HMRCService {

    companion object

    /*
    ==========================
    FPBS ADJUSTABLE SUMMARY
    ==========================
    */

    suspend fun postFPBSAdjustments(nino: String, calculationId: String, taxYear: String, fpBSAdjustments: FPBSAdjustments,
                                    apiVersion: String = "7.0",
                                    testScenario: String? = null
    ): Result<PostResult> {
        // The path has no leading slash, so getBaseUrl() must end with one. The trailing "adjust"
        // segment is what separates this POST from the GET of the same summary.
        val url = "${getBaseUrl()}individuals/self-assessment/adjustable-summary/$nino/foreign-property/$calculationId/adjust/$taxYear"
        val ds: DataStruct = fpBSAdjustments.dataStruct
        return postDataStructure(url, ds, apiVersion, testScenario)
    }

    /**
     * Defaults to API version "7.0", unlike the "5.0" used by the business annual calls below.
     */
    suspend fun getFPBSAdjustableSummary(nino: String, calculationId: String, taxYear: String,
                                         apiVersion: String = "7.0",
                                         testScenario: String? = null
    ): Result<FPBSAdjustableSummary> {
        val url = "${getBaseUrl()}individuals/self-assessment/adjustable-summary/$nino/foreign-property/$calculationId/$taxYear"
        // NotFound and NotAuthorized become plain Exceptions, so callers can tell them apart only
        // by message text.
        return when (val dsr = getDataStructure(url,"FPBSAdjustableSummary",apiVersion,testScenario)) {
            is HmrcDataStructResult.Success -> {
                val fPBSAdjustments = FPBSAdjustableSummary(dsr.dataStruct)
                Result.success(fPBSAdjustments)
            }
            is HmrcDataStructResult.NotFound -> Result.failure(Exception("Not Found"))
            is HmrcDataStructResult.NotAuthorized -> Result.failure(Exception("Not Authorized"))
            is HmrcDataStructResult.Failure -> Result.failure(dsr.error)
        }
    }

    suspend fun upsertSEAnnualAllowAndAdjust(nino: String, seAAAPD: AAAProcessData,
                                             sEAnnualAllowAndAdjust: SEAnnualAllowAndAdjust,
                                             apiVersion: String = "5.0",
                                             testScenario: String? = null
    ): Result<String> {
        // The tax year and business ID come from the process data rather than from parameters.
        // This PUT therefore targets the same URL that deleteSEAnnualAllowAndAdjust removes.
        val taxYear = seAAAPD.taxYear
        val businessId = seAAAPD.businessSummary.businessId
        val url = "${getBaseUrl()}individuals/business/self-employment/$nino/" +
                "$businessId/annual/$taxYear"
        val ds = sEAnnualAllowAndAdjust.dataStruct
        return putDataStructure(url,ds,apiVersion,testScenario)
    }

    suspend fun deleteSEAnnualAllowAndAdjust(nino: String, businessId: String, taxYear: String,
                                           apiVersion: String = "5.0",
                                           testScenario: String? = null
    ): Result<String> {
        val url = "${getBaseUrl()}individuals/business/self-employment/$nino/" +
                "$businessId/annual/$taxYear"
        return deleteData(url,apiVersion,testScenario)
    }

    suspend fun deletePropertyAnnualAllowAndAdjust(nino: String, businessId: String, taxYear: String,
                                                apiVersion: String = "5.0",
                                                testScenario: String? = null
    ): Result<String> {
        // This has the same shape as the self-employment delete but uses the property path.
        val url = "${getBaseUrl()}individuals/business/property/$nino/" +
                "$businessId/annual/$taxYear"
        return deleteData(url,apiVersion,testScenario)
    }



}

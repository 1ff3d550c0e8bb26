package uk.co.norviria.pcitsabridge.network

import androidx.compose.runtime.internal.StabilityInferred
import uk.co.norviria.pcitsabridge.data.SEBSAdjustableSummary
import uk.co.norviria.pcitsabridge.data.SEBSAdjustments
import uk.co.norviria.pcitsabridge.data.UKPBSAdjustableSummary
import uk.co.norviria.pcitsabridge.data.UKPBSAdjustments

class HMRCService() {

    companion object {

    }

    // Delete a tax liability adjustment
    suspend fun deleteTaxLiabilityAdjustments_yxL6bBk(nino: String, taxYear: String, apiVersion: String = "1.0", testScenario: String? = null): Result<String> {
        // nino and taxYear are inserted into the path unencoded, so they must already be valid
        // path segments. This endpoint defaults to version "1.0"; the adjustable-summary calls
        // default to "7.0".
        val url= getBaseUrl()+"individuals/tax-liability/adjustments/$nino/$taxYear"
        return deleteData_yxL6bBk(url, apiVersion, testScenario)
    }

    // Submit self-employment business source adjustments
    suspend fun postSEBSAdjustments_bMdYcbs(nino: String, calculationId: String,taxYear: String, seBSAdjustments: SEBSAdjustments, apiVersion: String = "7.0", testScenario: String? = null): Result<PostResult> {
        // The submit path is the fetch path with "/adjust" inserted before taxYear, so both need
        // the same calculationId.
        val url=getBaseUrl()+"individuals/self-assessment/adjustable-summary/$nino/self-employment/$calculationId/adjust/$taxYear"
        val ds=seBSAdjustments.getDataStruct()
        return postDataStructure_yxL6bBk( url, ds, apiVersion, testScenario)
    }

    // Fetch the self-employment adjustable summary
    suspend fun getSEBSAdjustableSummary_hUnOzRk(nino: String, calculationId: String, taxYear: String, apiVersion: String = "7.0", testScenario: String? = null): Result<SEBSAdjustableSummary> {
        val url=getBaseUrl()+"individuals/self-assessment/adjustable-summary/$nino/self-employment/$calculationId/$taxYear"
        // NotFound and NotAuthorized become plain Exceptions, so callers can tell them apart only
        // by the message text "Not Found" or "Not Authorized". The string names the structure that
        // getDataStructure is asked to read.
        return when (val result = getDataStructure(url,"SEBSAdjustableSummary", apiVersion, testScenario)) {
            is HmrcDataStructResult.Success -> return Result.success(SEBSAdjustableSummary(result.dataStruct))
            is HmrcDataStructResult.NotFound -> { Result.failure(Exception("Not Found")) }
            is HmrcDataStructResult.NotAuthorized -> { Result.failure(Exception("Not Authorized"))}
            is HmrcDataStructResult.Failure -> Result.failure(result.error)
        }
    }

    // Submit UK property business source adjustments
    suspend fun postUKPBSAdjustments_bMdYcbs(nino: String, calculationId: String,taxYear: String, ukpBSAdjustments: UKPBSAdjustments, apiVersion: String = "7.0", testScenario: String? = null): Result<PostResult> {
        val url=getBaseUrl()+"individuals/self-assessment/adjustable-summary/$nino/uk-property/$calculationId/adjust/$taxYear"
        val ds=ukpBSAdjustments.getDataStruct()
        return postDataStructure_yxL6bBk( url, ds, apiVersion, testScenario )
    }

    // Fetch the UK property adjustable summary
    suspend fun getUKPBSAdjustableSummary_hUnOzRk(nino: String, calculationId: String, taxYear: String, apiVersion: String = "7.0", testScenario: String? = null): Result<UKPBSAdjustableSummary> {
        val url=getBaseUrl()+"individuals/self-assessment/adjustable-summary/$nino/uk-property/$calculationId/$taxYear"
        // Same result mapping as the self-employment fetch; keep the two in step if the failure
        // messages change.
        return when (val result = getDataStructure(url,"UKPBSAdjustableSummary", apiVersion, testScenario)) {
            is HmrcDataStructResult.Success -> return Result.success(UKPBSAdjustableSummary(result.dataStruct))
            is HmrcDataStructResult.NotFound -> { Result.failure(Exception("Not Found")) }
            is HmrcDataStructResult.NotAuthorized -> { Result.failure(Exception("Not Authorized"))}
            is HmrcDataStructResult.Failure -> Result.failure(result.error)
        }
    }
}

package uk.co.norviria.pcitsabridge.network

import uk.co.norviria.pcitsabridge.data.AAAProcessData
import uk.co.norviria.pcitsabridge.data.FPAnnualAllowAndAdjust
import uk.co.norviria.pcitsabridge.data.FPPeriodSubmission
import uk.co.norviria.pcitsabridge.data.UKPAnnualAllowAndAdjust
import uk.co.norviria.pcitsabridge.data.UKPPeriodSubmission

// HMRCService class
// Makes API calls to HMRC endpoints.
class HMRCService {

    // ===== Endpoint Functions =====

    // Retrieve self-employment period submission
    // GET /individuals/business/self-employment/{nino}/{businessId}/cumulative/{taxYear}
    suspend fun getSEPeriodSubmission(
        nino: String,
        businessId: String,
        taxYear: String,
        apiVersion: String = "5.0",
        testScenario: String? = null
    ): HmrcDataStructResult {
        // baseUrl is joined with no separator, so it must end in "/"; every URL built in this
        // class relies on that. The default apiVersion here is "5.0", not the "6.0" the property
        // calls use.
        val url = "${baseUrl}individuals/business/self-employment/$nino/$businessId/cumulative/$taxYear"
        // The name string picks which data structure the response is read into, so it must match
        // this endpoint's resource.
        val result = getDataStructure(url, "SelfEmploymentPeriod", apiVersion, testScenario)
        return result
    }

    // Retrieve UKP period submission
    // GET /individuals/business/property/uk/{nino}/{businessId}/cumulative/{taxYear}
    suspend fun getUKPPeriodSubmission(
        nino: String,
        businessId: String,
        taxYear: String,
        apiVersion: String = "6.0",
        testScenario: String? = null
    ): HmrcDataStructResult {
        val url = "${baseUrl}individuals/business/property/uk/$nino/$businessId/cumulative/$taxYear"
        val result = getDataStructure(url, "UkPropertyPeriod", apiVersion, testScenario)
        return result
    }

    /**
     * PUT of a UK property cumulative period; the path matches getUKPPeriodSubmission, so a
     * fetched submission is written back to the same resource.
     */
    suspend fun putUkpPeriodSubmission(
        nino: String,
        businessId: String,
        ukpPeriodSubmission: UKPPeriodSubmission,
        apiVersion: String = "6.0",
        testScenario: String? = null
    ): Result<String> {
        // The tax year comes from the submission itself rather than a parameter, so the write
        // always goes to the year held in that submission.
        val taxYear = ukpPeriodSubmission.taxYear
        val url = "${baseUrl}individuals/business/property/uk/$nino/$businessId/cumulative/$taxYear"
        val result = putDataStructure(url, ukpPeriodSubmission.dataStruct, apiVersion, testScenario)
        return result
    }

    // Retrieve UK property annual allowances and adjustments
    // GET /individuals/business/property/uk/{nino}/{businessId}/annual/{taxYear}
    suspend fun getUKPAnnualAllowAndAdjust(
        nino: String,
        businessId: String,
        taxYear: String,
        apiVersion: String = "6.0",
        testScenario: String? = null
    ): HmrcDataStructResult {
        val url = "${baseUrl}individuals/business/property/uk/$nino/$businessId/annual/$taxYear"
        val result = getDataStructure(url, "UkPropertyAllowAndAdjust", apiVersion, testScenario)
        return result
    }

    /**
     * A single PUT is sent whether or not annual data already exists for the year; there is no
     * prior read.
     */
    suspend fun upsertUKPAnnualAllowAndAdjust(
        nino: String,
        ukpAAAPD: AAAProcessData,
        ukpAnnualAllowAndAdjust: UKPAnnualAllowAndAdjust,
        apiVersion: String = "6.0",
        testScenario: String? = null
    ): Result<String> {
        // Both tax year and businessId come from the process data, not parameters, so the write
        // targets the business summarised there.
        val taxYear = ukpAAAPD.taxYear
        val businessId = ukpAAAPD.businessSummary.businessId
        val url = "${baseUrl}individuals/business/property/uk/$nino/$businessId/annual/$taxYear"
        val result = putDataStructure(url, ukpAnnualAllowAndAdjust.dataStruct, apiVersion, testScenario)
        return result
    }


    // Retrieve foreign property period submission
    // GET /individuals/business/property/foreign/{nino}/{businessId}/cumulative/{taxYear}
    // Same pattern as other property types.
    suspend fun getForeignPropPeriodSubmission(
        nino: String,
        businessId: String,
        taxYear: String,
        apiVersion: String = "6.0",
        testScenario: String? = null
    ): HmrcDataStructResult {
        val url = "${baseUrl}individuals/business/property/foreign/$nino/$businessId/cumulative/$taxYear"
        val result = getDataStructure(url, "ForeignPropertyPeriod", apiVersion, testScenario)
        return result
    }

    suspend fun putForeignPropPeriodSubmission(
        nino: String,
        businessId: String,
        fpPeriodSubmission: FPPeriodSubmission,
        apiVersion: String = "6.0",
        testScenario: String? = null
    ): Result<String> {
        // As in putUkpPeriodSubmission, the year in the path comes from the submission, not from a
        // parameter.
        val taxYear = fpPeriodSubmission.taxYear
        val url = "${baseUrl}individuals/business/property/foreign/$nino/$businessId/cumulative/$taxYear"
        val result = putDataStructure(url, fpPeriodSubmission.dataStruct, apiVersion, testScenario)
        return result
    }

    // Retrieve foreign property annual allowances and adjustments
    // GET /individuals/business/property/foreign/{nino}/{businessId}/annual/{taxYear}
    // DS: FPropertyAllowAndAdjust
    suspend fun getFPAnnualAllowAndAdjust(
        nino: String,
        businessId: String,
        taxYear: String,
        apiVersion: String = "6.0",
        testScenario: String? = null
    ): HmrcDataStructResult {
        val url = "${baseUrl}individuals/business/property/foreign/$nino/$businessId/annual/$taxYear"
        val result = getDataStructure(url, "FPropertyAllowAndAdjust", apiVersion, testScenario)
        return result
    }

    suspend fun upsertFPAnnualAllowAndAdjust(
        nino: String,
        fpAAAPD: AAAProcessData,
        fpAnnualAllowAndAdjust: FPAnnualAllowAndAdjust,
        apiVersion: String = "6.0",
        testScenario: String? = null
    ): Result<String> {
        // As in upsertUKPAnnualAllowAndAdjust, the path is built only from the process data.
        val businessId = fpAAAPD.businessSummary.businessId
        val taxYear = fpAAAPD.taxYear
        val url = "${baseUrl}individuals/business/property/foreign/$nino/$businessId/annual/$taxYear"
        val result = putDataStructure(url, fpAnnualAllowAndAdjust.dataStruct, apiVersion, testScenario)
        return result
    }



}

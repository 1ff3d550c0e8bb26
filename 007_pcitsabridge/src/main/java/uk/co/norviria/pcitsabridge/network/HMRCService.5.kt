package uk.co.norviria.pcitsabridge.network

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import uk.co.norviria.pcitsabridge.data.AAAProcessData
import uk.co.norviria.pcitsabridge.data.LossesAndClaims
import uk.co.norviria.pcitsabridge.data.TaxLiabilityDataModel
import uk.co.norviria.pcitsabridge.data.TriggerBusinessSourceAdjustableSummaryPayload
import uk.co.norviria.util.PeriodUtil

class HMRCService(
    private val json: Json
) {

    companion object class ErrorResult(errorCode: Int, errorMessage: String) {}

    /**************************************************************************************************************
    *                                                    POST
    ***************************************************************************************************************/

    /*
    *         Trigger Business Source Adjustable Summaries
    */

    suspend fun postTriggerAdjustableSummary(
        nino: String,
        triggerData: AAAProcessData,
        apiVersion: String = "7.0",
        testScenario: String? = null
    ): Result<PostResult> {

        // baseUrl is joined with no separator, so it must end with "/" or the path merges into the
        // host part.
        val url = "${baseUrl}individuals/self-assessment/adjustable-summary/$nino/trigger"

        // period.first becomes the accounting period start and period.second its end, so the pair
        // must be ordered (start, end).
        val period = PeriodUtil.datesFromTaxYear(triggerData.taxYear)

        // Each date's toString() text is sent as is, so that text is the date format the payload
        // carries.
        val accountingPeriod = TriggerBusinessSourceAdjustableSummaryPayload.AccountingPeriod(
            startDate = period.first.toString(),
            endDate = period.second.toString()
        )
        val triggerPayload = TriggerBusinessSourceAdjustableSummaryPayload(
            accountingPeriod = accountingPeriod,
            typeOfBusiness = triggerData.businessSummary.typeOfBusiness,
            businessId = triggerData.businessSummary.businessId
        )

        // The explicit type argument selects the serializer for
        // TriggerBusinessSourceAdjustableSummaryPayload.
        val jsonString = json.encodeToString<TriggerBusinessSourceAdjustableSummaryPayload>(triggerPayload)

        return postJson(
            url = url,
            body = jsonString,
            apiVersion = apiVersion,
            testScenario = testScenario
        )
    }

    /**************************************************************************************************************
    *                                                    GET
    ***************************************************************************************************************/

    /*
    *         Business Source Adjustable Summaries
    */

    suspend fun getBSAdjustableSummaries(
        nino: String,
        taxYear: String,
        apiVersion: String = "7.0",
        testScenario: String? = null
    ): HmrcDataStructResult {

        val url = "${baseUrl}individuals/self-assessment/adjustable-summary/$nino/$taxYear"

        return getDataStructure(
            url = url,
            structName = "BSAdjustableSummaries",
            apiVersion = apiVersion,
            testScenario = testScenario)
    }

    /*
    *        Self Employment Annual Allowances and Adjustments
    */

    suspend fun getSEAnnualAllowAndAdjust(
        nino: String,
        businessId: String,
        taxYear: String,
        apiVersion: String = "5.0",
        testScenario: String? = null
    ): HmrcDataStructResult {

        // Defaults to API version "5.0" while the other endpoints here default to "7.0" or "1.0".
        // Each default is set per endpoint, so changing one leaves the others alone.
        val url = "${baseUrl}individuals/business/self-employment/$nino/$businessId/annual/$taxYear"

        return getDataStructure(
            url = url,
            structName = "SEAnnualAllowAndAdjust",
            apiVersion = apiVersion,
            testScenario = testScenario)
    }

    /*
    *         Losses And Claims
    */

    suspend fun getLossesAndClaims(
        nino: String,
        businessId: String,
        taxYear: String,
        apiVersion: String = "7.0",
        testScenario: String? = null
    ): HmrcDataStructResult {

        // The GET, PUT and DELETE for losses and claims build the same URL, so a path change must
        // be made in all three.
        val url = "${baseUrl}individuals/losses/$nino/businesses/$businessId/loss-claims/$taxYear"

        return getDataStructure(
            url = url,
            structName = "LossesAndClaims",
            apiVersion = apiVersion,
            testScenario = testScenario)
    }


    /*
    *   Losses And Claims
    */
    suspend fun putLossesAndClaims(
        nino: String,
        businessId: String,
        taxYear: String,
        newLAC: LossesAndClaims,
        apiVersion: String = "7.0",
        testScenario: String? = null
    ): Result<String> {

        val url = "${baseUrl}individuals/losses/$nino/businesses/$businessId/loss-claims/$taxYear"

        // Only newLAC.dataStruct is sent, not the whole LossesAndClaims object.
        return putDataStructure(
            url = url,
            ds = newLAC.dataStruct,
            apiVersion = apiVersion,
            testScenario = testScenario
        )
    }

    /**
     * Sends no body; the record is chosen only by nino, businessId and taxYear in the URL.
     */
    suspend fun deleteLossesAndClaims(
        nino: String,
        businessId: String,
        taxYear: String,
        apiVersion: String = "7.0",
        testScenario: String? = null
    ): Result<String> {

        val url = "${baseUrl}individuals/losses/$nino/businesses/$businessId/loss-claims/$taxYear"

        return deleteData(
            url = url,
            apiVersion = apiVersion,
            testScenario = testScenario
        )
    }

    /*
    *        Tax Liability Adjustments
    */

    suspend fun getTaxLiabilityAdjustments(
        nino: String,
        taxYear: String,
        apiVersion: String = "1.0",
        testScenario: String? = null
    ): HmrcDataStructResult {

        // Defaults to API version "1.0", and putTaxLiabilityAdjustments uses the same URL and
        // default.
        val url = "${baseUrl}individuals/tax-liability/adjustments/$nino/$taxYear"

        return getDataStructure(
            url = url,
            structName = "TaxLiabilityAdjustments",
            apiVersion = apiVersion,
            testScenario = testScenario)
    }

    suspend fun putTaxLiabilityAdjustments(
        nino: String,
        taxYear: String,
        newTla: TaxLiabilityDataModel.TaxLiabilityAdjustments,
        apiVersion: String = "1.0",
        testScenario: String? = null
    ): Result<String> {

        val url = "${baseUrl}individuals/tax-liability/adjustments/$nino/$taxYear"

        return putDataStructure(
            url = url,
            ds = newTla.dataStruct,
            apiVersion = apiVersion,
            testScenario = testScenario
        )
    }

}

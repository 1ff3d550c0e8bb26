package uk.co.norviria.pcitsabridge.network

import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import uk.co.norviria.pcitsabridge.data.FinalDeclarationObligations
import uk.co.norviria.pcitsabridge.data.HMRCAssist

class HMRCService {
    /**
     * ignoreUnknownKeys lets HMRC add response fields without breaking decoding; prettyPrint and
     * encodeDefaults only affect encoding.
     */
    private val json = Json {
        prettyPrint = true
        isLenient = true
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    companion object


    /**
     * Retrieve an individual's Final Declaration obligation details.
     *
     * A 404 response is treated as having no obligations.
     *
     * @param nino Individual's National Insurance Number.
     * @param apiVersion The API version to request from HMRC, 3.0 by default.
     * @param testScenario [SANDBOX] optional test scenario.
     * @return HMRC response.
     */
    suspend fun getFinalDeclarationObligations(
        nino: String,
        apiVersion: String = "3.0",
        testScenario: String? = null
    ): Result<FinalDeclarationObligations> {
        // getBaseUrl() must end with "/", because each path is appended without a separator.
        val url = "${getBaseUrl()}obligations/details/$nino/crystallisation"

        val result = getJson(url, apiVersion, testScenario)
        if (!result.isSuccess) {
            // The fallback is only reached if the failed result holds no exception.
            return Result.failure(result.exceptionOrNull() ?: Exception("Unknown error"))
        }
        val response = result.getOrThrow()

        if (!response.status.isSuccess()) {
            // Only 404 counts as "no obligations"; any other non-2xx status becomes a failure
            // carrying the url, the status and the body.
            if (response.status == HttpStatusCode.NotFound) {
                return Result.success(FinalDeclarationObligations(obligations = emptyList()))
            }
            val code = response.status
            return Result.failure(Exception("$url:\n$code\n${response.bodyAsText()}"))
        }

        val jsonTxt = response.bodyAsText()
        // Unlike the Assist call, a decode error here is thrown to the caller, not returned as a
        // failure.
        val obligations = json.decodeFromString<FinalDeclarationObligations>(jsonTxt)
        return Result.success(obligations)
    }

    /**
     * Retrieve the HMRC Assist report for a tax calculation.
     *
     * @param nino user's National Insurance Number.
     * @param taxYear user's Tax Year.
     * @param calculationId an Unique Identifier for a Tax Calculation.
     * @param apiVersion The API version to request from HMRC, 1.0 by default.
     * @param testScenario [SANDBOX] optional test scenario.
     * @return HMRC response.
     */
    suspend fun getHmrcAssistMessages(
        nino: String,
        taxYear: String,
        calculationId: String,
        apiVersion: String = "1.0",
        testScenario: String? = null
    ): Result<HMRCAssist> {

        val url =
            getBaseUrl() +
                    "individuals/self-assessment/assist/reports/$nino/$taxYear/${calculationId}"

        // mapCatching turns a decode error thrown inside the block into a failed Result instead of
        // letting it escape.
        return postJson(url, "", apiVersion, testScenario).mapCatching { result ->

            val jsonTxt = result.bodyText

            // 'Unwrap' an empty response into an empty `HMRCAssist` object.
            if (jsonTxt.isBlank()) {
                // A blank body yields a report with an empty reportId, so
                // acknowledgeHMRCAssistMessage sends nothing for it; the correlationId is filled
                // with the calculationId.
                return@mapCatching HMRCAssist(
                    currentSchemaVersion = "",
                    nino = nino,
                    taxYear = taxYear,
                    msgs = emptyList<HMRCAssist.HMRCAssistMessages>(),
                    correlationId = calculationId,
                    reportId = ""
                )
            }

            json.decodeFromString<HMRCAssist>(jsonTxt)
        }
    }


    /**
     * Acknowledge an HMRC Assist report.
     *
     * Nothing is sent when the report has no report id.
     *
     * @param nino user's National Insurance Number.
     * @param hmrcAssist HMRC Assist report object to indicate the specific report to acknowledge.
     * @param apiVersion The API version to request from HMRC, 1.0 by default.
     * @param testScenario [SANDBOX] optional test scenario.
     * @return HMRC response.
     */
    suspend fun acknowledgeHMRCAssistMessage(
        nino: String,
        hmrcAssist: HMRCAssist,
        apiVersion: String = "1.0",
        testScenario: String? = null
    ): Result<Unit> {

        // Only a report with a report id can be acknowledged.
        if (hmrcAssist.reportId.isNotBlank()) {

            val url =
                getBaseUrl() +
                        "individuals/self-assessment/assist/reports/acknowledge/$nino/${hmrcAssist.reportId}/${hmrcAssist.correlationId}"

            // The empty block turns the response into Result<Unit>, so a failed post still comes
            // back as a failure.
            return postJson(url, "", apiVersion, testScenario).mapCatching {
                // The response body is not needed, failures are still passed on.
            }
        } else {
            // Does nothing, i.e. no HMRC report exists.
            return Result.success(Unit)
        }

    }

    /**
     * Trigger a Self Assessment tax calculation for a tax year.
     *
     * @param nino user's National Insurance Number.
     * @param taxYear user's Tax Year.
     * @param calculationType user's calculation type.
     * @param apiVersion The API version to request from HMRC.
     * @param testScenario [SANDBOX] optional test scenario.
     * @return the id of the triggered calculation.
     */
    suspend fun triggerTaxCalculation(
        nino: String,
        taxYear: String,
        calculationType: String,
        apiVersion: String,
        testScenario: String?
    ): Result<String> {

        val url =
            getBaseUrl() +
                    "individuals/calculations/$nino/self-assessment/$taxYear/trigger/$calculationType"

        val result = postJson(url, "", apiVersion, testScenario)
        if (result.isSuccess) {
            val response = result.getOrThrow()
            val jsonObject = json.decodeFromString<JsonObject>(JsonObject.serializer(), response.bodyText)
            // Assumes the response body carries calculationId; without it this line throws rather
            // than returning a failure.
            val calculationId = jsonObject["calculationId"]!!.jsonPrimitive.content
            return Result.success(calculationId)
        }
        return Result.failure(result.exceptionOrNull() ?: Exception("Unknown error"))
    }
}

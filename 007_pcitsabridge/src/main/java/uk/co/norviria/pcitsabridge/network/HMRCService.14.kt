package uk.co.norviria.pcitsabridge.network

import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import uk.co.norviria.pcitsabridge.data.IndividualCalculation
import uk.co.norviria.pcitsabridge.data.TaxCalculations

class HMRCService(
    private val json: Json
) {
    companion object

    /**
     * Gets existing tax calculations for a tax year using the list calculations endpoint
     */
    suspend fun getTaxCalculations(
        nino: String,
        taxYear: String,
        apiVersion: String = "8.0",
        testScenario: String? = null
    ): Result<TaxCalculations> {
        // The base URL must end with "/" because the path is appended without a separator.
        val url = "${getBaseUrl()}individuals/calculations/$nino/self-assessment/$taxYear"
        val result = getJson(url, apiVersion, testScenario)
        if (result.isFailure) {
            result.exceptionOrNull()?.let { return Result.failure(it) }
            return Result.failure(Exception("Unknown error"))
        }
        // Cannot throw here, since every failure returned above.
        val httpResponse = result.getOrThrow()
        if (httpResponse.status.isSuccess()) {
            val jsonTxt = httpResponse.bodyAsText()
            // A body that does not match TaxCalculations makes this throw instead of returning
            // Result.failure.
            val response = json.decodeFromString<TaxCalculations>(jsonTxt)
            return Result.success(response)
        } else {
            // No calculations exist yet for this tax year
            if (httpResponse.status == HttpStatusCode.NotFound) {
                // A 404 means no calculations exist yet, so it is reported as success with an
                // empty list rather than as a failure.
                return Result.success(TaxCalculations(emptyList()))
            } else {
                // The message carries the URL, status and response body so the rejected request
                // can be identified.
                return Result.failure(Exception("$url:\n${httpResponse.status}\n${httpResponse.bodyAsText()}"))
            }
        }
    }

    /**
     * Gets calculation details using the retrieve calculation endpoint
     */
    suspend fun getTaxIndividualCalculation(
        nino: String,
        taxYear: String,
        calculationId: String,
        apiVersion: String = "8.0",
        testScenario: String? = null
    ): Result<IndividualCalculation> {
        val url = "${getBaseUrl()}individuals/calculations/$nino/self-assessment/$taxYear/$calculationId"
        val result = getJson(url, apiVersion, testScenario)
        if (result.isFailure) {
            result.exceptionOrNull()?.let { return Result.failure(it) }
            return Result.failure(Exception("Unknown error"))
        }
        val httpResponse = result.getOrThrow()
        if (httpResponse.status.isSuccess()) {
            val jsonTxt = httpResponse.bodyAsText()
            val calculation = json.decodeFromString<IndividualCalculation>(jsonTxt)
            return Result.success(calculation)
        } else {
            return Result.failure(Exception("$url:\n${httpResponse.status}\n${httpResponse.bodyAsText()}"))
        }
    }


    /**
     * Formal confirmation of a tax calculation
     */
    suspend fun confirmTaxDeclaration(
        nino: String,
        taxYear: String,
        calculationId: String,
        calculationType: String,
        apiVersion: String = "8.0",
        testScenario: String? = null
    ): Result<PostResult> {
        // The confirmation is sent as a POST with an empty body, and its result is passed back
        // unchanged.
        val url = "${getBaseUrl()}individuals/calculations/$nino/self-assessment/$taxYear/$calculationId/$calculationType"
        val result = postJson(
            url,
            "",
            apiVersion,
            testScenario
        )
        return result
    }

}

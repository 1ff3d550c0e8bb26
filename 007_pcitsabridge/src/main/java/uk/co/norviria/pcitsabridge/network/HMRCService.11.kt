package uk.co.norviria.pcitsabridge.network

import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import uk.co.norviria.pcitsabridge.data.LateAccountingDateRule

class HMRCService(private val json: Json) {
    companion object

    // **********************************************************************
    // Late Accounting Date Rule
    // **********************************************************************

    suspend fun getLateAccountingDateRule(
        nino: String,
        businessId: String,
        taxYear: String,
        apiVersion: String = "2.0",
        testScenario: String? = null
    ): Result<LateAccountingDateRule> {
        // baseUrl is joined with no separator, so it must end with "/".
        val url = "${baseUrl}individuals/business/details/$nino/$businessId/$taxYear/late-accounting-date-rule-election"
        // Transport errors, error statuses and decode failures all come back as a failed Result
        // rather than being thrown.
        return runCatching {
            val response = getJson(url, apiVersion, testScenario).getOrThrow()
            if (!response.status.isSuccess())
                // The failure message keeps the URL, status and response body so the API's error
                // detail is not lost.
                throw Exception("$url:\n${response.status}\n${response.bodyAsText()}")
            val jsonTxt = response.bodyAsText()
            json.decodeFromString<LateAccountingDateRule>(jsonTxt)
        }
    }

    // Disapply posts an empty body; withdraw deletes the election.
    suspend fun setLateAccountingDateRuleAction(
        nino: String,
        businessId: String,
        taxYear: String,
        action: String,
        apiVersion: String = "2.0",
        testScenario: String? = null
    ): Result<String> {
        // An unknown action throws IllegalArgumentException directly instead of returning a failed
        // Result.
        when (action) {
            "disapply" -> {
                val url = "${baseUrl}individuals/business/details/$nino/$businessId/$taxYear/late-accounting-date-rule-election/disapply"
                // Any response body is discarded; success is reported as an empty string.
                return postJson(url, "", apiVersion, testScenario).map { "" }

            }
            "withdraw" -> {
                val url = "${baseUrl}individuals/business/details/$nino/$businessId/$taxYear/late-accounting-date-rule-election/withdraw"
                return deleteData(url, apiVersion, testScenario)

            }
            else -> throw IllegalArgumentException("action must be disapply or withdraw")
        }
    }

    suspend fun getForeignPropertyDetails(nino: String, businessId: String, taxYear: String, apiVersion: String="6.0", testScenario: String? = null): HmrcDataStructResult {
        val url = "${baseUrl}individuals/business/property/foreign/$nino/$businessId/details/$taxYear"
        return getDataStructure(url, "ForeignPropertyDetails", apiVersion, testScenario)
    }


}

package uk.co.norviria.pcitsabridge.network

import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import uk.co.norviria.common.log.Log
import uk.co.norviria.pcitsabridge.data.PeriodsOfAccount

class HMRCService(private val json: Json) {

    companion object

    suspend fun setAccountingType(
        nino: String,
        businessId: String,
        taxYear: String,
        accountingType: String,
        apiVersion: String = "2.0",
        testScenario: String? = null
    ): Result<String> {
        // The path is appended straight after getBaseUrl(), so that base must end with "/".
        val url = "${getBaseUrl()}individuals/business/details/${nino}/${businessId}/${taxYear}/accounting-type"

        val jsonTxt = json.encodeToString<JsonObject>(buildJsonObject {
            put("accountingType", accountingType)
        })

        return putJson(url, jsonTxt, apiVersion, testScenario)
    }

    // A 404 answer means no periods of account exist and yields a null value.
    suspend fun getPeriodsOfAccount(
        nino: String,
        businessId: String,
        taxYear: String,
        apiVersion: String = "2.0",
        testScenario: String? = null
    ): Result<PeriodsOfAccount?> {
        // Same URL as setPeriodsOfAccount; keep the two in step.
        val url =
            "${getBaseUrl()}individuals/business/details/${nino}/${businessId}/${taxYear}/periods-of-account"

        // mapCatching keeps a transport failure from getJson as is, and turns any exception thrown
        // here, including a decode error, into a failed Result.
        return getJson(url, apiVersion, testScenario).mapCatching { res ->
            if (res.status.isSuccess()) {
                val jsonTxt = res.bodyAsText()
                json.decodeFromString<PeriodsOfAccount>(jsonTxt)
            } else if (res.status == HttpStatusCode.NotFound) {
                Log.i { "getPeriodsOfAccount: not found for ${nino}, ${taxYear} and ${businessId}" }
                null
            } else {
                // Any other non-success status becomes a failure whose message carries the URL,
                // status and response body.
                throw Exception("${url}:\n${res.status}\n${res.bodyAsText()}")
            }
        }
    }

    suspend fun setPeriodsOfAccount(
        nino: String,
        businessId: String,
        taxYear: String,
        periodsOfAccount: PeriodsOfAccount,
        apiVersion: String = "2.0",
        testScenario: String? = null
    ): Result<String> {
        val url =
            "${getBaseUrl()}individuals/business/details/${nino}/${businessId}/${taxYear}/periods-of-account"

        val jsonTxt = json.encodeToString(periodsOfAccount)

        return putJson(url, jsonTxt, apiVersion, testScenario)
    }

}

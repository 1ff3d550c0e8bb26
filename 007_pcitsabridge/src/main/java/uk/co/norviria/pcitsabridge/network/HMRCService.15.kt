package uk.co.norviria.pcitsabridge.network

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.http.ParametersBuilder
import io.ktor.http.formUrlEncode
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import uk.co.norviria.pcitsabridge.data.VatObligations
import uk.co.norviria.pcitsabridge.data.VatReturn

class HMRCService {

    companion object

    private val json = Json {
        prettyPrint = true
        // Extra fields in responses are skipped instead of failing decoding.
        ignoreUnknownKeys = true
    }

    suspend fun getVatCustomerInfo(vrn: String, apiVersion: String = "1.0", testScenario: String? = null): Result<HttpResponse> {
        // Stops with the client's failure before any request is built.
        awaitHttpClient().onFailure {  return Result.failure(it) }

        val url = "${getBaseUrl()}organisations/vat/${vrn}/information"
        return getJson(url, apiVersion, testScenario)
    }
    suspend fun getVatObligations(vrn: String, fromDate: String, toDate: String, apiVersion: String = "1.0", testScenario: String? = null): Result<VatObligations> {
        val params = ParametersBuilder().apply {
            append("from", fromDate)
            append("to", toDate)
        }.build()

        val url = "${getBaseUrl()}organisations/vat/${vrn}/obligations?${params.formUrlEncode()}"
        // Only a failed request short-circuits here. Error statuses arrive as a response and are
        // handled below.
        val response = getJson(url, apiVersion, testScenario).getOrElse {return Result.failure(it)}

        // Decode errors and the exception for unexpected statuses become a failed Result.
        return runCatching {
            when{
                response.status.isSuccess() -> {
                    val jsonTxt = response.bodyAsText()
                    val requests = json.decodeFromString<VatObligations>(jsonTxt)
                        // Ascending by dueDate. The sort is stable, so equal due dates keep the
                        // response order.
                        VatObligations(requests.obligations.sortedBy { it.dueDate })
                }
                // No obligations in the requested period
                response.status == HttpStatusCode.NotFound -> { VatObligations(emptyList()) }
                else -> { throw Exception("$url:\n${response.status}\n${response.bodyAsText()}") }
            }
        }
    }
    suspend fun postVatReturn(vrn: String, vatReturn: VatReturn, apiVersion: String = "1.0", testScenario: String? = null): Result<PostResult> {
        val url = "${getBaseUrl()}organisations/vat/$vrn/returns"
        // Uses default Json settings, not the configured instance above.
        val s = Json.encodeToString(vatReturn)

        return postJson(url, s, apiVersion, testScenario)
    }

}

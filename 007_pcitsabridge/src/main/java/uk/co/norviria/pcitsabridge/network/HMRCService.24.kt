package uk.co.norviria.pcitsabridge.network

import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import uk.co.norviria.pcitsabridge.model.DataStruct
import uk.co.norviria.pcitsabridge.model.DataStructSerializer
import uk.co.norviria.pcitsabridge.model.withCellReference

class HMRCService(
    private val json: Json
) {
    companion object

    private suspend fun deleteData(
        url: String,
        apiVersion: String,
        testScenario: String? = null,
        client: HttpClient? = null
    ): Result<String> {
        // A passed-in client wins over the shared one; with neither, fails without sending
        // anything.
        val httpClient = client ?: getHttpClient()
            ?: return Result.failure(Exception("$url: No HTTP client available"))
        // Rate limit token, handed back once the response has arrived
        val rlt = rateLimitInit()
        val builder = HttpRequestBuilder().apply {
            method = HttpMethod.Delete
            url(url)
            header("Accept", "application/vnd.hmrc.$apiVersion+json")
            // The scenario headers are sent only when a scenario is given and test mode is on;
            // otherwise testScenario is ignored.
            if (testScenario != null && isTestMode()) {
                header("Gov-Test-Scenario", testScenario)
                header("suspend-temporal-validations", true)
            }
            addFraudPreventionHeaders(this)
            // Sets DELETE again after the fraud-prevention headers are added, so the request stays
            // a DELETE whatever that call leaves in the builder.
            method = HttpMethod.Delete
        }

        val response = HttpStatement(builder, httpClient).execute()
        // Reached only after execute returns, before the body is read.
        rateLimitResponded(rlt)
        return if (response.status.isSuccess()) {
            Result.success(response.headers["X-CorrelationId"]?:"No correlation id returned")
        } else {
            Result.failure(Exception("$url:\n${response.status}\n${response.bodyAsText()}"))
        }
    }

    private suspend fun getDataStructure(
        url: String,
        structName: String,
        apiVersion: String,
        testScenario: String? = null
    ): HmrcDataStructResult {
        val response = getJson(url, apiVersion, testScenario)
        // The prefix is the scenario name only in test mode, e.g. scenario "STATEFUL" gives the
        // reference "STATEFUL!HMRC".
        val cellRefPrefix = if (testScenario != null && isTestMode()) testScenario else ""

        return response.fold(
            onSuccess = { success ->
                if (success.status.isSuccess()) {
                    // The body is read once and reused for both the parsed struct and its cell
                    // reference.
                    val txt = success.bodyAsText()
                    val ds = DataStructSerializer.deserialize(txt, structName).withCellReference(cellRefPrefix+"!HMRC", url, txt)
                    HmrcDataStructResult.Success(ds)
                } else if (success.status == HttpStatusCode.NotFound) {
                    HmrcDataStructResult.NotFound
                } else if (success.status == HttpStatusCode.Unauthorized) {
                    HmrcDataStructResult.NotAuthorized
                } else if (success.status == HttpStatusCode.Forbidden) {
                    // A 403 reports only the URL, not the response body.
                    val errMsg = "No permission to access $url"
                    HmrcDataStructResult.Failure(Exception(errMsg))
                } else {
                    HmrcDataStructResult.Failure(Exception("$structName:\n${success.status}\n${success.bodyAsText()}\n$url"))
                }
            },
            onFailure = { error ->
                HmrcDataStructResult.Failure(error)
            }
        )
    }

    private suspend fun putDataStructure(
        url: String,
        ds: DataStruct,
        apiVersion: String,
        testScenario: String?
    ): Result<String> {
        val s = json.encodeToString(ds)
        return putJson(url, s, apiVersion, testScenario)
    }


}

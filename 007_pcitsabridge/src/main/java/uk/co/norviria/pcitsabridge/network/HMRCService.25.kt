package uk.co.norviria.pcitsabridge.network

import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import uk.co.norviria.pcitsabridge.model.DataStruct

class HMRCService {

    private val json = Json.Default

    private suspend fun postDataStructure(url: String, ds: DataStruct, apiVersion: String, testScenario: String? = null): Result<PostResult> {
        val jsonBody = json.encodeToString(ds)
        return postJson(url, jsonBody, apiVersion, testScenario)
    }

    /**
     * GET JSON from the HMRC API
     */
    suspend fun getJson(
        url: String,
        apiVersion: String, 
        testScenario: String? = null,
        client: HttpClient? = null
    ): Result<HttpResponse> {
        // A passed client wins; with none at all, failure is returned, not thrown.
        val httpClient = client ?: getHttpClient()
            ?: return Result.failure(Exception("$url: No HTTP client available"))

        val rlt = rateLimitInit()
        val builder = HttpRequestBuilder().apply {
            url(url)
            // E.g. apiVersion "1.0" gives application/vnd.hmrc.1.0+json.
            header("Accept", "application/vnd.hmrc.$apiVersion+json")
            // The scenario header is sent only in test mode; otherwise testScenario is ignored.
            if (testScenario != null && isTestMode())
                header("Gov-Test-Scenario", testScenario)
            addFraudPreventionHeaders(this)
            method = HttpMethod.Get
        }

        val stmt = HttpStatement(builder, httpClient)
        val response = stmt.execute()
        // Reached only if execute returns; an exception from it propagates uncaught, skipping this
        // and the Result wrapper.
        rateLimitResponded(rlt)
        return Result.success(response)
    }

    companion object {
    }
}

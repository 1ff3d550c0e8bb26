package uk.co.norviria.pcitsabridge.network

import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.content.TextContent
import io.ktor.http.isSuccess

class HMRCService {
    /**
     * Send the given JSON string as a PUT request to the given URL. On success the
     * X-CorrelationId header is returned in the Result, otherwise a failure with the URL,
     * the status and the response body is returned.
     */
    private suspend fun putJson(
        url: String,
        txt: String,
        apiVersion: String,
        testScenario: String? = null,
        client: HttpClient? = null,
    ): Result<String> {
        // A passed-in client takes precedence. With neither client available, this fails without
        // sending anything.
        val httpClient = client ?: getHttpClient() ?: return Result.failure(Exception("$url: No HTTP client available"))

        // The value from rateLimitInit is passed to rateLimitResponded once the response has
        // arrived.
        val rlt = rateLimitInit()
        val response =
            HttpStatement(
                builder = HttpRequestBuilder().apply {
                    method = HttpMethod.Put
                    url(url)
                    header("Accept", "application/vnd.hmrc.$apiVersion+json")
                    // Test-scenario headers are sent only when a scenario is given and test mode
                    // is on. Otherwise testScenario is ignored.
                    if (testScenario != null && isTestMode()) {
                        header("Gov-Test-Scenario", testScenario)
                        header("suspend-temporal-validations", true)
                    }
                    addFraudPreventionHeaders(this)
                    // A blank txt sends the PUT with no body and no JSON content type.
                    if (txt.isNotBlank()) {
                        setBody(TextContent(txt, ContentType.Application.Json))
                    }
                    method = HttpMethod.Put
                },
                client = httpClient,
            ).execute()
        rateLimitResponded(rlt)

        return if (response.status.isSuccess()) {
            // Success always carries a string, even when the header is absent.
            Result.success(
                response.headers["X-CorrelationId"] ?: "No correlation id returned",
            )
        } else {
            Result.failure(Exception("$url:\n${response.status}\n${response.bodyAsText()}"))
        }
    }

    companion object
}

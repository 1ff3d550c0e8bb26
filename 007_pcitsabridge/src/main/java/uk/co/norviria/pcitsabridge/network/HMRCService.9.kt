package uk.co.norviria.pcitsabridge.network

import io.ktor.client.statement.bodyAsText
import io.ktor.http.Parameters
import io.ktor.http.formUrlEncode
import io.ktor.http.isSuccess
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import uk.co.norviria.pcitsabridge.data.BusinessDetail
import uk.co.norviria.pcitsabridge.data.TestBusiness

/**
 * By default, unknown response keys are ignored, so extra fields do not break decoding.
 */
class HMRCService(
    private val json: Json = Json { ignoreUnknownKeys = true }
) {

    companion object

    /**
     * Creates a test business for a test user.
     *
     * @param nino The NINO of the test user.
     * @param testBusiness The business details to be created.
     * @return A Result containing the response from HMRC.
     */
    suspend fun createTestBusiness(
        nino: String,
        testBusiness: TestBusiness,
        apiVersion: String = "1.0"
    ): Result<PostResult> {
        // The path has no leading slash, so getBaseUrl() must end in "/".
        val url = getBaseUrl() + "individuals/self-assessment-test-support/business/$nino"
        val jsonPayload = json.encodeToString(testBusiness)
        return postJson(url, jsonPayload, apiVersion, null)
    }

    /**
     * Deletes the test-support vendor state held for a test user.
     *
     * @param nino The NINO of the test user.
     * @return A Result containing the response from HMRC.
     */
    suspend fun deleteTestData(
        nino: String,
        apiVersion: String = "1.0"
    ): Result<String> {
        // A blank NINO fails here, before any URL is built or request sent.
        if (nino.isBlank()) return Result.failure(Exception("NINO cannot be blank for deleteTestData"))

        // The NINO is form-URL-encoded in the query string here, while the other methods put it
        // into the path as is.
        val queryParams = Parameters.build {
            append("nino", nino)
        }

        val url = getBaseUrl() + "individuals/self-assessment-test-support/vendor-state?${queryParams.formUrlEncode()}"
        return deleteData(url, apiVersion)
    }

    /**
     * Retrieves the details of a specific business for a user.
     */
    suspend fun getBusinessDetail(
        nino: String,
        businessId: String,
        apiVersion: String = "2.0",
        testScenario: String? = null
    ): Result<BusinessDetail> {
        val url = getBaseUrl() + "individuals/business/details/$nino/${businessId}"
        val hmrcDataResult = getDataStructure(url, "BusinessDetail", apiVersion, testScenario)
        return when(hmrcDataResult) {
            is HmrcDataStructResult.Success -> Result.success(BusinessDetail(hmrcDataResult.dataStruct))
            is HmrcDataStructResult.NotFound -> Result.failure(Exception("Not Found"))
            is HmrcDataStructResult.NotAuthorized -> Result.failure(Exception("Not Authorized"))
            is HmrcDataStructResult.Failure -> Result.failure(hmrcDataResult.error)
        }
    }

    /**
     * Retrieves the accounting type for a specific business for a user.
     */
    suspend fun getAccountingType(
        nino: String,
        businessId: String,
        taxYear: String,
        apiVersion: String = "2.0",
        testScenario: String? = null
    ): Result<String> {
        val url = getBaseUrl() + "individuals/business/details/$nino/$businessId/$taxYear/accounting-type"
        
        // A failure from getJson passes through unchanged; only a response that actually arrived
        // is checked here.
        return getJson(url, apiVersion, testScenario).mapCatching { response ->
            if (!response.status.isSuccess()) {
                // A non-success status becomes a failure whose message carries the URL, status and
                // body text.
                throw Exception("$url:\n${response.status}\n${response.bodyAsText()}")
            }
            val jsonTxt = response.bodyAsText()

            // The !! throws when the response has no "accountingType"; mapCatching turns that, and
            // any JSON parse error, into a failed Result.
            json.decodeFromString(JsonObject.serializer(), jsonTxt)["accountingType"]!!.jsonPrimitive.content
        }
    }
}

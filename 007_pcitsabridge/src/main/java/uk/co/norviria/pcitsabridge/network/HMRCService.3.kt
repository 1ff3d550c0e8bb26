package uk.co.norviria.pcitsabridge.network

import io.ktor.client.statement.HttpResponse
import io.ktor.http.Parameters
import io.ktor.http.formUrlEncode
import uk.co.norviria.pcitsabridge.data.SEPeriodSubmission

class HMRCService {

    companion object

    /**
     * PUT (accept) or DELETE (reject) /agent-authorisation-test-support/invitations/{inviteId}
     */
    suspend fun actionTestModeInviteResponse(
        inviteId: String,
        accept: Boolean,
        apiVersion: String = "1.0",
        testScenario: String? = null
    ): Result<Unit> {
        // The base URL is joined without a separator, so it must end with a slash.
        val url = "${getBaseUrl()}agent-authorisation-test-support/invitations/$inviteId"

        val response = if (accept) {
            putJson(url, "", apiVersion, testScenario)
        } else {
            deleteData(url, apiVersion, testScenario)
        }
        // The response body is dropped, so success becomes Unit while any failure passes through
        // unchanged.
        return response.map { }
    }

    /**
     * GET /test/fraud-prevention-headers/{api}/validation-feedback
     * App-level only
     */
    suspend fun getFraudPreventionHeaderResults(
        api: String,
        apiVersion: String = "1.0"
    ): Result<HttpResponse> {
        // Uses the app-only client, passed explicitly to getJson; setup failure returns early.
        val client = getOrSetupAppOnlyClient().getOrElse { return Result.failure(it) }
        val url = "${getBaseUrl()}test/fraud-prevention-headers/$api/validation-feedback"

        return getJson(url, apiVersion, client = client)
    }

    /**
     * GET /individuals/person/itsa-status/{nino}/{taxYear}
     */
    suspend fun getIndividualItsaStatus(
        nino: String,
        taxYear: String,
        futureYears: Boolean = true,
        history: Boolean = true,
        apiVersion: String = "2.0",
        testScenario: String? = null
    ): Result<HttpResponse> {
        val queryParams = Parameters.build {
            append("futureYears", futureYears.toString())
            append("history", history.toString())
        }
        // Any failure from awaitHttpClient is returned before the request is built; its success
        // value is not used here.
        awaitHttpClient().getOrElse { return Result.failure(it) }

        // With the defaults the query string is "futureYears=true&history=true".
        val url = "${getBaseUrl()}individuals/person/itsa-status/$nino/$taxYear?${queryParams.formUrlEncode()}"
        return getJson(url, apiVersion, testScenario)
    }

    /**
     * PUT /individuals/business/self-employment/{nino}/{businessId}/cumulative/{taxYear}
     */
    suspend fun putSEPeriodSubmission(
        nino: String,
        businessId: String,
        seps: SEPeriodSubmission,
        apiVersion: String = "5.0",
        testScenario: String? = null
    ): Result<String> {
        // The tax year comes from the submission itself, not from a separate argument.
        val taxYear = seps.taxYear
        val url = "${getBaseUrl()}individuals/business/self-employment/$nino/$businessId/cumulative/$taxYear"

        return putDataStructure(url, seps.dataStruct, apiVersion, testScenario)
    }

}

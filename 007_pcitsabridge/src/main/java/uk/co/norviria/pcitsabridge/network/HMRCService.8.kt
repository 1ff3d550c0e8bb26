package uk.co.norviria.pcitsabridge.network

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import uk.co.norviria.pcitsabridge.data.IndividualItsaStatus
import uk.co.norviria.pcitsabridge.data.TestUserRequest

class HMRCService(private val json: Json) {

    suspend fun getBusinessList(nino: String, apiVersion: String = "2.0", testScenario: String? = null): HmrcDataStructResult {
        val fullUrl = getBaseUrl() + "individuals/business/details/$nino/list"
        return getDataStructure(fullUrl, "listOfBusinesses", apiVersion, testScenario)
    }

    suspend fun putQuarterlyPeriodType(nino: String, businessId: String, taxYear: String, quarterType: String, apiVersion: String = "2.0", testScenario: String? = null): Result<String> {
        // Request body for the quarterly period type update
        @Serializable
        data class QuarterlyTypeChoice(val quarterlyPeriodType: String)

        val qtc = QuarterlyTypeChoice(quarterType)
        val fullUrl = getBaseUrl() + "individuals/business/details/$nino/$businessId/$taxYear"
        // The body is a single JSON object such as {"quarterlyPeriodType":"X"} when quarterType is
        // "X".
        val dataStructToPut = json.encodeToString(QuarterlyTypeChoice.serializer(), qtc)
        return putJson(fullUrl, dataStructToPut, apiVersion, testScenario)
    }

    suspend fun createTestUser(testUserDetail: TestUserRequest, apiVersion: String = "1.0"): Result<PostResult> {
        // Creating a test user needs the app-only client. If that client can't be obtained, its
        // failure is returned and nothing is posted.
        val client = getOrSetupAppOnlyClient().getOrElse { return Result.failure(it) }
        val fullUrl = getBaseUrl() + "create-test-user/individuals"
        val dataStructToPost = Json.encodeToString(TestUserRequest.serializer(), testUserDetail)

        return postJson(fullUrl, dataStructToPost, apiVersion, null, client)
    }

    suspend fun createTestAgent(testAgentDetail: TestUserRequest, apiVersion: String = "1.0"): Result<PostResult> {
        val client = getOrSetupAppOnlyClient().getOrElse { return Result.failure(it) }
        val fullUrl = getBaseUrl() + "create-test-user/agents"
        val dataStructToPost = Json.encodeToString(TestUserRequest.serializer(), testAgentDetail)

        return postJson(fullUrl, dataStructToPost, apiVersion, null, client)
    }

    suspend fun amendItsaTestStatus(nino: String, taxYear: String, itsaTestStatus: IndividualItsaStatus, apiVersion: String = "1.0"): Result<PostResult> {
        // Only the first entry of itsaStatuses is sent, and any others are ignored. An empty list
        // fails here before any request is made.
        val firstStatus = itsaTestStatus.itsaStatuses.firstOrNull()
            ?: return Result.failure(Exception("No itsa test status to amend"))

        val fullUrl = getBaseUrl() + "individuals/self-assessment-test-support/itsa-status/$nino/$taxYear"
        val dataStructToPost = json.encodeToString(IndividualItsaStatus.ItsaStatusElement.serializer(), firstStatus)

        // No client argument is passed here, whereas the test-user calls pass the app-only client.
        return postJson(fullUrl, dataStructToPost, apiVersion, null)
    }

    companion object

}

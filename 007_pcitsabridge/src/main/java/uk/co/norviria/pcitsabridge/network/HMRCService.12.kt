package uk.co.norviria.pcitsabridge.network

import io.ktor.client.statement.bodyAsText
import io.ktor.http.Parameters
import io.ktor.http.formUrlEncode
import io.ktor.http.isSuccess
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import uk.co.norviria.pcitsabridge.data.ForeignPropertyDetail
import uk.co.norviria.pcitsabridge.data.IncomeAndExpenditureObligations

class HMRCService {

    /**
     * ignoreUnknownKeys lets responses carrying fields this model lacks still decode.
     * coerceInputValues makes a null for a non-null property, or an unknown enum value, take the
     * property's default instead of failing.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
    }

    companion object

    /** Upserts the details of a foreign property in the IT system for a person
     *
     * An empty propertyId creates the details with a POST; otherwise the details of the
     * property with that propertyId are amended with a PUT.
     *
     * @param [nino] National Insurance Number
     * @param [businessId] The business ID
     * @param [taxYear] The tax year the details apply to
     * @param [newDetail] The new property details. Leave the propertyId attribute blank (empty) to create a new
     *                    address else this function will update the record that has the given propertyId.
     * @param [apiVersion] The HMRC API version to use
     * @param [testScenario] Optional test scenario passed on with the request
     * @return [Result] The correlation ID of a created record, or the result of the amend call.
     */
    suspend fun upsertForeignPropertyDetails(
        nino: String,
        businessId: String,
        taxYear: String,
        newDetail: ForeignPropertyDetail,
        apiVersion: String = "6.0",
        testScenario: String? = null
    ): Result<String> {
        if (newDetail.propertyId.isEmpty()) {
            // No property ID yet, so create (POST) the foreign property details
            val url = "${getBaseUrl()}individuals/business/property/foreign/$nino/$businessId/details/$taxYear"
            val jsonString = json.encodeToString(ForeignPropertyDetail.serializer(), newDetail)
            val postResult = postJson(url, jsonString, apiVersion, testScenario)
            // Only the correlation ID of a successful create is returned; the rest of the response
            // is dropped.
            return postResult.fold(
                onSuccess = { raw -> Result.success(raw.correlationId) },
                onFailure = { Result.failure(it) })
        } else {
            // The property ID is provided, so amend (PUT) the foreign property details
            val url = "${getBaseUrl()}individuals/business/property/foreign/$nino/details/${newDetail.propertyId}/$taxYear"
            val jsonString = json.encodeToString(ForeignPropertyDetail.serializer(), newDetail)
            return putJson(url, jsonString, apiVersion, testScenario)
        }
    }

    /** Retrieves the income and expenditure obligations of a person between two dates
     */
    suspend fun getItsaIncomeAndExpendObligations(
        nino: String,
        fromDate: String,
        toDate: String,
        apiVersion: String = "3.0",
        testScenario: String? = null
    ): Result<IncomeAndExpenditureObligations> {
        // formUrlEncode escapes the two dates into a query such as
        // "fromDate=2024-04-06&toDate=2025-04-05".
        val obligationUrl = "${getBaseUrl()}obligations/details/$nino/income-and-expenditure?" + Parameters.build {
            append("fromDate", fromDate)
            append("toDate", toDate)
        }.formUrlEncode()

        val responseHttp = getJson(obligationUrl, apiVersion, testScenario)

        if (responseHttp.isFailure) {
            val ex = responseHttp.exceptionOrNull() ?: Exception("Unknown error")
            return Result.failure(ex)
        }
        // Cannot throw here, since failure already returned above.
        val response = responseHttp.getOrThrow()
        if (response.status.isSuccess()) {
            val rawResponse = response.bodyAsText()
            // A body that doesn't decode throws from here rather than being returned as a failed
            // Result.
            val obligations = json
                .decodeFromString<IncomeAndExpenditureObligations>(rawResponse)
            return Result.success(obligations)
        } else {
            // A non-2xx status becomes a failure carrying the URL, status and body text.
            return Result.failure(Exception("$obligationUrl:\n${response.status}\n${response.bodyAsText()}"))
        }
    }
}

package uk.co.norviria.pcitsabridge.network

import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.http.ParametersBuilder
import io.ktor.http.formUrlEncode
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import uk.co.norviria.pcitsabridge.data.VatLiabilities
import uk.co.norviria.pcitsabridge.data.VatPayments

class HMRCService {
    /**
     * Fields the response has but the data classes lack are skipped instead of failing decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    companion object

    // Get the VAT Payments for a VAT-registered company
    suspend fun getVatPayments(vrn: String, fromDate: String, toDate: String, apiVersion: String = "1.0", testScenario: String? = null): Result<VatPayments> {
        val url = getBaseUrl() + "organisations/vat/$vrn/payments?${ParametersBuilder().apply {
            append("from", fromDate); append("to", toDate)
        }.build().formUrlEncode()}"
        // mapCatching turns the thrown exception and any decode error into a failed Result, so
        // callers never see a throw.
        return getJson(url, apiVersion, testScenario).mapCatching { resp ->
            when {
                resp.status.isSuccess() -> VatPayments(json.decodeFromString<VatPayments>(resp.bodyAsText()).payments.sortedBy { it.received })
                // A 404 is read as no payments in the range and gives an empty list rather than a
                // failure.
                resp.status == HttpStatusCode.NotFound -> VatPayments(emptyList())
                else -> throw Exception("$url:\n${resp.status}\n${resp.bodyAsText()}")
            }
        }
    }

    // Get the VAT Liabilities for a VAT-registered company
    suspend fun getVatLiabilities(vrn: String, fromDate: String, toDate: String, apiVersion: String = "1.0", testScenario: String? = null): Result<VatLiabilities> {
        val url = getBaseUrl() + "organisations/vat/$vrn/liabilities?${ParametersBuilder().apply {
            append("from", fromDate); append("to", toDate)
        }.build().formUrlEncode()}"
        return getJson(url, apiVersion, testScenario).mapCatching { resp ->
            when {
                // Liabilities come back ordered by due, ascending.
                resp.status.isSuccess() -> VatLiabilities(
                    json.decodeFromString<VatLiabilities>(resp.bodyAsText()).liabilities.sortedBy { it.due })
                resp.status == HttpStatusCode.NotFound -> VatLiabilities(emptyList())
                else -> throw Exception("$url:\n${resp.status}\n${resp.bodyAsText()}")
            }
        }
    }

}

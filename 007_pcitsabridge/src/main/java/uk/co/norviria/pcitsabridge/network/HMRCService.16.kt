package uk.co.norviria.pcitsabridge.network

import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import uk.co.norviria.pcitsabridge.data.VatFinancialDetails
import uk.co.norviria.pcitsabridge.data.VatPenalties
import uk.co.norviria.pcitsabridge.data.VatReturn

// Fetches VAT returns and VAT penalty financial details from HMRC and decodes the JSON they return.
class HMRCService {

    // Shared JSON configuration
    private val json = Json {
        ignoreUnknownKeys = true           // Prevents crash on new fields
        isLenient = true                   // Allows some syntax flexibility
        prettyPrint = false
        encodeDefaults = true
        coerceInputValues = true           // Handles nulls for primitives
    }

    suspend fun getVatReturn(
        vrn: String,
        periodKey: String,
        apiVersion: String = "1.0",
        testScenario: String? = null
    ): Result<VatReturn> {
        val url = "${getBaseUrl()}organisations/vat/$vrn/returns/$periodKey"

        val res = getJson(url, apiVersion, testScenario)
        // A failed request is returned unchanged, so past this check the result always holds a
        // response.
        if (res.isFailure) return Result.failure(res.exceptionOrNull()!!)
        val resp = res.getOrNull()!!

        // Decoding errors are also returned as failures rather than thrown.
        return runCatching {
            // Any non-2xx status becomes a failure whose message carries the URL, the status and
            // the response body.
            if (!resp.status.isSuccess()) {
                throw Exception("$url:\n${resp.status}\n${resp.bodyAsText()}")
            }
            val jsonTxt = resp.bodyAsText()
            val vr = json.decodeFromString<VatReturn>(jsonTxt)
            // Without a test scenario the pair is ("[url]", "!HMRC"); with scenario "X" it is
            // ("[url]", "X!HMRC").
            vr.setSourceMapping("[${url}]" to (testScenario?:"")+"!HMRC")
            vr
        }
    }

    suspend fun getVatPenaltyFinancialDetail(vrn: String, detail: VatPenalties.LatePaymentPenalty.VatPenaltyDetail, apiVersion: String = "1.0", testScenario: String? = null): Result<VatFinancialDetails> {
        val url = "${getBaseUrl()}organisations/vat/$vrn/financial-details/${detail.penaltyChargeReference}"

        val res = getJson(url, apiVersion, testScenario)
        if (res.isFailure) return Result.failure(res.exceptionOrNull()!!)
        val resp = res.getOrNull()!!

        return runCatching {
            if (!resp.status.isSuccess()) {
                throw Exception("$url:\n${resp.status}\n${resp.bodyAsText()}")
            }
            val jsonTxt = resp.bodyAsText()
            json.decodeFromString<VatFinancialDetails>(jsonTxt)
        }
    }

    companion object
}

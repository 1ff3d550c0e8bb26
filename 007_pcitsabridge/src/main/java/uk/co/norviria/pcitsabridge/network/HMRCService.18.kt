package uk.co.norviria.pcitsabridge.network

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import java.time.Instant
import java.util.TimeZone
import kotlin.math.roundToInt
import kotlinx.serialization.json.Json
import uk.co.norviria.pcitsabridge.data.VatPenalties
import uk.co.norviria.pcitsabridge.model.SystemInfoModel
import uk.co.norviria.pcitsabridge.settings.SettingsManager

// Fetches VAT penalties records from the HMRC API and adds the fraud-prevention headers to requests.
class HMRCService(
    private val settingsManager: SettingsManager,
    private val systemInfoModel: SystemInfoModel,
    private val json: Json,
) {

    /**
     * Never throws for HTTP or parse errors: a 404 yields empty VatPenalties, and anything else
     * that goes wrong comes back as a failed Result.
     */
    suspend fun getVatPenalties(vrn: String, apiVersion: String = "1.0", testScenario:String? = null): Result<VatPenalties> {
        return runCatching {
            val url = "${getBaseUrl()}organisations/vat/$vrn/penalties" 
            val response = getJson(url, apiVersion, testScenario).getOrThrow()
            // runCatching is inline, so these returns leave getVatPenalties directly, while
            // exceptions thrown below still become failures.
            return when {
                response.status.isSuccess() -> {
                    val jsonTxt = response.bodyAsText()
                    val penalties = json.decodeFromString<VatPenalties>(jsonTxt)
                    return Result.success(penalties)
                }
                // No penalties recorded for this VRN
                response.status == HttpStatusCode.NotFound -> Result.success(VatPenalties())
                else -> {
                    // The failure message carries the URL, status and response body.
                    throw Exception("$url:\n${response.status}\n${response.bodyAsText()}")
                }
            }
        }
    }

    private fun addFraudPreventionHeaders(builder: HttpRequestBuilder){
        builder.header("Gov-Client-Connection-Method", "DESKTOP_APP_DIRECT")
        // The offset is taken at the current instant, so daylight saving is included. For example,
        // 19800000 ms gives 5.5, which is sent as "UTC+06:00".
        val timeZoneOffset = TimeZone.getDefault().getOffset(Instant.now().toEpochMilli()) / 3600000f
        // e.g. UTC+01:00, UTC-05:00 (offset rounded to whole hours)
        val timeZone = "UTC%+03d:00".format(timeZoneOffset.roundToInt())
        builder.header("Gov-Client-Timezone", timeZone)
        builder.header("Gov-Client-User-Agent", systemInfoModel.getUserAgent())
        builder.header("Gov-Client-Device-ID", settingsManager.getDeviceUuid())
        builder.header("Gov-Client-Local-IPs-Timestamp", systemInfoModel.getLocalIPsTimestamp())
        builder.header("Gov-Client-Local-IPs", systemInfoModel.getLocalIPs())
        builder.header("Gov-Client-MAC-Addresses", systemInfoModel.getMacAddresses())
        builder.header("Gov-Client-Screens", systemInfoModel.getClientScreens())
        builder.header("Gov-Client-Window-Size", settingsManager.getWindowSize())
        builder.header("Gov-Client-User-IDs", systemInfoModel.getUserId())
        builder.header("Gov-Vendor-Version", systemInfoModel.getVendorVersion())
        builder.header("Gov-Vendor-Product-Name", systemInfoModel.getAppName())
        builder.header("Gov-Vendor-License-IDs", settingsManager.getLicenceId())
        // The header is omitted entirely, not sent empty, when there is no multi-factor value.
        if (systemInfoModel.getMultiFactorAuthHeader().isNotBlank())
            builder.header("Gov-Client-Multi-Factor", systemInfoModel.getMultiFactorAuthHeader())
    }

    companion object {
    }
}

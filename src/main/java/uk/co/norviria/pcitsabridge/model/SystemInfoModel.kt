/*
 * Reads host details once, at construction, through OSHI and AWT, and exposes them as URL-encoded
 * strings shaped like form data. The init block fills the operating system, hardware, network and
 * screen fields. The getters then filter, join and encode those fields on every call.
 * localIPsTimestamp and userId read the clock and a system property on each call.
 * multiFactorAuthHeader starts empty and is the only mutable property.
 */
package uk.co.norviria.pcitsabridge.model

import java.awt.GraphicsEnvironment
import java.net.Inet6Address
import java.net.InetAddress
import java.net.URLEncoder
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder
import oshi.SystemInfo
import oshi.hardware.HardwareAbstractionLayer
import oshi.hardware.NetworkIF
import oshi.software.os.OperatingSystem
import uk.co.norviria.common.log.Log

class SystemInfoModel {
    private val hal: HardwareAbstractionLayer
    private val os: OperatingSystem
    private val networkIFs: List<NetworkIF>

    var multiFactorAuthHeader: String
    val osName: String
    val osVersion: String
    val deviceManufacturer: String
    val deviceModel: String
    val userAgent: String

    private val macs: List<String>
    val localIPAddresses: List<String>

    // One entry per AWT screen device, in form-data format
    val screens: List<String>

    init {
        Log.i("Reading System info...")
        val si = SystemInfo()
        hal = si.hardware
        os = si.operatingSystem
        networkIFs = hal.networkIFs
        multiFactorAuthHeader = ""
        osName = os.family.toString()
        osVersion = os.versionInfo.toString()
        deviceManufacturer = hal.computerSystem.manufacturer.toString()
        deviceModel = hal.computerSystem.model.toString()
        // Builds four key=value pairs joined by & in map insertion order. Spaces in OSHI values
        // are encoded as +.
        userAgent = ofFormData(
            mapOf<String, String>(
                "os-family" to osName,
                "os-version" to osVersion,
                "device-manufacturer" to deviceManufacturer,
                "device-model" to deviceModel,
            )
        )
        // Drops interfaces that OSHI flags as known VM addresses. Order follows the interface
        // list, and duplicates stay until macAddresses removes them.
        macs = networkIFs.filterNotNull().filterNot { it.isKnownVmMacAddr }.map { it.macaddr }
        // Every IPv4 address is kept. An IPv6 address is kept only if it parses as link-local. A
        // parse failure is logged and skips just that address, not the rest of the list.
        localIPAddresses = buildList {
            for (networkIF in networkIFs) {
                addAll(networkIF.iPv4addr.filterNotNull())
                for (addr in networkIF.iPv6addr.filterNotNull()) {
                    try {
                        val address = InetAddress.getByName(addr)
                        if (address is Inet6Address) {
                            if (address.isLinkLocalAddress) {
                                add(addr) // only link-local IPv6 addresses are reported
                            }
                        }
                    } catch (e: Exception) {
                        Log.e("Failed to encode IPv6 address: ${addr}", e)
                    }
                }
            }
        }

        screens = buildList {
            val ge = GraphicsEnvironment.getLocalGraphicsEnvironment()
            // On a headless JVM nothing is added, so clientScreens returns an empty string.
            if (!ge.isHeadlessInstance) {
                for (gd in ge.screenDevices) {
                    val gc = gd.defaultConfiguration
                    val gcBounds = gc.bounds
                    val w = gcBounds.width
                    val h = gcBounds.height
                    // Averages the horizontal and vertical scale of the default transform. For
                    // example, 1.25 and 1.25 give 1.25, and an unscaled display gives 1.0.
                    val scalingFactor = gc.defaultTransform.let {
                        (it.scaleX + it.scaleY) / 2.0
                    }
                    val colorDepth = gc.colorModel.pixelSize
                    val value = "width=$w&height=$h&scaling-factor=$scalingFactor&colour-depth=$colorDepth"
                    add(value)
                }
            }
        }
    }

    val localIPsTimestamp: String
        get() {
            val instant: Instant = Instant.now()
            // Formats in UTC with exactly three fraction digits, so a whole-second instant still
            // prints .000 before the Z.
            return ISO_INSTANT3.format(instant)
        }

    val localIPs: String
        get() = localIPAddresses.joinToString(",") { URLEncoder.encode(it, UTF8) }

    val macAddresses: String
        get() = macs.filter { it.length == 17 }.toSet()
            .joinToString(",") { URLEncoder.encode(it, UTF8) }

    val clientScreens: String
        get() = screens.joinToString(",")

    val userId: String
        get() {
            val userId = System.getProperty("user.name", "")
            // If user.name is unset, the result is "os=" with an empty value.
            return "os=" + URLEncoder.encode(userId, UTF8)
        }

    val appName: String
        get() = URLEncoder.encode("100PcMTD", UTF8)

    val vendorVersion: String
        get() = ofFormData(mapOf("100PcMTD" to StartupModel.APP_VERSION))

    /**
     * Encodes keys and values separately, so an & or = inside them cannot split a pair. An empty
     * map yields an empty string.
     */
    private fun ofFormData(data: Map<String, String>): String {
        return buildString {
            for (entry in data.entries) {
                if (length > 0) append("&")
                append(URLEncoder.encode(entry.key, UTF8))
                append("=")
                append(URLEncoder.encode(entry.value, UTF8))
            }
        }
    }

    companion object {
        private val UTF8: Charset = StandardCharsets.UTF_8
        private val ISO_INSTANT3: DateTimeFormatter = DateTimeFormatterBuilder()
            .parseCaseInsensitive()
            .appendInstant(3) // always three fractional digits
            .toFormatter()
    }
}

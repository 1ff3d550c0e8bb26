/*
 * Gathers host details once at construction through OSHI and the AWT graphics environment, then
 * exposes them as URL-encoded strings. The init block fills every field in order: the OS and
 * device strings come first and feed userAgent, then MAC addresses, local IP addresses and screen
 * descriptions. Later getters only format the cached lists, except the timestamp and the user
 * name, which are read afresh on each access.
 */
package uk.co.norviria.pcitsabridge.model

import java.awt.GraphicsEnvironment
import java.awt.geom.AffineTransform
import java.awt.image.ColorModel
import java.net.Inet6Address
import java.net.URLEncoder
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder
import oshi.SystemInfo
import oshi.hardware.HardwareAbstractionLayer
import oshi.software.os.OperatingSystem
import uk.co.norviria.common.log.Log

class SystemInfoModel {
    /**
     * Starts empty and is only assigned from outside this class; nothing here reads it.
     */
    var multiFactorAuthHeader: String = ""

    private val hal: HardwareAbstractionLayer
    private val os: OperatingSystem
    val osName: String
    val osVersion: String
    val deviceManufacturer: String
    val deviceModel: String
    val userAgent: String
    private val macs: List<String>
    private val localIPAddresses: List<String>
    private val screens: List<String>

    init {
        Log.i("Reading System info...")
        val si = SystemInfo()
        hal = si.hardware
        os = si.operatingSystem
        osName = os.family.toString()
        osVersion = os.versionInfo.toString()
        deviceManufacturer = hal.computerSystem.manufacturer.toString()
        deviceModel = hal.computerSystem.model.toString()
        // Encodes the four values above as form data in map order, so an OS family of "a b"
        // becomes "os-family=a+b" at the start of the string.
        userAgent = ofFormData(
            mapOf(
                "os-family" to osName,
                "os-version" to osVersion,
                "device-manufacturer" to deviceManufacturer,
                "device-model" to deviceModel
            )
        )

        // Interfaces without a MAC address are skipped, so the list may be shorter than the
        // interface list, or empty.
        macs = buildList {
            hal.networkIFs.forEach { networkIF ->
                networkIF.macaddr?.let { add(it) }
            }
        }

        localIPAddresses = buildList {
            hal.networkIFs.forEach { networkIF ->
                networkIF.iPv4addr.forEach { it?.let { add(it) } }
                // Only link-local IPv6 addresses are reported
                networkIF.iPv6addr.forEach {
                    it?.let {
                        // A string that fails to parse is logged and dropped without stopping the
                        // rest of the loop.
                        try {
                            val address = Inet6Address.getByName(it)
                            if (address is Inet6Address && address.isLinkLocalAddress) {
                                add(it)
                            }
                        } catch (e: Exception) {
                            Log.e("Failed to encode IPv6 address: $it", e)
                        }
                    }
                }
            }
        }

        // Left empty on a headless system, where asking for screen devices would throw.
        screens = buildList {
            val ge = GraphicsEnvironment.getLocalGraphicsEnvironment()
            if (!ge.isHeadlessInstance) {
                ge.screenDevices.forEach {
                    val gc = it.defaultConfiguration
                    val gcBounds = gc.bounds
                    val w = gcBounds.width
                    val h = gcBounds.height
                    val transform: AffineTransform = gc.defaultTransform
                    // Averages the horizontal and vertical scale, e.g. 2.0 and 1.0 give 1.5; equal
                    // scales pass through unchanged.
                    val scaleFactor = 0.5 * (transform.scaleX + transform.scaleY)
                    val colorModel: ColorModel = gc.colorModel
                    val colorDepth = colorModel.pixelSize
                    // The values are not URL-encoded, so the & and = in each entry stay literal
                    // once clientScreens joins the entries with commas.
                    val h1 = "width=$w&height=$h&scaling-factor=$scaleFactor&colour-depth=$colorDepth"
                    add(h1)
                }
            }
        }
    }

    /**
     * Read fresh on each access and formatted in UTC with exactly three fractional digits and a
     * trailing Z.
     */
    val localIPsTimestamp: String
        get() = ISO_INSTANT3.format(Instant.ofEpochMilli(System.currentTimeMillis()))

    /**
     * Each address is encoded on its own before joining, so IPv6 colons become %3A and the commas
     * stay unambiguous separators.
     */
    val localIPs: String
        get() = localIPAddresses.joinToString(",") { URLEncoder.encode(it, UTF8) }

    val macAddresses: String
        get() = macs.joinToString(",") { URLEncoder.encode(it, UTF8) }

    val clientScreens: String
        get() = screens.joinToString(",")

    val userId: String
        get() {
            // Falls back to an empty string when the property is absent, giving just "os=".
            val userId = System.getProperty("user.name", "")
            return "os=" + URLEncoder.encode(userId, UTF8)
        }

    val appName: String
        get() = URLEncoder.encode("100PcMTD", UTF8)

    val vendorVersion: String
        get() = ofFormData(
            mapOf(
                "100PcMTD" to StartupModel.APP_VERSION,
            )
        )

    fun getLocalIPAddresses(): List<String> {
        return localIPAddresses
    }

    fun getScreens(): List<String> {
        return screens
    }

    /**
     * URLEncoder turns spaces into + rather than %20, and an empty map yields an empty string.
     */
    private fun ofFormData(data: Map<String, String>): String {
        val sb = StringBuilder()
        for (entry in data.entries) {
            if (sb.isNotEmpty()) {
                sb.append("&")
            }
            sb.append(URLEncoder.encode(entry.key, UTF8))
            sb.append("=")
            sb.append(URLEncoder.encode(entry.value, UTF8))
        }
        return sb.toString()
    }

    companion object {
        private val UTF8: Charset = StandardCharsets.UTF_8
        private val ISO_INSTANT3: DateTimeFormatter = DateTimeFormatterBuilder()
            .parseCaseInsensitive()
            .appendInstant(3)
            .toFormatter()
    }
}

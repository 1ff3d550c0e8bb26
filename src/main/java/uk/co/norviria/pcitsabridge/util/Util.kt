/*
 * Shared helpers for checking identifier formats, formatting money and dates, opening URLs,
 * building confirmation wording, and finding a per-user app folder. The OS name is read once and
 * cached. browseUrl, mailUrl and getAppRootPath choose their platform branch from that cached
 * value. showAlert only logs a warning, so no helper ever shows a dialog or waits for the user.
 */
package uk.co.norviria.pcitsabridge.util

import java.awt.Desktop
import java.io.IOException
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.URI
import java.net.URISyntaxException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.regex.Pattern
import kotlin.time.Instant
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.format.MonthNames
import kotlinx.datetime.format.char
import kotlinx.datetime.toLocalDateTime
import uk.co.norviria.common.log.Log
import uk.co.norviria.pcitsabridge.settings.SettingsManager

object Util {

    /**
     * Read once when the object is first used, and lowercased so the contains checks in the is*
     * methods ignore case.
     */
    private val OS: String = System.getProperty("os.name").lowercase(Locale.getDefault())

    /**
     * DateTimeFormatter instances are immutable and thread-safe, so these shared formatters can be
     * used from any thread.
     */
    val hmrcDateFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
    val textDateFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("dd MMM yyyy")
    val textDateTimeFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("dd MMM yyyy HH:mm:ss")

    /**
     * Trims and uppercases the input before matching, so " sarn1234567 " becomes "SARN1234567" and
     * passes: one letter, then ARN, then exactly seven digits.
     */
    fun String.isValidAsn(): Boolean {
        val asnRegex = "^[A-Z]ARN[0-9]{7}$"
        val sanitized = this.trim().uppercase()
        val pattern = Pattern.compile(asnRegex)
        return pattern.matcher(sanitized).matches()
    }


    /**
     * The regex limits which letters may appear in each position. The prefix list then rejects
     * pairs the regex still allows, so "GB123456A" matches the pattern but returns false.
     */
    fun String.isValidNino(): Boolean {
        val ninoRegex = "^[A-CEGHJ-PR-TW-Z]{1}[A-CEGHJ-NPR-TW-Z]{1}[0-9]{6}[A-D]{1}$"
        val pattern = Pattern.compile(ninoRegex)
        val sanitized = this.trim().uppercase()

        if (!pattern.matcher(sanitized).matches()) return false

        // Prefix checks
        val disallowedPrefixes = listOf("BG", "GB", "NK", "KN", "TN", "NT", "ZZ")
        if (disallowedPrefixes.contains(sanitized.substring(0, 2))) return false

        return true
    }

    /**
     * Removes spaces and a leading uppercase "GB", then requires exactly nine digits. The first
     * seven digits are weighted 8 down to 2 and summed. Subtracting 97 until the value is at most
     * zero gives a remainder, and its absolute value must equal the last two digits. For example,
     * 1234567 sums to 112, and 112 → 15 → -82, so check digits 82 pass.
     */
    fun String.isValidVrn(): Boolean {
        val vrn = this.replace(" ", "").removePrefix("GB")
        if (!vrn.matches(Regex("^[0-9]{9}$"))) return false

        val digits = vrn.substring(0, 7).map { it.toString().toInt() }
        val checkDigits = vrn.substring(7, 9).toInt()

        val weights = listOf(8, 7, 6, 5, 4, 3, 2)

        var sum = digits.zip(weights).sumOf { (d, w) -> d * w }

        var remainder = sum
        while (remainder > 0) remainder -= 97

        val abs = kotlin.math.abs(remainder)
        if (abs == checkDigits) return true

        // Second accepted scheme: add 55 before reducing. For 1234567, 167 → 70 → -27, so check
        // digits 27 are also accepted.
        remainder = sum + 55
        while (remainder > 0) remainder -= 97

        return kotlin.math.abs(remainder) == checkDigits
    }

    /**
     * HALF_UP turns 1.005 into "1.01". toPlainString avoids exponent notation. A null input gives
     * "0.00".
     */
    fun getNumericString2DP(bd: BigDecimal?): String {
        return if (bd != null) {
            bd.setScale(2, RoundingMode.HALF_UP).toPlainString()
        } else "0.00"
    }

    /**
     * CEILING rounds toward positive infinity, so 1.2 gives "2" and -1.8 gives "-1". A null input
     * gives "0".
     */
    fun getNumericString0DP(bd: BigDecimal?): String {
        return if (bd != null) {
            bd.setScale(0, RoundingMode.CEILING).toPlainString()
        } else "0"
    }

    /**
     * Converts using the system default time zone at call time. The output is day, English
     * abbreviated month and year joined by hyphens, then the time. Three fraction digits are added
     * only when includeMillis is true.
     */
    fun getLocalDateTimeString(instant: Instant, includeMillis: Boolean = true): String {
        val ldt = instant.toLocalDateTime(TimeZone.currentSystemDefault())
        val fmt = LocalDateTime.Format {
            day(); char('-'); monthName(MonthNames.ENGLISH_ABBREVIATED); char('-'); year()
            char(' ')
            hour(); char(':'); minute(); char(':'); second()
            if (includeMillis) {
                char('.')
                secondFraction(3)
            }
        }
        return fmt.format(ldt)
    }

    /**
     * Returns an HTML fragment: a full-width table with a rule in the first cell and a narrow,
     * non-wrapping label "(id) - timestamp" in the second. The timestamp uses the local clock at
     * call time, and a null id is appended as "null".
     */
    fun getInfoHorizRule(id: String?): String {
        val sb = StringBuilder()

        val now = java.time.LocalDateTime.now()

        sb.append("<br><table width=\"100%\">")
        sb.append("<tr>")
        sb.append("<td><hr/></td>")
        sb.append("<td style=\"width:1px; padding: 0 10px; white-space: nowrap;\">")
        sb.append("(").append(id).append(") - ").append(textDateTimeFormat.format(now)).append("</td>")
        sb.append("</tr>")
        sb.append("</table>")

        return sb.toString()
    }

    fun browseUrl(urlString: String) {

        try {
            if (isUnix()) {
                // Any byte on the stdout of `which xdg-open` counts as found. xdg-open is then
                // launched without waiting for it to finish.
                if (Runtime.getRuntime().exec(arrayOf("which", "xdg-open")).inputStream.read() != -1) {
                    Runtime.getRuntime().exec(arrayOf("xdg-open", urlString))
                } else {
                    showAlert("Browse URL", "xdg-open not supported!", isError = true)
                }
            } else if (Desktop.isDesktopSupported()) {
                // Windows / Mac
                Desktop.getDesktop().browse(URI(urlString))
            } else {
                showAlert("Browse URL", "Desktop command not supported!", isError = true)
            }
        } catch (ex: URISyntaxException) {
            // Failures are logged and not rethrown, so callers never see an exception from this
            // method.
            Log.e("Browse URL casued exception ", ex)
        } catch (ex: IOException) {
            Log.e("Browse URL casued exception ", ex)
        }
    }

    /**
     * Unix systems only get a logged notice that includes the address. Other systems hand the
     * address to Desktop.browse, so the URI scheme picks the handler.
     */
    fun mailUrl(urlString: String) {
        try {
            if (isUnix()) {
                showAlert("Integrated mail not supported!", "Please email $urlString using your mail app", isError = false)
            } else if (Desktop.isDesktopSupported()) {
                Desktop.getDesktop().browse(URI(urlString))
            } else {
                showAlert("MailTo", "Desktop command not supported!", isError = true)
            }
        } catch (ex: URISyntaxException) {
            Log.e("MailTo URL casued exception ", ex)
        } catch (ex: IOException) {
            Log.e("MailTo URL casued exception ", ex)
        }
    }

    /**
     * The test-mode text is used only when IGNORE_TEST_MODE is false and isTestMode is true.
     * Otherwise toDate is inserted into the standard text, and trimIndent strips the shared
     * leading indent.
     */
    fun getFinalDeclarationConfirmationMessage(toDate: String, isTestMode: Boolean): String {
        if(!SettingsManager.IGNORE_TEST_MODE && isTestMode) {
            return "This is test data that I'm ready to submit."
        }

        return """
            This calculation is only based on information HMRC have received about 
            your income and expenses to $toDate. This may change as we receive 
            further information about you during the tax year.    
            """.trimIndent()
    }

    /**
     * Test mode is checked first, then isVAT, then isAgent. Each of the four non-test branches
     * replaces the empty initial value.
     */
    fun getSubmissionConfirmationMessage(isAgent: Boolean, isTestMode: Boolean, isVAT: Boolean = false): String {
        var msg = ""

        if(!SettingsManager.IGNORE_TEST_MODE && isTestMode) {
            msg = "I have double checked my values and am ready to submit my test data."
        } else {
            if(isVAT) {
                if (isAgent) {
                    msg = "I confirm that my client has received a copy of the information \n" +
                            "contained in this return and approved the information as being \n" +
                            "correct and complete to the best of their knowledge and belief."
                } else {
                    msg = "When you submit this VAT information you are making a legal declaration\n" +
                            "that the information is true and complete.\n" +
                            " \n" +
                            "A FALSE DECLARATION CAN RESULT IN PROSECUTION."
                }
            } else {
                if(isAgent) {
                    msg = "I have double checked the values and am ready to submit my client's data."
                } else {
                    msg = "I have double checked the values and am ready to submit my data."
                }
            }
        }

        return msg
    }

    /**
     * Logs a single warning line in the form "title: message isError".
     */
    fun showAlert(title: String?, message: String?, isError: Boolean) {
        val messageString = "$title: $message $isError"
        Log.w(messageString)
    }

    fun isWindows(): Boolean {
        return OS.contains("win")
    }

    fun isMac(): Boolean {
        return OS.contains("mac")
    }

    fun isUnix(): Boolean {
        // Substring checks on the lowercased os.name.
        return OS.contains("nix") || OS.contains("nux") || OS.contains("aix")
    }

    fun isSolaris(): Boolean {
        return OS.contains("sunos")
    }

    /**
     * Windows uses APPDATA/appName. Mac uses the home folder plus Library/Application
     * Support/appName. Other systems use a hidden ".appName" folder in the home folder.
     */
    fun getAppRootPath(appName: String): Path {
        val rootPath: Path

        // Windows
        if (isWindows()) {
            val appData = System.getenv("APPDATA")
            rootPath = Paths.get(appData, appName)
        } else {
            // MacOS / Posix
            var appData = System.getProperty("user.home")
            if (isMac()) {
                appData += "/Library/Application Support"
                rootPath = Paths.get(appData, appName)
            } else {
                appData += "/.$appName" // for Linux, etc
                rootPath = Paths.get(appData)
            }
        }

        // Ensure directory exists
        if (!Files.exists(rootPath)) {
            try {
                Files.createDirectories(rootPath)
            } catch (ex: IOException) {
                // A failure to create the folder is only logged, so the returned path may not
                // exist.
                Log.e("Failed to create App Directory $rootPath", ex)            }
        }

        return rootPath
    }

}

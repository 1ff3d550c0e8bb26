package uk.co.norviria.pcitsabridge.util

import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import uk.co.norviria.pcitsabridge.util.Util.isValidAsn
import uk.co.norviria.pcitsabridge.util.Util.isValidNino
import uk.co.norviria.pcitsabridge.util.Util.isValidVrn

/** The NINO, VRN and agent number checks the account dialog enables its OK button on. */
class UtilTest {
    @Test
    fun ninoVrnAndAgentNumberChecks() {
        assertTrue(" ab123456c ".isValidNino())
        listOf("GB123456A", "DA123456A", "AO123456A", "AB123456E", "AB12345C").forEach { assertFalse(it.isValidNino(), it) }

        assertTrue("123456782".isValidVrn()) // weighted sum 112, check digits 97 - 15
        assertTrue("GB 123 4567 27".isValidVrn()) // the 9755 scheme: 112 + 55
        listOf("123456783", "12345678", "gb123456782").forEach { assertFalse(it.isValidVrn(), it) }

        assertTrue(" barn1234567 ".isValidAsn())
        listOf("BARN123456", "1ARN1234567", "BARX1234567").forEach { assertFalse(it.isValidAsn(), it) }
    }
}

/*
 * Holds a serializable user record whose timestamps are whole epoch seconds, with a short
 * comma-separated text form.
 */
package uk.co.norviria

import kotlinx.serialization.Serializable
import uk.co.norviria.util.PeriodUtil

@Serializable
data class User (

    val email : String,
    val ninos : List<String> = listOf(),
    val loginCount : Int = 0,
    val creationTime : Long = System.currentTimeMillis() / 1000,
    val multiFactorAuthTime : Long = 0,
    val lastLoginTime : Long = 0,
    val releaseTrack : String = "stable",
    val paidLicenceExpiry : Long = 0,
    val paidLicenceType : String = "",
    val freeLicenceExpiry : Long = 0,
    val freeLicenceType : String = ""

) {

    override fun toString() : String {
        // Stored seconds are multiplied by 1000 into milliseconds before formatting, so an unset
        // lastLoginTime of 0 is passed as epoch zero.
        return "$email, $loginCount, ${PeriodUtil.date( creationTime*1000L)}, ${PeriodUtil.datetime(lastLoginTime*1000L)}"
    }


}

/*
 * Holds serializable obligation records, deriving each one's period, fulfilled flag and tax year
 * from its date and status strings.
 */
package uk.co.norviria.pcitsabridge.data

import kotlinx.serialization.Serializable
import uk.co.norviria.util.PeriodUtil

@Serializable
data class FinalDeclarationObligations(
  val obligations: List<Obligation>
) {
  @Serializable
  data class Obligation(
    val periodStartDate: String,
    val periodEndDate: String,
    val dueDate: String,
    val status: String,
    val receivedDate: String? = null
  ) {
    val period: String = PeriodUtil.period(periodStartDate, periodEndDate)
    /**
     * Case-sensitive, so only a status starting with lowercase 'f' counts as fulfilled.
     */
    val fulfilled: Boolean = status.startsWith('f')
    /**
     * A getter, recomputed on each read from the end date alone.
     */
    val taxYear: String get() = PeriodUtil.taxYear(periodEndDate)
  }
}

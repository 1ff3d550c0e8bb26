package uk.co.norviria.util

import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.format.MonthNames
import kotlinx.datetime.format.Padding
import kotlinx.datetime.format.char
import kotlinx.datetime.minus
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime
import kotlinx.datetime.todayIn

/**
 * Date and UK tax-year helpers. A tax year runs 6 April to 5 April and is named as HMRC names it,
 * e.g. "2024-25". ISO dates are "yyyy-MM-dd"; ISO date-times carry an offset, e.g. "2024-05-01T10:15:30.000Z".
 * Dates are shown as "06 Apr 2024", date-times as "06 Apr 2024 10:15:30" in the machine's time zone.
 */
class PeriodUtil {

    companion object {

        private val textDateFormat = LocalDate.Format {
            day(); char(' '); monthName(MonthNames.ENGLISH_ABBREVIATED); char(' '); year()
        }
        private val longTextDateFormat = LocalDate.Format {
            day(Padding.NONE); char(' '); monthName(MonthNames.ENGLISH_FULL); char(' '); year()
        }
        private val textDateTimeFormat = LocalDateTime.Format {
            date(textDateFormat); char(' '); hour(); char(':'); minute(); char(':'); second()
        }

        private fun today(): LocalDate = Clock.System.todayIn(TimeZone.currentSystemDefault())

        /** A date-only text is midnight UTC; a date-time without an offset is taken as UTC. */
        private fun parseInstant(iso: String): Instant {
            val text = iso.trim()
            return when {
                text.length == 10 -> LocalDate.parse(text).atStartOfDayIn(TimeZone.UTC)
                else -> runCatching { Instant.parse(text) }.getOrElse { LocalDateTime.parse(text).toInstant(TimeZone.UTC) }
            }
        }

        /** The calendar date of an ISO date, or of an ISO date-time in the machine's time zone. */
        private fun localDate(iso: String): LocalDate {
            val text = iso.trim()
            return if (text.length == 10) LocalDate.parse(text)
            else parseInstant(text).toLocalDateTime(TimeZone.currentSystemDefault()).date
        }

        /** The year the tax year starts in: "2024-25" gives 2024, an ISO date the start year of its tax year. */
        private fun startYear(taxYearOrIsoDate: String): Int? =
            yearFromTaxYear(taxYearOrIsoDate) ?: runCatching { yearFromTaxYear(taxYear(localDate(taxYearOrIsoDate))) }.getOrNull()

        /** Epoch milliseconds as a date, e.g. "06 Apr 2024". */
        fun date(millis: Long): String =
            textDateFormat.format(Instant.fromEpochMilliseconds(millis).toLocalDateTime(TimeZone.currentSystemDefault()).date)

        /** An ISO date or date-time as a date, e.g. "06 Apr 2024"; text that is no date comes back as it is. */
        fun date(isoDate: String): String =
            runCatching { textDateFormat.format(localDate(isoDate)) }.getOrElse { isoDate }

        /** Epoch milliseconds as a local date and time, e.g. "06 Apr 2024 10:15:30". */
        fun datetime(millis: Long): String =
            textDateTimeFormat.format(Instant.fromEpochMilliseconds(millis).toLocalDateTime(TimeZone.currentSystemDefault()))

        /** An ISO date-time as a local date and time, e.g. "06 Apr 2024 10:15:30"; text that is no date comes back as it is. */
        fun datetime(isoDateTime: String): String =
            runCatching {
                textDateTimeFormat.format(parseInstant(isoDateTime).toLocalDateTime(TimeZone.currentSystemDefault()))
            }.getOrElse { isoDateTime }

        /** Two ISO dates as a period, e.g. "06 Apr 2024 - 05 Jul 2024". */
        fun period(fromIsoDate: String, toIsoDate: String): String = "${date(fromIsoDate)} - ${date(toIsoDate)}"

        /** A date as ISO text, "yyyy-MM-dd". */
        fun isoDate(date: LocalDate): String = date.toString()

        /** Today's date as ISO text, "yyyy-MM-dd". */
        fun isoDateNow(): String = isoDate(today())

        /** The current instant as ISO text in UTC to the millisecond, e.g. "2024-05-01T10:15:30.123Z". */
        fun isoDateTimeNow(): String = Instant.fromEpochMilliseconds(Clock.System.now().toEpochMilliseconds()).toString()

        /** An ISO date or date-time in words, e.g. "31 January 2026"; text that is no date comes back as it is. */
        fun formatDate(isoDate: String): String =
            runCatching { longTextDateFormat.format(localDate(isoDate)) }.getOrElse { isoDate }

        /** The tax year a date falls in, e.g. 2024-04-06 to 2025-04-05 give "2024-25". */
        fun taxYear(date: LocalDate): String {
            val start = if (date < LocalDate(date.year, 4, 6)) date.year - 1 else date.year
            return "$start-${((start + 1) % 100).toString().padStart(2, '0')}"
        }

        /** The tax year a date-time falls in, e.g. "2024-25". */
        fun taxYear(dateTime: LocalDateTime): String = taxYear(dateTime.date)

        /** The tax year an ISO date falls in, e.g. "2025-04-05" gives "2024-25". */
        fun taxYear(isoDate: String): String = taxYear(localDate(isoDate))

        /** The tax years from the first (a tax year or an ISO date) to the last (the same), oldest first. */
        fun taxYears(from: String, to: String): List<String> {
            val first = startYear(from) ?: return emptyList()
            val last = startYear(to) ?: return emptyList()
            return (first..last).map { taxYear(LocalDate(it, 4, 6)) }
        }

        /** A tax year in words, e.g. "2024-25" gives "2024 to 2025"; text that is no tax year comes back as it is. */
        fun taxYearLabel(taxYear: String): String =
            yearFromTaxYear(taxYear)?.let { "$it to ${it + 1}" } ?: taxYear

        /** The year a tax year starts in, e.g. "2024-25" gives 2024; null when the text is no tax year. */
        fun yearFromTaxYear(taxYear: String): Int? =
            Regex("""^\s*(\d{4})-(\d{2})\s*$""").find(taxYear)?.destructured?.let { (start, end) ->
                start.toInt().takeIf { (it + 1) % 100 == end.toInt() }
            }

        /** The year up to today: from the same date a year ago to today. */
        fun yearToNow(): Pair<LocalDate, LocalDate> {
            val today = today()
            return today.minus(1, DateTimeUnit.YEAR) to today
        }

        /**
         * First and last day of a tax year, e.g. "2024-25" gives 2024-04-06 to 2025-04-05.
         * With toNow the last day is today while the tax year is still running.
         */
        fun datesFromTaxYear(taxYear: String, toNow: Boolean = false): Pair<LocalDate, LocalDate> {
            val year = requireNotNull(yearFromTaxYear(taxYear)) { "Not a tax year: '$taxYear'" }
            val start = LocalDate(year, 4, 6)
            val end = LocalDate(year + 1, 4, 5)
            return start to if (toNow) minOf(end, today()) else end
        }

        /** An ISO date (midnight UTC) or date-time as an instant. */
        fun instantFromIsoDate(isoDate: String): Instant = parseInstant(isoDate)

        /** An ISO date (midnight UTC) or date-time as epoch milliseconds. */
        fun millisFromIsoDate(isoDate: String): Long = parseInstant(isoDate).toEpochMilliseconds()
    }
}

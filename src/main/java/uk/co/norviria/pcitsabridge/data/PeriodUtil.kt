/*
 * Builds the quarterly return entries for one tax year. It reads a start year from the tax-year
 * text and lays out four quarter periods according to the reporting type. The date the caller has
 * reported up to then picks which quarter is marked fulfilled and which follows as open.
 */
package uk.co.norviria.pcitsabridge.data

import kotlin.time.Clock
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import uk.co.norviria.util.PeriodUtil

/**
 * Returns one or two entries. When toDate is null, only quarter 1 is returned, marked open.
 * Otherwise the quarter covering toDate is marked fulfilled and the next quarter follows as open,
 * with nothing after quarter 4.
 */
fun PeriodUtil.Companion.createReturnDetails(
    taxYear: String, reportingType: ReportingType,
    previousReportingType: ReportingType?, toDate: LocalDate?, isTestMode: Boolean
): List<IEReturnDetail> {
    // Only the first four characters are parsed, so "2024-25" gives 2024. Shorter or blank text
    // falls back to the current year in the system time zone. Non-numeric leading characters make
    // toInt throw.
    val year= if(taxYear.trim().length>=4){
        taxYear.take(4).toInt()
    }else{
        val now = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault())
        now.year
    }
    // All four quarters share the same periodStart, so each period runs from the year's start up
    // to its own end date.
    data class  ReturnDates(val q:Int, val periodStart: LocalDate, val periodEnd: LocalDate, val dueBy: LocalDate)
    val q1: ReturnDates
    val q2: ReturnDates
    val q3: ReturnDates
    val q4: ReturnDates

    when(reportingType){
        ReportingType.STANDARD ->{
            // A previous calendar choice moves the shared start from 6 April to 1 April; the
            // calendar branch applies the same rule.
            val periodStart = if (previousReportingType == ReportingType.CALENDAR) LocalDate(year,4,1) else LocalDate(year,4,6)

            q1= ReturnDates(q = 1, periodStart, periodEnd = LocalDate(year,7,5), dueBy = LocalDate(year,8,7))
            q2= ReturnDates(q = 2, periodStart, periodEnd = LocalDate(year,10,5), dueBy = LocalDate(year,11,7))
            q3= ReturnDates(q = 3, periodStart, periodEnd = LocalDate(year + 1,1,5), dueBy = LocalDate(year + 1,2,7))
            q4= ReturnDates(q = 4, periodStart, periodEnd =LocalDate(year + 1,4,5), dueBy = LocalDate(year + 1,5,7))
        }
        ReportingType.CALENDAR ->{
            val periodStart = if (previousReportingType == ReportingType.CALENDAR) LocalDate(year,4,1) else LocalDate(year,4,6)

            // Calendar quarters end on month ends, while their due dates match the standard ones.
            q1= ReturnDates(q = 1, periodStart, periodEnd = LocalDate(year,6,30), dueBy = LocalDate(year,8,7))
            q2= ReturnDates(q = 2, periodStart, periodEnd = LocalDate(year,9,30), dueBy = LocalDate(year,11,7))
            q3= ReturnDates(q = 3, periodStart, periodEnd = LocalDate(year,12,31), dueBy = LocalDate(year + 1,2,7))
            q4= ReturnDates(q = 4, periodStart, periodEnd =LocalDate(year + 1,3,31), dueBy = LocalDate(year + 1,5,7))
        }
    }
    val returns = mutableListOf<IEReturnDetail>()
    if(toDate==null){
        returns.add(IEReturnDetail(reportingType.toString(),q1.q, q1.periodStart.toString(),q1.periodEnd.toString(),q1.dueBy.toString(),"Open",isTestMode))
    }else{
        // Picks the first quarter whose end is on or after toDate. For example, with standard
        // reporting, year 2024 and toDate 2024-09-01, the date is past 2024-07-05 but not past
        // 2024-10-05. Quarter 2 is then fulfilled and quarter 3 is open. Any date after quarter
        // 3's end lands on quarter 4, which has no successor.
        val (qp,qn) = if(toDate<=q1.periodEnd){
            Pair(q1,q2)
        }else if(toDate<= q2.periodEnd){
            Pair(q2,q3)
        }else if(toDate<= q3.periodEnd){
            Pair(q3,q4)
        }else{
            Pair(q4,null)
        }
        returns.add(IEReturnDetail(reportingType.toString(),qp.q, qp.periodStart.toString(),qp.periodEnd.toString(),qp.dueBy.toString(),"Fulfilled",isTestMode))
        qn?.let{
            returns.add(IEReturnDetail(reportingType.toString(),qn.q, qn.periodStart.toString(),qn.periodEnd.toString(),qn.dueBy.toString(),"Open",isTestMode))
        }
    }
    return returns
}

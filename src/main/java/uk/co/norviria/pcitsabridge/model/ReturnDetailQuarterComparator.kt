/*
 * Orders return details by quarter in ascending order, using compareValues, which puts any null
 * quarter first.
 */
package uk.co.norviria.pcitsabridge.model

import uk.co.norviria.pcitsabridge.data.IEReturnDetail

class ReturnDetailQuarterComparator : Comparator<IEReturnDetail> {
    override fun compare(a: IEReturnDetail, b: IEReturnDetail): Int = compareValues(a.quarter, b.quarter)
}

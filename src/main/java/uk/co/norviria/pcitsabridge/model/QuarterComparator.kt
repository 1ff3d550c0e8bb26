/*
 * Orders return details by their quarter value in ascending natural order.
 */
package uk.co.norviria.pcitsabridge.model

import uk.co.norviria.pcitsabridge.data.IEReturnDetail

class QuarterComparator : Comparator<IEReturnDetail> {
    override fun compare(o1: IEReturnDetail, o2: IEReturnDetail): Int {
        return compareValues(o1.quarter, o2.quarter)
    }
}

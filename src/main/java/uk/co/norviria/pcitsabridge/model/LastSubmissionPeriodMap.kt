/*
 * Maps each business id to the from and to dates of its last period submission by merging the
 * self-employment entries with the optional UK and foreign property pairs.
 */
package uk.co.norviria.pcitsabridge.model

import uk.co.norviria.pcitsabridge.data.FPPeriodSubmission
import uk.co.norviria.pcitsabridge.data.SEPeriodSubmission
import uk.co.norviria.pcitsabridge.data.UKPPeriodSubmission

fun lastSubmissionPeriodMap(
    seMap: Map<String, SEPeriodSubmission>,
    ukpPair: Pair<String, UKPPeriodSubmission>?,
    fpPair: Pair<String, FPPeriodSubmission>?
): Map<String, Pair<String, String>> = buildMap {
    seMap.forEach { (eps_id, submission) ->
        put(eps_id, Pair(submission.fromDate, submission.toDate))
    }
    // Later puts replace earlier ones, so if an id repeats, the property dates win.
    ukpPair?.let { (eps_id, submission) ->
        put(eps_id, Pair(submission.fromDate, submission.toDate))
    }
    fpPair?.let { (eps_id, submission) ->
        put(eps_id, Pair(submission.fromDate, submission.toDate))
    }
}

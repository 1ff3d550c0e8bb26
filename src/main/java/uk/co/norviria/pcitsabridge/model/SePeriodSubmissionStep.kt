/*
 * Folds one pair into the map, replacing any entry with the same key, while a null pair resets the
 * map to empty.
 */
package uk.co.norviria.pcitsabridge.model

import uk.co.norviria.pcitsabridge.data.SEPeriodSubmission

internal fun sePeriodSubmissionStep(
    acc: Map<String, SEPeriodSubmission>,
    pair: Pair<String, SEPeriodSubmission>?,
): Map<String, SEPeriodSubmission> = if (pair == null) emptyMap() else acc + (pair.first to pair.second)

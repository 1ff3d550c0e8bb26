/*
 * Loads losses and claims for the given business summary.
 */
package uk.co.norviria.pcitsabridge.model

import uk.co.norviria.pcitsabridge.data.BusinessSummary

internal suspend fun AppModel.loadLossesAndClaims(summary: BusinessSummary){
    getLossesAndClaims(summary)
}

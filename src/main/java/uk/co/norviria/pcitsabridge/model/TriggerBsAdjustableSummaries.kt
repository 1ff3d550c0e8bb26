/*
 * Reloads the business source adjustable summaries by calling getBSAdjustableSummaries.
 */
package uk.co.norviria.pcitsabridge.model

suspend fun AppModel.triggerBsAdjustableSummaries() {
    getBSAdjustableSummaries()
}

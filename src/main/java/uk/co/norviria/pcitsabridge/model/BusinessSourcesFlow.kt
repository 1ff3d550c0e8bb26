/*
 * Exposes an untyped upstream flow as a flow of business-source lists. Each collect starts a fresh
 * upstream collection through BusinessSourcesCollector, so upstream must emit
 * BSAdjustableSummaries or null.
 */
package uk.co.norviria.pcitsabridge.model

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import uk.co.norviria.pcitsabridge.data.BSAdjustableSummaries

class BusinessSourcesFlow(private val upstream: Flow<Any?>) : Flow<List<BSAdjustableSummaries.BusinessSource>> {
    override suspend fun collect(collector: FlowCollector<List<BSAdjustableSummaries.BusinessSource>>) {
        upstream.collect(BusinessSourcesCollector(collector))
    }
}

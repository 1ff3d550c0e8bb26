/*
 * Exposes an untyped upstream flow as business sources keyed by id. Each collect starts a fresh
 * upstream collection through SourcesByIdCollector, so upstream must emit lists of sources.
 */
package uk.co.norviria.pcitsabridge.model

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import uk.co.norviria.pcitsabridge.data.BSAdjustableSummaries

class SourcesByIdFlow(private val upstream: Flow<Any?>) :
    Flow<Map<String, BSAdjustableSummaries.BusinessSource>> {
    override suspend fun collect(collector: FlowCollector<Map<String, BSAdjustableSummaries.BusinessSource>>) {
        upstream.collect(SourcesByIdCollector(collector))
    }
}

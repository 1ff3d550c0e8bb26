/*
 * Turns each incoming list of business sources into a map keyed by businessId and forwards that
 * map downstream.
 */
package uk.co.norviria.pcitsabridge.model

import kotlinx.coroutines.flow.FlowCollector

import uk.co.norviria.pcitsabridge.data.BSAdjustableSummaries

class SourcesByIdCollector(private val collector: FlowCollector<Map<String, BSAdjustableSummaries.BusinessSource>>) :
    FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // Only the List itself is checked at runtime, so a non-list value throws here.
        @Suppress("UNCHECKED_CAST")
        val sources = value as List<BSAdjustableSummaries.BusinessSource>
        // When two sources share a businessId, the later one in the list wins.
        collector.emit(sources.associateBy { it.businessId })
    }
}

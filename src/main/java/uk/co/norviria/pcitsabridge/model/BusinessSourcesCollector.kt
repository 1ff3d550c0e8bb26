/*
 * Forwards the business sources of each incoming value to the wrapped collector, and emits an
 * empty list when the value is null.
 */
package uk.co.norviria.pcitsabridge.model

import kotlinx.coroutines.flow.FlowCollector

import uk.co.norviria.pcitsabridge.data.BSAdjustableSummaries

class BusinessSourcesCollector(private val collector: FlowCollector<List<BSAdjustableSummaries.BusinessSource>>) :
    FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // A non-null value of any other type throws ClassCastException here.
        val bsas = value as BSAdjustableSummaries?
        collector.emit(bsas?.businessSources ?: emptyList())
    }
}

package uk.co.norviria.pcitsabridge.model

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Maps each active account emitted by the source to its name.
class ActiveAccountNameFlow(
    private val source: Flow<ActiveAccount?>
) : Flow<String?> {
    /**
     * Each collect re-collects the source, wrapping the collector so only names pass through.
     */
    override suspend fun collect(collector: FlowCollector<String?>) {
        val collectorAdaptor = ActiveAccountNameCollector(collector)
        source.collect(collectorAdaptor)
    }
}

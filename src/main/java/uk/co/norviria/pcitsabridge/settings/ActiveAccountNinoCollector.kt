/*
 * Turns each nullable ActiveAccount into its nino string for a downstream collector.
 */
package uk.co.norviria.pcitsabridge.settings

import kotlinx.coroutines.flow.FlowCollector

import uk.co.norviria.pcitsabridge.model.ActiveAccount

class ActiveAccountNinoCollector(
    val downstream: FlowCollector<String>
) : FlowCollector<ActiveAccount?> {
    override suspend fun emit(value: ActiveAccount?) {
        // A null account or nino still emits, as an empty string.
        val nino = value?.nino ?: ""
        downstream.emit(nino)
    }
}

/*
 * Exposes a nullable ActiveAccount flow as nino strings; every collect re-collects the source
 * through ActiveAccountNinoCollector.
 */
package uk.co.norviria.pcitsabridge.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import uk.co.norviria.pcitsabridge.model.ActiveAccount

class NinoFlow(
    private val source: Flow<ActiveAccount?>
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(ActiveAccountNinoCollector(collector))
    }
}

/*
 * Flow view over an ActiveAccount flow that emits each account's dataSourcePairs; every collect
 * re-collects the source through ActiveAccountDataSourceCollector.
 */
package uk.co.norviria.pcitsabridge.settings

import SelbeVan.FilePair

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import uk.co.norviria.pcitsabridge.model.ActiveAccount

class DataSourcePairsFlow(
    private val source: Flow<ActiveAccount>
) : Flow<List<FilePair>> {
    override suspend fun collect(collector: FlowCollector<List<FilePair>>) {
        source.collect(ActiveAccountDataSourceCollector(collector))
    }
}

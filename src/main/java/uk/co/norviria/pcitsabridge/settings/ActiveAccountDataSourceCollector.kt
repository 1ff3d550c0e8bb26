/*
 * Adapts a file-pair list collector so each ActiveAccount it receives is forwarded as that
 * account's dataSourcePairs.
 */
package uk.co.norviria.pcitsabridge.settings

import SelbeVan.FilePair

import kotlinx.coroutines.flow.FlowCollector

import uk.co.norviria.pcitsabridge.model.ActiveAccount

class ActiveAccountDataSourceCollector(
    val downstream: FlowCollector<List<FilePair>>
) : FlowCollector<ActiveAccount> {
    override suspend fun emit(value: ActiveAccount) {
        downstream.emit(value.dataSourcePairs)
    }
}

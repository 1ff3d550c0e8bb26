/*
 * Wraps a name collector so it can accept active accounts, sending on each account's name or null.
 */
package uk.co.norviria.pcitsabridge.model

import kotlinx.coroutines.flow.FlowCollector

class ActiveAccountNameCollector(
    private val downstream: FlowCollector<String?>
) : FlowCollector<ActiveAccount?> {
    override suspend fun emit(value: ActiveAccount?) {
        downstream.emit(value?.name)
    }
}

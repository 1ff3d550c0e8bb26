package uk.co.norviria.pcitsabridge.model

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * A [Flow] for [UserModel] that passes on only the emitted null objects.
 *
 * @property source The upstream [Flow] containing the [UserModel] data
 *
 * @property collect Called to start collecting data from the [Flow].
 */
class NullUserFilterFlow(val source: Flow <UserModel?>) : Flow <UserModel?> {

    override suspend fun collect(collector: FlowCollector<UserModel?>) {
        // Non-null users are dropped before reaching collector, and collection finishes when
        // source completes.
        source.collect(NullUserFilterCollector(collector))
    }
}

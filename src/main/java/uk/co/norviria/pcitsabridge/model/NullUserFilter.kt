/*
 * Wraps an upstream UserModel flow so each collector receives it through NullUserFilterCollector,
 * which passes on only null values.
 */
package uk.co.norviria.pcitsabridge.model

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class NullUserFilter(
    private val upstream: Flow<UserModel?>,
    ): Flow<UserModel?> {
    override suspend fun collect(collector: FlowCollector<UserModel?>) {
        upstream.collect(NullUserFilterCollector(collector))
    }

}

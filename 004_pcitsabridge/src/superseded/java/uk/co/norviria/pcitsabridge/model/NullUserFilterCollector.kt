/*
 * Forwards only null UserModel values to the downstream collector and drops every non-null one.
 */
package uk.co.norviria.pcitsabridge.model

import kotlinx.coroutines.flow.FlowCollector

class NullUserFilterCollector(
    private val downstream: FlowCollector<UserModel?>,
) : FlowCollector<UserModel?> {
    override suspend fun emit(value: UserModel?) {
        if (value == null) {
            downstream.emit(value)
        }
    }
}

package uk.co.norviria.pcitsabridge.model

import kotlinx.coroutines.flow.FlowCollector

// Passes on only the null users to the downstream collector
class NullUserFilterCollector <T> (val downstream: FlowCollector <T>) : FlowCollector <T> {
    override suspend fun emit(value: T) {
        // T must be UserModel?; a non-null value of another type throws ClassCastException.
        if ( (value as UserModel?) == null) {
            downstream.emit(value)
        }
    }
}

/*
 * Specialises DataValueType to Boolean, passing the value, cell reference and path straight
 * through.
 */
package uk.co.norviria.pcitsabridge.model

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 0)
class BooleanDataValueType(
    value: Boolean,
    cellReference: String,
    path: String
) : DataValueType<Boolean>(value, cellReference, path)

/*
 * A numeric cell value that relies entirely on DataValueType's Double branches.
 */
package uk.co.norviria.pcitsabridge.model

class DoubleDataValueType(value: Double, cellReference: String, path: String) :
    DataValueType<Double>(value, cellReference, path)

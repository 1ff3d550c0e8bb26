package uk.co.norviria.pcitsabridge.model

class StringDataValueType(value: String, cellReference: String, path: String) :
    DataValueType<String>(value, cellReference, path)

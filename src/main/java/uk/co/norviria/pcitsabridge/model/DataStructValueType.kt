package uk.co.norviria.pcitsabridge.model

class DataStructValueType(value: DataStruct, cellReference: String, path: String) :
    DataValueType<DataStruct>(value, cellReference, path) {
    override fun toDouble(): Double {
        return value.msgData.dataFields.values.sumOf { it?.toDouble() ?: 0.0 }
    }

    override fun toString(): String {
        return value.toString()
    }

    /**
     * The clone takes a deepCopy of the struct rather than sharing it.
     */
    override fun deepClone(): IDataValueType {
        return DataStructValueType(this.value.deepCopy(), cellReference, path)
    }

    val dataStruct: DataStruct get() {
        return value
    }
}

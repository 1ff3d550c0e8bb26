package uk.co.norviria.pcitsabridge.model

class ListDataValueType(value: List<IDataValueType>, cellReference: String, path: String) :
    DataValueType<List<IDataValueType>>(value, cellReference, path) {

    override fun toString(): String {
        return value.toString()
    }

    /**
     * The clone copies the list itself but shares its elements.
     */
    override fun deepClone(): IDataValueType {
        return ListDataValueType(this.value.toMutableList(), cellReference, path)
    }
}

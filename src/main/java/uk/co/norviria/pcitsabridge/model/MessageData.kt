/*
 * Holds a message's fields. deepCopy copies the map but shares its value objects.
 */
package uk.co.norviria.pcitsabridge.model

import SelbeVan.ValueMap

class MessageData(
    val dataFields: MutableMap<ValueMap, IDataValueType?>
) {
    fun deepCopy(): MessageData {
        return MessageData(dataFields.toMutableMap())
    }
}

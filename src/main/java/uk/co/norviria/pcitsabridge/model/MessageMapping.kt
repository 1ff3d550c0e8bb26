/*
 * Maps field names to ValueMaps. getMatchCount counts the given names present as keys, so keys
 * {a,b} checked against {b,c} gives 1.
 */
package uk.co.norviria.pcitsabridge.model

import SelbeVan.ValueMap

class MessageMapping(val mMap: MutableMap<String, ValueMap> = mutableMapOf()) {
    fun setField(key: String, vm: ValueMap) {
        mMap[key] = vm
    }

    fun getMatchCount(fields: Set<String>): Int {
        return mMap.keys.intersect(fields).size
    }
}

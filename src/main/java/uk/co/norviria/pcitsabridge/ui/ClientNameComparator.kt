/*
 * Orders ClientSettings objects by comparing their name values.
 */
package uk.co.norviria.pcitsabridge.ui

import SelbeVan.ClientSettings

class ClientNameComparator<T> : Comparator<ClientSettings> {
    override fun compare(a: ClientSettings, b: ClientSettings): Int {
        // Names are compared by their natural ordering, so equal names return zero.
        return compareValuesBy(a, b) { it.name }
    }
}

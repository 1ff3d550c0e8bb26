package uk.co.norviria.pcitsabridge.ui

import uk.co.norviria.pcitsabridge.data.ClientSettings

class ClientNameComparator<T> : Comparator<ClientSettings> {
    override fun compare(a: ClientSettings, b: ClientSettings): Int {
        // Orders by name's natural ordering; a null name sorts first.
        return compareValuesBy(a, b) { it.name }
    }
}

/*
 * Turns a list index into the key that the key function gives for that item.
 */
package uk.co.norviria.pcitsabridge.ui

class SelectAccountItemKey(
    private val key: (Any?) -> Any,
    private val items: kotlin.collections.List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key.invoke(items.get(index))
    }
}
